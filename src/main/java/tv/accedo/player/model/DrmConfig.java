package tv.accedo.player.model;

/**
 * What the DRM agent is initialized with; only the licence URL reaches it.
 */
public class DrmConfig {

    private String name;
    private String description;
    private String licenseUrl;
    private String provider;
    private String tenant;

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Handed as is to the DRM agent's initialize by PakInitializer.start.
     */
    public String getLicenseUrl() {
        return licenseUrl;
    }

    public void setLicenseUrl(String licenseUrl) {
        this.licenseUrl = licenseUrl;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }
}

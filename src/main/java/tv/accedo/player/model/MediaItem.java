package tv.accedo.player.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The stream that setup hands to PlayerActivity. The bookmark is in seconds; the expiration is in
 * ms since the epoch, 0 for none.
 */
public class MediaItem implements Parcelable {

    private String name;
    private String url;
    private String id;
    private int bookmark;
    private String licenseUrl;
    private String disableSubtitlesLabel;
    private String subtitlesDialogLabel;
    private long expiration;
    private String profiles;
    /**
     * Starts empty, so getSubtitles is non-null unless setSubtitles(null) is called.
     * VideoViewFragment iterates it directly.
     */
    private List<SubtitleTrack> subtitles = new ArrayList<>();

    public MediaItem() {
    }

    /**
     * Reads in exactly writeToParcel's order and types. Changing one side without the other shifts
     * every later field.
     */
    protected MediaItem(Parcel in) {
        name = in.readString();
        url = in.readString();
        id = in.readString();
        bookmark = in.readInt();
        licenseUrl = in.readString();
        disableSubtitlesLabel = in.readString();
        subtitlesDialogLabel = in.readString();
        expiration = in.readLong();
        profiles = in.readString();
        // Fills the list created above, so the item always has a list after unparceling.
        in.readTypedList(subtitles, SubtitleTrack.CREATOR);
    }

    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };

    @Override
    public int describeContents() {
        // Holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(url);
        dest.writeString(id);
        dest.writeInt(bookmark);
        dest.writeString(licenseUrl);
        dest.writeString(disableSubtitlesLabel);
        dest.writeString(subtitlesDialogLabel);
        dest.writeLong(expiration);
        dest.writeString(profiles);
        dest.writeTypedList(subtitles);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * In seconds. VideoViewFragment multiplies it by 1000 to seek.
     */
    public int getBookmark() {
        return bookmark;
    }

    public void setBookmark(int bookmark) {
        this.bookmark = bookmark;
    }

    public String getLicenseUrl() {
        return licenseUrl;
    }

    public void setLicenseUrl(String licenseUrl) {
        this.licenseUrl = licenseUrl;
    }

    public String getDisableSubtitlesLabel() {
        return disableSubtitlesLabel;
    }

    public void setDisableSubtitlesLabel(String disableSubtitlesLabel) {
        this.disableSubtitlesLabel = disableSubtitlesLabel;
    }

    public String getSubtitlesDialogLabel() {
        return subtitlesDialogLabel;
    }

    public void setSubtitlesDialogLabel(String subtitlesDialogLabel) {
        this.subtitlesDialogLabel = subtitlesDialogLabel;
    }

    public long getExpiration() {
        return expiration;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    public String getProfiles() {
        return profiles;
    }

    public void setProfiles(String profiles) {
        this.profiles = profiles;
    }

    public List<SubtitleTrack> getSubtitles() {
        return subtitles;
    }

    public void setSubtitles(List<SubtitleTrack> subtitles) {
        this.subtitles = subtitles;
    }
}

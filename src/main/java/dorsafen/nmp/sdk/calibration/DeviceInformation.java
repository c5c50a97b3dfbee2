/*
 * Holds the six identification strings compared field by field against specific profiles. Values
 * are stored exactly as passed, including null or empty, which the scoring treats as neutral
 * rather than as a mismatch.
 */
package dorsafen.nmp.sdk.calibration;

public class DeviceInformation {
    private final String manufacturer;
    private final String model;
    private final String product;
    private final String device;
    private final String board;
    private final String hardware;

    public DeviceInformation(
            final String manufacturer,
            final String model,
            final String product,
            final String device,
            final String board,
            final String hardware) {
        this.manufacturer = manufacturer;
        this.model = model;
        this.product = product;
        this.device = device;
        this.board = board;
        this.hardware = hardware;
    }

    public String getBoard() {
        return board;
    }

    public String getDevice() {
        return device;
    }

    public String getHardware() {
        return hardware;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getProduct() {
        return product;
    }
}

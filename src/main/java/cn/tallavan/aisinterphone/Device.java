package cn.tallavan.aisinterphone;

/**
 * A Bluetooth device as the lists show it: its name and MAC address.
 */
public class Device {
    private String name = null;
    private String macAddress = null;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }
}

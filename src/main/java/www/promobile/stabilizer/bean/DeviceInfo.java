/*
 * Mutable holder for a device's details: factory, name, hardware version, use time, software and
 * new version numbers, a bootloader number, a bootloader flag and an update flag. Every setter
 * stores its argument as given, with no checks or conversion, and every getter returns the stored
 * value. There is no constructor, so unset ints read 0, unset strings null and unset booleans
 * false. The int bootloader and the boolean isBootLoader are separate fields and are never kept in
 * step here.
 */
package www.promobile.stabilizer.bean;

public class DeviceInfo {

    private int bootloader;
    private String deviceFactory;
    private String deviceHardVersion;
    private String deviceName;
    private int deviceNewVersion;
    private int deviceSoftVersion;
    private String deviceUseTime;
    /**
     * Read through getIsBootLoader and written through setIsBootLoader, so a lookup by the usual
     * isX or getX name would not find this accessor pair.
     */
    private boolean isBootLoader;
    private boolean update;

    public int getBootloader() {
        return bootloader;
    }

    public String getDeviceFactory() {
        return deviceFactory;
    }

    public String getDeviceHardVersion() {
        return deviceHardVersion;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getDeviceNewVersion() {
        return deviceNewVersion;
    }

    public int getDeviceSoftVersion() {
        return deviceSoftVersion;
    }

    public String getDeviceUseTime() {
        return deviceUseTime;
    }

    public boolean getIsBootLoader() {
        return isBootLoader;
    }

    public boolean getUpdate() {
        return update;
    }


    public void setBootloader(int bootloader) {
        this.bootloader = bootloader;
    }

    public void setDeviceFactory(String deviceFactory) {
        this.deviceFactory = deviceFactory;
    }

    public void setDeviceHardVersion(String deviceHardVersion) {
        this.deviceHardVersion = deviceHardVersion;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceNewVersion(int deviceNewVersion) {
        this.deviceNewVersion = deviceNewVersion;
    }

    public void setDeviceSoftVersion(int deviceSoftVersion) {
        this.deviceSoftVersion = deviceSoftVersion;
    }

    public void setDeviceUseTime(String deviceUseTime) {
        this.deviceUseTime = deviceUseTime;
    }

    public void setIsBootLoader(boolean isBootLoader) {
        this.isBootLoader = isBootLoader;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }
}

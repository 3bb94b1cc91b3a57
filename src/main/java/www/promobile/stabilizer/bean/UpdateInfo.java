/*
 * Mutable holder for update metadata: a name, the current version, the version and product codes,
 * and the lowest app and bootloader versions. Every version and code is kept as a String, and only
 * the two enable flags are ints. No method here parses, compares or checks these values; each
 * setter stores its argument and each getter returns it. With no constructor, unset strings read
 * null and unset flags read 0.
 */
package www.promobile.stabilizer.bean;

public class UpdateInfo {

    /**
     * These names are all lowercase, unlike DeviceInfo, so the getters and setters follow the same
     * lowercase spelling.
     */
    private String limitappversion;
    private String productcode;
    private int productcodeenable;
    private String versioncode;
    private int versioncodeenable;
    private String limitbootloaderversion;
    private String name;
    private String currentversion;

    public String getCurrentversion() {
        return currentversion;
    }

    public String getLimitappversion() {
        return limitappversion;
    }

    public String getLimitbootloaderversion() {
        return limitbootloaderversion;
    }

    public String getName() {
        return name;
    }

    public String getProductcode() {
        return productcode;
    }

    public int getProductcodeenable() {
        return productcodeenable;
    }

    public String getVersioncode() {
        return versioncode;
    }

    public int getVersioncodeenable() {
        return versioncodeenable;
    }

    public void setCurrentversion(String currentversion) {
        this.currentversion = currentversion;
    }

    public void setLimitappversion(String limitappversion) {
        this.limitappversion = limitappversion;
    }

    public void setLimitbootloaderversion(String limitbootloaderversion) {
        this.limitbootloaderversion = limitbootloaderversion;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProductcode(String productcode) {
        this.productcode = productcode;
    }

    public void setProductcodeenable(int productcodeenable) {
        this.productcodeenable = productcodeenable;
    }

    public void setVersioncode(String versioncode) {
        this.versioncode = versioncode;
    }

    public void setVersioncodeenable(int versioncodeenable) {
        this.versioncodeenable = versioncodeenable;
    }
}

package eu.pelnemex.conversations.model.own;

import eu.pelnemex.conversations.common.util.JsonUtil;

/**
 * What the app tells /version/checkupdate about itself; toString() is the request body (JSON).
 */
public class VersionInfo {
    private int versionCode;
    private String patchVersion;
    private String model;
    private String sdkInt;

    public VersionInfo(int versionCode, String patchVersion, String model, String sdkInt) {
        this.versionCode = versionCode;
        this.patchVersion = patchVersion;
        this.model = model;
        this.sdkInt = sdkInt;
    }

    @Override
    public String toString() {
        return JsonUtil.packageJsonObject(this);
    }
}

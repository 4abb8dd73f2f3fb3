/*
 * Carries the result of an update check: whether a patch or a full update is needed, their
 * versions and download addresses, a force flag and a change log. Instances come from the
 * constructor or from JSON through fromJson; every other member only reads or replaces a single
 * field.
 */
package eu.pelnemex.conversations.model.own;

import com.dodola.rocoo.Hack;
import com.google.gson.Gson;

public class UpdateInfo {
    private String updateLog;
    private String patchVersion,patchUrl;
    private boolean needPatch=false,needUpdate = false;
    private String updateVersion,updateUrl;
    private boolean forceUpdate;

    /**
     * The change log is not a constructor argument and stays null until setUpdateLog is called.
     */
    public UpdateInfo(String patchVersion,String patchUrl,boolean needPatch,String updateVersion,String updateUrl,boolean needUpdate, boolean forceUpdate){
        this.patchVersion = patchVersion;
        this.patchUrl = patchUrl;
        this.needPatch = needPatch;
        this.needUpdate = needUpdate;
        this.updateVersion = updateVersion;
        this.updateUrl = updateUrl;
        this.forceUpdate = forceUpdate;
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }


    public String getUpdateLog() {
        return updateLog;
    }

    public void setUpdateLog(String updateLog) {
        this.updateLog = updateLog;
    }

    public String getPatchVersion() {
        return patchVersion;
    }

    public void setPatchVersion(String patchVersion) {
        this.patchVersion = patchVersion;
    }

    public String getPatchUrl() {
        return patchUrl;
    }

    public void setPatchUrl(String patchUrl) {
        this.patchUrl = patchUrl;
    }

    public boolean isNeedPatch() {
        return needPatch;
    }

    public boolean isNeedUpdate() { return  needUpdate;};

    public void setNeedUpdate(boolean needUpdate){
        this.needUpdate = needUpdate;
    }

    public String getUpdateVersion() { return  updateVersion;};

    public void setUpdateVersion(String updateVersion) {
        this.updateVersion = updateVersion;
    }

    public String getUpdateUrl() {
        return  updateUrl;
    }

    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    public void setNeedPatch(boolean needPatch) {
        this.needPatch = needPatch;
    }

    /**
     * Parse errors are swallowed and give null, as null input does, so callers must check for
     * null. UpdateInfo has no no-argument constructor, so Gson allocates it without running field
     * initializers; keys absent from the JSON leave fields false or null.
     */
    public static UpdateInfo fromJson(String updateInfo) {
        UpdateInfo ret = null;
        try {
            ret = new Gson().fromJson(updateInfo, UpdateInfo.class);
        } catch (final Exception e) {

        }
        return ret;
    }
}

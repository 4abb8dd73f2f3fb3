/*
 * Holds a new patch's MD5 string and its target version as public mutable fields. mock is a shared
 * static instance built from fixed literal values. The constructor's Boolean.FALSE branch never
 * runs.
 */
package eu.pelnemex.conversations.common.hotfix;

import com.dodola.rocoo.Hack;

public class PatchUpdateInfo {

    public PatchUpdateInfo(String newPatchMd5, int targetVersion) {
        this.newPatchMd5 = newPatchMd5;
        this.targetVersion = targetVersion;
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }

    public static PatchUpdateInfo mock = new PatchUpdateInfo("aadfasdfasdfasdfasdfasdf", 1);
    public String newPatchMd5;
    public int targetVersion;

}

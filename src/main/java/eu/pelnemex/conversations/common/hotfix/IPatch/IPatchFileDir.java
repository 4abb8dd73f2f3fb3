/*
 * Declares patch jar locations: the current jar, its directory, and file name.
 */
package eu.pelnemex.conversations.common.hotfix.IPatch;

import java.io.File;

public interface IPatchFileDir {
    File getCurrentPatchJar();
    File getPatchJarDir();
    String getPatchFileName();

}

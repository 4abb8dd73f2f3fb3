/*
 * Declares a patch downloader: a URL accessor and a download action.
 */
package eu.pelnemex.conversations.common.hotfix.IPatch;

public interface IPatchDownloader {
    String getUrl();
    void downloadPatch();
}

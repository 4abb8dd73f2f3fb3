/*
 * Callback that is handed an AxolotlService.FetchStatus report.
 */
package eu.pelnemex.conversations.xmpp;

import eu.pelnemex.conversations.crypto.axolotl.AxolotlService;

public interface OnKeyStatusUpdated {
    void onKeyStatusUpdated(AxolotlService.FetchStatus report);
}

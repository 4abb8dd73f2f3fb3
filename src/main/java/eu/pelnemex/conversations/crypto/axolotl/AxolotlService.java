package eu.pelnemex.conversations.crypto.axolotl;

/**
 * End-to-end encryption is not used by this app; only the fetch report type is passed around.
 */
public class AxolotlService {

    public enum FetchStatus {
        PENDING, SUCCESS, SUCCESS_VERIFIED, TIMEOUT, ERROR
    }
}

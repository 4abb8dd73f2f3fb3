package eu.pelnemex.conversations.error;

/**
 * EventBus event: the server refused the token. Code 0 asks for a new login, any other code means
 * the user was signed out elsewhere.
 */
public class TokenError {

    private final int errorCode;

    public TokenError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

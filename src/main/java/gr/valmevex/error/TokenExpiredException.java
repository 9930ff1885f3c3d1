/*
 * Signals an expired user token as an unchecked exception with a fixed message.
 */
package gr.valmevex.error;

public class TokenExpiredException extends RuntimeException {

    public TokenExpiredException() {
        super("User's token has expired and needs to be refreshed.");
    }
}

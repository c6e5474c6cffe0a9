/*
 * Checked exception carrying only a message; it extends Throwable, not Exception.
 */
package net.zenvilio.oauth.hela;

public class AuthSecurityException extends Throwable {
    private static final long serialVersionUID = 4873167490854434370L;

    public AuthSecurityException(String msg) {
        super(msg);
    }
}

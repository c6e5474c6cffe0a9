/*
 * Package-private checked exception with only a message, extending Throwable directly.
 */
package net.zenvilio.oauth.hela;

class BadAuthResponseException extends Throwable {
    private static final long serialVersionUID = -6451525269345605240L;

    public BadAuthResponseException(String msg) {
        super(msg);
    }
}

package net.zenvilio.oauth.hela;

/**
 * The kind of request that AuthSettings.getRequestType finds and HelaAuthModule.validateRequest
 * acts on.
 */
public enum RequestType {
    /**
     * Passes without authentication.
     */
    PUBLIC,

    /**
     * Requires a signed-in user.
     */
    PROTECTED,

    /**
     * The authentication server's answer to a code request.
     */
    AUTHCALLBACK
}

/*
 * Protection policy whose ID requires that the message sender be authenticated.
 */
package net.zenvilio.oauth.hela.res;

import jakarta.security.auth.message.MessagePolicy;

public class AuthSenderPolicy implements MessagePolicy.ProtectionPolicy {
    public String getID() {
        return AUTHENTICATE_SENDER;
    }
}

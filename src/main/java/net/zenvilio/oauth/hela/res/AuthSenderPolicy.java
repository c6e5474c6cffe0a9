package net.zenvilio.oauth.hela.res;

import jakarta.security.auth.message.MessagePolicy;

public class AuthSenderPolicy implements MessagePolicy.ProtectionPolicy {
    /**
     * Same string as MessagePolicy.ProtectionPolicy.AUTHENTICATE_SENDER.
     */
    public String getID() {
        return "#authenticateSender";
    }
}

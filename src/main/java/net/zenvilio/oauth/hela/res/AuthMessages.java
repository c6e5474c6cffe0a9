package net.zenvilio.oauth.hela.res;

import java.util.ResourceBundle;

public class AuthMessages {
    private static final String MSG_PROPNAME = "net.zenvilio.oauth.hela.messages";

    private static ResourceBundle msgMessages = null;

    /**
     * Returns the Authentication module's message resources.
     * 
     * @return Authentication module's message resources
     */
    private static ResourceBundle getMsgMessages() {
        // Loaded on first use and reused for later calls.
        if (msgMessages == null) {
            msgMessages = ResourceBundle.getBundle(MSG_PROPNAME);
        }
        return msgMessages;
    }

    /**
     * Returns the Authentication Module's message for the specified key.
     * 
     * @param key The message key
     * @return The message
     */
    public static String getMessage(String key) {
        // getString throws MissingResourceException for an unknown key; there is no fallback text.
        return getMsgMessages().getString(key);
    }

    /**
     * Prevents construction of this utility class
     */
    private AuthMessages() {
    }
}

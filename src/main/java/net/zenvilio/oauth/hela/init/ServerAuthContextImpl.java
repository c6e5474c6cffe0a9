/*
 * Adapts one ServerAuthModule to the ServerAuthContext interface. Each of the three calls forwards
 * its arguments unchanged to the module given at construction and returns that module's result, or
 * lets its exception pass through as is.
 */
package net.zenvilio.oauth.hela.init;

import jakarta.security.auth.message.AuthException;
import jakarta.security.auth.message.AuthStatus;
import jakarta.security.auth.message.MessageInfo;
import jakarta.security.auth.message.config.ServerAuthContext;
import jakarta.security.auth.message.module.ServerAuthModule;

import javax.security.auth.Subject;

public class ServerAuthContextImpl implements ServerAuthContext {

    /**
     * This is the single module that every call delegates to; ServerAuthConfigImpl supplies a
     * HelaAuthModule here.
     */
    private ServerAuthModule serverAuthModule;

    public ServerAuthContextImpl(ServerAuthModule serverAuthModule) {
        this.serverAuthModule = serverAuthModule;
    }

    public AuthStatus validateRequest(MessageInfo messageInfo,
            Subject clientSubject,
            Subject serviceSubject) throws AuthException {

        return serverAuthModule.validateRequest(messageInfo, clientSubject, serviceSubject);
    }

    public AuthStatus secureResponse(MessageInfo messageInfo,
            Subject serviceSubject) throws AuthException {

        return serverAuthModule.secureResponse(messageInfo, serviceSubject);
    }

    public void cleanSubject(MessageInfo messageInfo, Subject subject) throws AuthException {

        serverAuthModule.cleanSubject(messageInfo, subject);
    }
}

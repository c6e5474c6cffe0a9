package net.zenvilio.oauth.hela.init;

import jakarta.security.auth.message.AuthException;
import jakarta.security.auth.message.config.AuthConfigFactory;
import jakarta.security.auth.message.config.AuthConfigProvider;
import jakarta.security.auth.message.config.ClientAuthConfig;
import jakarta.security.auth.message.config.ServerAuthConfig;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point of the module for the container, named in its provider registrations. The server
 * side config is built once, on the first request that succeeds, and then kept, so that the one
 * HelaAuthModule keeps its settings, callback URL and public key cache.
 */
public class AuthConfigProviderImpl implements AuthConfigProvider {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private Map<String, String> properties;
    private ServerAuthConfig serverAuthConfig;

    /**
     * The constructor that the container and AuthConfigFactory.registerConfigProvider call. The
     * factory is not used.
     */
    public AuthConfigProviderImpl(Map<String, String> properties, AuthConfigFactory factory) {
        this.properties = properties == null ? new HashMap<>() : properties;
    }

    /**
     * An AuthException from the settings goes to the container, and the next call tries again.
     */
    public synchronized ServerAuthConfig getServerAuthConfig(String layer, String appContext,
            CallbackHandler handler) throws AuthException {
        if (serverAuthConfig == null) {
            logger.debug("Building server auth config for " + appContext);
            // ServerAuthConfigImpl clears and refills the map it gets
            serverAuthConfig = new ServerAuthConfigImpl(layer, appContext, handler, new HashMap<>(properties));
        }
        return serverAuthConfig;
    }

    /**
     * The module is server side only.
     */
    public ClientAuthConfig getClientAuthConfig(String layer, String appContext, CallbackHandler handler) {
        return null;
    }

    public void refresh() {
    }
}

/*
 * Runs HelaLoginModule through a real LoginContext built on ConfigurationImpl, with the token
 * endpoint on a local port where nothing listens. The test checks that the failed connection comes
 * out of login as a LoginException carrying the token-request message.
 */
package net.zenvilio.oauth.hela;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ServerSocket;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import net.zenvilio.oauth.hela.init.ConfigurationImpl;

import org.junit.jupiter.api.Test;

class HelaLoginModuleTest {

    @Test
    void unreachableTokenEndpointEndsAsLoginException() throws Exception {
        // The port comes from a server socket that is closed at once, so connecting to it is
        // refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        AuthSettings settings = new AuthSettings();
        settings.initialize(Map.of("security_level", "minimal", "client_id", "intranet",
                "authorization_endpoint", "http://localhost:" + closedPort + "/auth",
                "token_endpoint", "http://localhost:" + closedPort + "/token"));
        Map<String, Object> options = Map.of(AuthSettings.AUTH_CODE_KEY, "code", AuthSettings.AUTH_NONCE_KEY, "nonce",
                AuthSettings.AUTH_SETTINGS_KEY, settings);

        // The callback handler does nothing, since login fails before commit could use it.
        LoginContext loginContext = new LoginContext("hela", new Subject(), callbacks -> { }, new ConfigurationImpl(options));
        LoginException refused = assertThrows(LoginException.class, loginContext::login);
        // The expected text is the message that login picks for an IOException.
        assertEquals("Token request to the authentication server failed", refused.getMessage());
    }
}

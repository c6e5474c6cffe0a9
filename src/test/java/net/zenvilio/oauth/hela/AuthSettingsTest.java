/*
 * Checks how AuthSettings.initialize reads its settings map. It covers the scope list joined with
 * '+', whether plain HTTP to the authorization endpoint passes at each security level, and the
 * defaults when the level and the access type are missing. It also covers how getRequestType
 * classifies paths once the callback URL has been taken from a request. The settings helper builds
 * each instance from the same map, changing only the level and the endpoint.
 */
package net.zenvilio.oauth.hela;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.apache.catalina.authenticator.jaspic.MessageInfoImpl;
import org.junit.jupiter.api.Test;

class AuthSettingsTest {

    /**
     * protected_path is a regular expression. userinfo_scope holds spaces and an empty entry, to
     * show that both are dropped.
     */
    static AuthSettings settings(String securityLevel, String endpoint) {
        AuthSettings settings = new AuthSettings();
        settings.initialize(Map.of("security_level", securityLevel, "authorization_endpoint", endpoint,
                "protected_path", "/secure/.*", "userinfo_scope", "openid, profile,,email"));
        return settings;
    }

    @Test
    void scopeListIsPlusJoined() {
        // Entries are split on commas, trimmed and the empty one skipped, so "openid,
        // profile,,email" gives three scopes.
        assertEquals("openid+profile+email", settings("minimal", "https://sso.test/auth").getOauthscope());
    }

    @Test
    void plainHttpToTheAuthServerIsAllowedOnlyAtMinimal() {
        assertTrue(settings("minimal", "http://sso.test/auth").isAuthServerSecurityAllowed());
        assertFalse(settings("enforced", "http://sso.test/auth").isAuthServerSecurityAllowed());
        assertTrue(settings("enforced", "https://sso.test/auth").isAuthServerSecurityAllowed());
    }

    @Test
    void requestTypeFollowsTheProtectedPathAndTheCallback() {
        AuthSettings settings = settings("minimal", "http://sso.test/auth");
        // A dynamic proxy answers three request methods, and every other call returns null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getContextPath" -> "/app";
                    case "getScheme" -> "http";
                    case "getRequestURL" -> new StringBuffer("http://localhost:8080/app/secure/page");
                    default -> null;
                });
        assertTrue(settings.setCallbackURLFromRequest(request));
        // The callback URL is the request's scheme, host and port plus the context path and
        // /authcallback, percent-encoded for use in a form body.
        assertEquals("http%3A%2F%2Flocalhost%3A8080%2Fapp%2Fauthcallback", settings.getEncodedCallbackURL());

        MessageInfoImpl messageInfo = new MessageInfoImpl();
        assertEquals(RequestType.PROTECTED, settings.getRequestType("/app/secure/page", messageInfo));
        assertEquals(RequestType.AUTHCALLBACK, settings.getRequestType("/app/authcallback", messageInfo));
        // /app/secure lacks the trailing slash that the pattern needs, so without the mandatory
        // flag it is public.
        assertEquals(RequestType.PUBLIC, settings.getRequestType("/app/secure", messageInfo));

        // The container marks a request under a security constraint as mandatory
        MessageInfoImpl mandatory = new MessageInfoImpl(request, null, true);
        assertEquals(RequestType.PROTECTED, settings.getRequestType("/app/secure", mandatory));
        // The callback path keeps its own type even when the container marks it mandatory.
        assertEquals(RequestType.AUTHCALLBACK, settings.getRequestType("/app/authcallback", mandatory));
    }

    @Test
    void missingLevelAndTypeTakeTheDefaults() {
        // Only the endpoint is given, so both the level and the access type come from the
        // defaults.
        AuthSettings settings = new AuthSettings();
        settings.initialize(Map.of("authorization_endpoint", "http://sso.test/auth"));
        assertEquals(AuthSettings.SecurityLevel.ENFORCED, settings.getSecurityLevel());
        assertEquals(AuthSettings.AccessType.AUTH_CODE_GRANT, settings.getAccessType());
    }
}

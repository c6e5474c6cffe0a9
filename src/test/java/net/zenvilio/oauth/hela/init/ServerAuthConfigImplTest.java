package net.zenvilio.oauth.hela.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jakarta.security.auth.message.AuthException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Settings read from hela-auth.conf in the folder of HELA_CONFIG_PATH, which surefire sets.
 */
class ServerAuthConfigImplTest {

    static Map<String, String> load(String settings) throws Exception {
        Path folder = Path.of(System.getenv("HELA_CONFIG_PATH"));
        Files.createDirectories(folder);
        Files.writeString(folder.resolve("hela-auth.conf"), settings);
        Map<String, String> properties = new HashMap<>();
        new ServerAuthConfigImpl("HttpServlet", "Tomcat/localhost /app", null, properties);
        return properties;
    }

    @Test
    void settingsThatFailTheChecksAreRefused() {
        assertThrows(AuthException.class, () -> load("security_level=minimal\nauthorization_endpoint=http://sso.test/auth\n"));
        assertThrows(AuthException.class, () -> load("security_level=enforced\nauthorization_endpoint=https://sso.test/auth\n"
                + "token_endpoint=https://sso.test/token\nintrospection_endpoint=https://sso.test/introspect\n"));
    }

    @Test
    void rootEndpointFillsInTheFiveEndpoints() throws Exception {
        Map<String, String> properties = load("root_endpoint=https://sso.test/realm\ntoken_endpoint=https://sso.test/other\n"
                + "client_id=intranet\n");
        assertEquals("enforced", properties.get("security_level"));
        assertEquals("https://sso.test/realm/auth", properties.get("authorization_endpoint"));
        assertEquals("https://sso.test/other", properties.get("token_endpoint"));
        assertEquals("https://sso.test/realm/userinfo", properties.get("userinfo_endpoint"));
        assertEquals("https://sso.test/realm/certs", properties.get("certs_endpoint"));
        assertEquals("https://sso.test/realm/introspect", properties.get("introspection_endpoint"));
        assertEquals("intranet", properties.get("client_id"));
    }

    @Test
    void declaredLevelAndTypeAreKept() throws Exception {
        assertEquals("bearer_token", load("security_level=minimal\nauthentication_type=bearer_token\n").get("authentication_type"));
        assertEquals("rugged", load("security_level=rugged\nroot_endpoint=https://sso.test/realm\n").get("security_level"));
    }
}

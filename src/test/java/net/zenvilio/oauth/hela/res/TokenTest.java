package net.zenvilio.oauth.hela.res;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

class TokenTest {

    static String token(String payload) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"ES256\",\"typ\":\"JWT\",\"kid\":\"key-7\"}".getBytes(StandardCharsets.UTF_8))
                + "." + encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".c2ln";
    }

    @Test
    void headerPayloadUserAndRolesOfTheClientAreDecoded() {
        Token token = new Token(token("{\"iss\":\"https://sso.test\",\"aud\":\"intranet\",\"exp\":1900000000,\"nonce\":\"n-1\","
                + "\"preferred_username\":\"alice\",\"email\":\"alice@test\",\"resource_access\":{\"other\":{\"roles\":[\"x\"]},"
                + "\"intranet\":{\"roles\":[\"user\",\"admin\"]}}}"), "intranet");
        assertEquals("ES256", token.getAlgorithm());
        assertEquals("key-7", token.getKeyID());
        assertEquals("https://sso.test", token.getIssuer());
        assertEquals("intranet", token.getAudience());
        assertEquals(1900000000L, token.getExpiry());
        assertEquals("n-1", token.getNonce());
        assertEquals("alice", token.getPrincipal().getName());
        assertEquals("alice@test", token.getPrincipal().getEmail());
        assertEquals(List.of("user", "admin"), token.getPrincipal().getRoles());
        assertEquals("sig", new String(token.getSignature(), StandardCharsets.UTF_8));
    }

    @Test
    void tokenWithoutPreferredUsernameHasNoPrincipal() {
        assertNull(new Token(token("{\"sub\":\"123\",\"exp\":1}"), "intranet").getPrincipal());
    }

    @Test
    void fullCacheRefusesAPut() throws CacheFullException {
        SimpleCache cache = new SimpleCache(10);
        for (int i = 0; i < 120; i++) {
            cache.put("key" + i, "value" + i);
        }
        assertThrows(CacheFullException.class, () -> cache.put("key0", "again"));
        assertEquals("value0", cache.get("key0"));
    }
}

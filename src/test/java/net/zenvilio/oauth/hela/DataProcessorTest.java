/*
 * Tests DataProcessor's checks of a token endpoint answer, using ID tokens built and RS256-signed
 * in the test. makeKeys runs the JDK's keytool to put two RSA key pairs into a temporary PKCS12
 * store. idToken signs a header and claims with one of the two keys, and parsed wraps the token in
 * a token endpoint JSON answer. Every token carries key ID k1 and nonce n-1, so each test varies a
 * single claim or the signing key. verifySignature is always given the base64 certificate of the
 * signing key.
 */
package net.zenvilio.oauth.hela;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The checks of the token endpoint's answer, with tokens signed here by keys from keytool.
 */
class DataProcessorTest {
    private static final String AUTH_ENDPOINT = "https://sso.example.test:8443/auth";
    /**
     * Seconds since the epoch, fixed once for the class. Expiry claims are set 60 seconds on
     * either side of it.
     */
    private static final long NOW = System.currentTimeMillis() / 1000;

    @TempDir
    static Path folder;
    private static KeyStore keys;
    private static String certificate;

    @BeforeAll
    static void makeKeys() throws Exception {
        Path store = folder.resolve("keys.p12");
        for (String alias : new String[] {"signing", "other"}) {
            // Both aliases go into one store file, which keytool creates on the first run. A
            // non-zero exit code fails the setup before any test runs.
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keyalg", "RSA", "-alias", alias, "-dname", "CN=test", "-storetype", "PKCS12",
                    "-keystore", store.toString(), "-storepass", "changeit").inheritIO().start();
            assertEquals(0, keytool.waitFor());
        }
        keys = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        // Only the signing key's certificate is exported, as standard base64 of its DER encoding.
        // Tokens signed with the other key must fail against it.
        certificate = Base64.getEncoder().encodeToString(keys.getCertificate("signing").getEncoded());
    }

    static String idToken(String alias, String issuer, String audience, long expiry) throws Exception {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        // Header and claims are base64url without padding, joined by a dot, and that text is what
        // gets signed, as JWS requires. An audience starting with '[' goes in as a JSON array, and
        // anything else as a string.
        String body = encoder.encodeToString("{\"alg\":\"RS256\",\"kid\":\"k1\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(("{\"iss\":\"" + issuer + "\",\"aud\":"
                        + (audience.startsWith("[") ? audience : "\"" + audience + "\"") + ",\"exp\":" + expiry
                        + ",\"nonce\":\"n-1\",\"preferred_username\":\"alice\"}").getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign((PrivateKey) keys.getKey(alias, "changeit".toCharArray()));
        signature.update(body.getBytes(StandardCharsets.UTF_8));
        // The signature is appended in the same encoding, which gives the three-part compact
        // token.
        return body + "." + encoder.encodeToString(signature.sign());
    }

    static DataProcessor parsed(String idToken) throws Throwable {
        DataProcessor dataProcessor = new DataProcessor();
        // Only token_type and id_token are present, so these answers carry no access token.
        dataProcessor.parseResponse("{\"token_type\":\"Bearer\",\"id_token\":\"" + idToken + "\"}");
        return dataProcessor;
    }

    @Test
    void goodIdTokenPassesEveryCheck() throws Throwable {
        // The issuer shares the authorization endpoint's host but not its port or path, and the
        // token still passes.
        DataProcessor dataProcessor = parsed(idToken("signing", "https://sso.example.test/realm", "intranet", NOW + 60));
        dataProcessor.verifyNonce("n-1");
        dataProcessor.verifySignature(certificate);
        dataProcessor.verifyIdTokenValidity(AUTH_ENDPOINT, "intranet");
    }

    @Test
    void audienceArrayThatHoldsTheClientPasses() throws Throwable {
        // An array audience passes when one of its entries is the client ID.
        parsed(idToken("signing", "https://sso.example.test", "[\"intranet\",\"account\"]", NOW + 60))
                .verifyIdTokenValidity(AUTH_ENDPOINT, "intranet");
    }

    @Test
    void wrongNonceAndSignatureByAnotherKeyFail() {
        // A wrong nonce raises BadAuthResponseException, while a failed signature raises
        // AuthSecurityException. HelaLoginModule reports the two under different message keys.
        assertThrows(BadAuthResponseException.class,
                () -> parsed(idToken("signing", "https://sso.example.test", "intranet", NOW + 60)).verifyNonce("n-2"));
        assertThrows(AuthSecurityException.class,
                () -> parsed(idToken("other", "https://sso.example.test", "intranet", NOW + 60)).verifySignature(certificate));
    }

    @Test
    void otherIssuerHostAudienceOrExpiredTokenFail() {
        // Each token differs from the good one in a single claim: the issuer host, the audience,
        // or an expiry 60 seconds in the past. The exception message names the check that refused
        // it.
        assertEquals("ID Token issuer mismatch", assertThrows(AuthSecurityException.class,
                () -> parsed(idToken("signing", "https://elsewhere.test", "intranet", NOW + 60))
                        .verifyIdTokenValidity(AUTH_ENDPOINT, "intranet")).getMessage());
        assertEquals("Token audience mismatch", assertThrows(AuthSecurityException.class,
                () -> parsed(idToken("signing", "https://sso.example.test", "extranet", NOW + 60))
                        .verifyIdTokenValidity(AUTH_ENDPOINT, "intranet")).getMessage());
        assertEquals("ID Token has been expired", assertThrows(AuthSecurityException.class,
                () -> parsed(idToken("signing", "https://sso.example.test", "intranet", NOW - 60))
                        .verifyIdTokenValidity(AUTH_ENDPOINT, "intranet")).getMessage());
    }

    @Test
    void publicKeyIsFoundByKeyId() {
        // For the matching kid, the first certificate in x5c is returned. An unknown kid gives an
        // empty string, not null.
        String keySet = "{\"keys\":[{\"kid\":\"k0\",\"x5c\":[\"zero\"]},{\"kid\":\"k1\",\"kty\":\"RSA\",\"x5c\":[\"one\",\"chain\"]}]}";
        assertEquals("one", new DataProcessor().getPublicKey(keySet, "k1"));
        assertEquals("", new DataProcessor().getPublicKey(keySet, "k2"));
    }
}

/*
 * Turns a token-endpoint JSON response into ID, access and refresh tokens, then checks the ID
 * token against the request that produced it. parseResponse fills the token fields that
 * verifyNonce, verifySignature and verifyIdTokenValidity later read, so it has to run first.
 * getPublicKey works on its own: it pulls a base64 certificate out of a key-set JSON document, and
 * that string is the input verifySignature expects. The algorithm map built by the constructor
 * links the ID token's algorithm name to a Java signature algorithm name. Failures surface as
 * BadAuthResponseException or AuthSecurityException.
 */
package net.zenvilio.oauth.hela;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.stream.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import net.zenvilio.oauth.hela.res.Token;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

class DataProcessor {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private Token idToken;
    private Token accessToken;
    private Token refreshToken;

    /**
     * Maps JWS algorithm names to java.security.Signature algorithm names. It is filled once by
     * the constructor and only read afterwards.
     */
    private Map<String, String> algorithms;

    private void initAlgorithms() {
        this.algorithms = new HashMap<String, String>();

        algorithms.put("RS256", "SHA256withRSA");
        algorithms.put("RS384", "SHA384withRSA");
        algorithms.put("RS512", "SHA512withRSA");

        // The P1363 variants take the signature as the raw r||s concatenation that JWS uses, not
        // DER, so ES signatures verify without being re-encoded.
        algorithms.put("ES256", "SHA256withECDSAinP1363Format");
        algorithms.put("ES384", "SHA384withECDSAinP1363Format");
        algorithms.put("ES512", "SHA512withECDSAinP1363Format");
    }

    /**
     * Streams the JSON and pairs each string value with the most recent key name. Only the three
     * token keys are used and other string values are skipped. Nesting is not tracked, so a
     * matching key inside a nested object counts as well, and a key that appears again overwrites
     * the token set earlier.
     */
    private void extractTokens(String response) {
        JsonParser jsonParser = Json.createParser(new StringReader(response));

        String key = null;
        String value = null;
        JsonParser.Event event = null;

        while (jsonParser.hasNext()) {
            event = jsonParser.next();
            switch (event) {
                case KEY_NAME:
                    key = jsonParser.getString();
                    break;
                case VALUE_STRING:
                    value = jsonParser.getString();
                    if (key.equals("id_token")) {
                        logger.debug("------ Parse ID token ------");
                        this.idToken = new Token(value);
                    } else if (key.equals("access_token")) {
                        logger.debug("------ Parse access token ------");
                        this.accessToken = new Token(value, "intranet");
                    } else if (key.equals("refresh_token")) {
                        logger.debug("------ Parse refresh token ------");
                        this.refreshToken = new Token(value);
                    }
            }
        }

        // The parser is closed only after the whole document has been read, because any of the
        // three keys may come last.
        jsonParser.close();
    }

    public DataProcessor() {
        initAlgorithms();
    }

    /**
     * The ID token must exist and its body must hold at least 10 bytes, otherwise an exception is
     * thrown. The access and refresh tokens may still be null afterwards.
     */
    public void parseResponse(String response) throws BadAuthResponseException {
        this.extractTokens(response);
        if (this.idToken == null || this.idToken.getBody().length < 10) {
            throw new BadAuthResponseException("Data received from the authentication server is corrupted or in an unexpected format");
        }
    }

    /**
     * Returns silently when no ID token has been parsed. Otherwise the sent nonce must equal the
     * token's nonce exactly, and a token without a nonce fails. sentNonce itself must not be null.
     */
    public void verifyNonce(String sentNonce) throws BadAuthResponseException {
        if (this.idToken == null) {
            return;
        }
        if (!sentNonce.equals(this.idToken.getNonce())) {
            logger.warn("SECURITY - Missing or wrong 'nonce' token in authentication server response");
            throw new BadAuthResponseException("Missing or wrong 'nonce' token in authentication server response");
        }
    }

    /**
     * pubKey is a standard-base64 DER X.509 certificate, as getPublicKey returns it from x5c. An
     * empty string, which getPublicKey returns when nothing was found, is rejected as a bad
     * response rather than as a security failure. The checked crypto exceptions are wrapped in
     * AuthSecurityException with the original as cause.
     */
    public void verifySignature(String pubKey) throws BadAuthResponseException, AuthSecurityException {

        if (pubKey == null || pubKey.isEmpty()) {
            throw new BadAuthResponseException("Data received from the authentication server is corrupted or in an unexpected format");
        }

        try {
            byte[] decodedPubKey = Base64.getDecoder().decode(pubKey);
            ByteArrayInputStream pubKeyInputStream = new ByteArrayInputStream(decodedPubKey);

            // An algorithm name missing from the map falls back to "", so getInstance throws
            // NoSuchAlgorithmException, and that is reported below as an AuthSecurityException.
            Signature signature = Signature.getInstance(this.algorithms.getOrDefault(this.idToken.getAlgorithm(), ""));
			X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(pubKeyInputStream);
            PublicKey pk = null;

            // The first two letters pick the key type: "RS" casts to RSAPublicKey and every other
            // name casts to ECPublicKey. The cast throws ClassCastException if the certificate
            // holds a different key type.
            if (this.idToken.getAlgorithm().substring(0, 2).equals("RS")) {
                pk = (RSAPublicKey) certificate.getPublicKey();
            } else {
                pk = (ECPublicKey) certificate.getPublicKey();
            }

            signature.initVerify(pk);
            signature.update(this.idToken.getBody());
            // A false result means the key and body are valid but the signature does not match
            // them. This is reported separately from the exceptions caught below.
            if (!signature.verify(this.idToken.getSignature())) {
                logger.warn("SECURITY - Signature check of authentication token failed");
                throw new AuthSecurityException("Received ID token does not pass signature verification");
            }
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException | CertificateException e) {
            AuthSecurityException securityException = new AuthSecurityException(e.getMessage());
            securityException.initCause(e);
            throw securityException;
        }
    }

    /**
     * Only the host parts of the issuer and the authorization endpoint are compared, so scheme,
     * port and path may differ. One of the audiences must equal clientID exactly.
     */
    public void verifyIdTokenValidity(String authEndPoint, String clientID) throws AuthSecurityException {
        logger.debug("ID Token validity check..");

        try {
            String tokenIssuerHost = (new URI(this.idToken.getIssuer())).getHost();
            String authEndPointHost = (new URI(authEndPoint)).getHost();

            logger.trace(MessageFormatter.format("Issuer host {}, Authorization end point host {}", tokenIssuerHost, authEndPointHost).getMessage());

            if (!tokenIssuerHost.equals(authEndPointHost)) {
                throw new AuthSecurityException("ID Token issuer mismatch");
            }

            logger.trace(MessageFormatter.format("Client_id: {}, Token audiences: {}", clientID, this.idToken.getAudiences()).getMessage());

            if (clientID == null || !this.idToken.getAudiences().contains(clientID)) {
                throw new AuthSecurityException("Token audience mismatch");
            }

            OffsetDateTime currentTimeInUtc = OffsetDateTime.now(ZoneOffset.UTC);
            // Milliseconds divided by 1000 truncate to whole seconds, so 1700000000999 ms becomes
            // 1700000000 s.
            long secondsSinceEpoch = currentTimeInUtc.toInstant().toEpochMilli() / 1000;

            logger.trace(MessageFormatter.format("Now: {}, Token expiry: {}", secondsSinceEpoch, this.idToken.getExpiry()).getMessage());

            // The comparison is strict and allows no clock skew: a token stays valid through its
            // expiry second and is rejected once the current second is greater.
            if (secondsSinceEpoch > this.idToken.getExpiry()) {
                throw new AuthSecurityException("ID Token has been expired");
            }

        } catch (URISyntaxException e) {
            AuthSecurityException securityException = new AuthSecurityException(e.getMessage());
            securityException.initCause(e);
            throw securityException;
        }
    }

    /**
     * Each START_ARRAY event is read with getArray, which consumes the whole array. Arrays at any
     * depth are therefore visited, but not arrays nested inside one already read. Every element
     * must be an object carrying a "kid" string. For each object whose kid matches, the first x5c
     * entry is taken, so with several matches the last one wins. Returns "" when no match has an
     * x5c.
     */
    public String getPublicKey(String serverResponse, String keyId) {
        logger.debug("Parsing server response to extract signing public key of keyId " + keyId);
        JsonParser jsonParser = Json.createParser(new StringReader(serverResponse));

        String pubKey = "";
        int idx;
        JsonArray keyArray;
        JsonObject keyObject;
        JsonArray certArray = null;

        while (jsonParser.hasNext()) {
            if (jsonParser.next() == JsonParser.Event.START_ARRAY) {
                keyArray = jsonParser.getArray();
                for (idx = 0; idx < keyArray.size(); idx++) {
                    keyObject = keyArray.getJsonObject(idx);
                    if (keyObject.getString("kid").equals(keyId)) {
                        certArray = keyObject.getJsonArray("x5c");
                        if (certArray != null) {
                            pubKey = certArray.getString(0);
                        }
                    }
                }
            }
        }

        jsonParser.close();

        if (pubKey.isEmpty()) {
            logger.warn("Unable to get public key from authentication server response");
        } else {
            logger.debug("Public key found: " + pubKey);
        }
        return pubKey;
    }

    /**
     * The three getters return null until parseResponse has found the matching key. A later parse
     * replaces only the tokens present in its response.
     */
    public Token getIdToken() {
        return idToken;
    }

    public Token getAccessToken() {
        return accessToken;
    }

    public Token getRefreshToken() {
        return refreshToken;
    }
}

/*
 * Parses a dot-separated JWT string once, in the constructor. It base64url-decodes the first part
 * for alg and kid, and the second part for iss, aud, exp, nonce and user claims. From these it
 * builds a HelaPrincipal whose roles come from resource_access under the client ID. The getters
 * expose those values. getBody and getSignature return the encoded header.payload bytes and the
 * decoded third part. Because parsing reads clientID, that field must be set before initialize
 * runs.
 */
package net.zenvilio.oauth.hela.res;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.stream.JsonParser;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

public class Token {
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * These string fields default to empty so the getters return "" rather than null when parsing
     * stops early. By contrast, alg, kid and nonce stay null and exp stays 0 when absent.
     */
    private String iss = "";
    private String aud = "";
    // Every audience, as the claim is either one string or an array of them
    private List<String> audiences = new ArrayList<>();
    private long exp = 0;
    private String alg;
    private String kid;
    private String content;
    private String header = "";
    private String payload = "";
    private String signature = "";
    private String nonce;
    /**
     * With the one-argument constructor this stays "", so resource_access is looked up under the
     * empty key.
     */
    private String clientID = "";
    private HelaPrincipal principal;

    private void parseContent() {
        if (this.content.isEmpty()) {
            return;
        }
        // String.split takes a regex, where a bare dot would match every character, so the dot is
        // quoted. With fewer than three parts nothing is parsed and every field keeps its default.
        String[] tokenParts = this.content.split(Pattern.quote("."));
        if (tokenParts.length >= 3) {
            this.header = tokenParts[0];
            // get algorithm and key ID.
            // must decode base 64 url encoding first.
            byte[] decodedBytes = Base64.getUrlDecoder().decode(this.header.getBytes());
            // This decode runs before the try, so a header that is not valid base64url throws
            // IllegalArgumentException out of the constructor.
            String jsonData = new String(decodedBytes, StandardCharsets.UTF_8);
            JsonParser jsonParser = Json.createParser(new StringReader(jsonData));
            try {
                // The key is only updated on KEY_NAME events and carries over into the payload
                // loop. Each value is therefore matched against the most recent name seen, even
                // inside arrays or nested objects.
                String key = "";
                String value = "";
                while (jsonParser.hasNext()) {
                    switch (jsonParser.next()) {
                    case KEY_NAME:
                        key = jsonParser.getString();
                        break;
                    case VALUE_STRING:
                        value = jsonParser.getString();
                        if (key.equals("alg")) {
                            this.alg = value;
                        } else if (key.equals("kid")) {
                            this.kid = value;
                        }
                        break;
                    }

                }
                this.payload = tokenParts[1];
                // get user information, expiration date.
                decodedBytes = Base64.getUrlDecoder().decode(this.payload.getBytes());
                jsonData = new String(decodedBytes, StandardCharsets.UTF_8);
                jsonParser = Json.createParser(new StringReader(jsonData));
                String uid = "";
                String givenName = "";
                String familyName = "";
                String email = "";
                long longValue = 0;
                List<String> roles = new ArrayList<>();
                while (jsonParser.hasNext()) {
                    switch (jsonParser.next()) {
                    case KEY_NAME:
                        key = jsonParser.getString();
                        logger.trace(MessageFormatter.format("Found key: {}", key).getMessage());
                        break;
                    case VALUE_NUMBER:
                        // getLong drops any fractional part of the number, and numbers under keys
                        // other than exp are read but ignored.
                        longValue = jsonParser.getLong();
                        if (key.equals("exp")) {
                            this.exp = longValue;
                            logger.debug(MessageFormatter.format("Found value {} = {}", key, longValue).getMessage());
                        }
                        break;
                    case VALUE_STRING:
                        value = jsonParser.getString();
                        if (key.equals("iss")) {
                            this.iss = value;
                            logger.debug(MessageFormatter.format("Found value {} = {}", key, value).getMessage());
                        } else if (key.equals("aud")) {
                            // For "aud":["a","b"] the START_ARRAY event is ignored and both
                            // strings still see key "aud". audiences becomes [a, b], and aud stays
                            // the first entry, "a".
                            this.audiences.add(value);
                            this.aud = this.audiences.get(0);
                            logger.debug(MessageFormatter.format("Found value {} = {}", key, value).getMessage());
                        } else if (key.equals("preferred_username")) {
                            uid = value;
                            logger.debug(MessageFormatter.format("Found value {} = {}", key, value).getMessage());
                        } else if (key.equals("given_name")) {
                            givenName = value;
                            logger.debug(MessageFormatter.format("Found value {} = {}", key, value).getMessage());
                        } else if (key.equals("family_name")) {
                            familyName = value;
                            logger.trace(MessageFormatter.format("Found value {} = {}", key, value).getMessage());
                        } else if (key.equals("email")) {
                            email = value;
                            logger.debug(MessageFormatter.format("Found value {} = {}", key, value).getMessage());
                        } else if (key.equals("nonce")) {
                            this.nonce = value;
                            logger.debug(MessageFormatter.format("Found value {} = {}", key, value).getMessage());
                        }
                        break;
                    case START_OBJECT:
                        // getObject consumes the whole resource_access object, so its inner keys
                        // never reach the KEY_NAME case. Other objects are walked event by event,
                        // and their inner keys overwrite key.
                        if (key.equals("resource_access")) {
                            JsonObject appObject = jsonParser.getObject().getJsonObject(this.clientID);
                            logger.debug(MessageFormatter.format("Resource access object got for {} : {} ", this.clientID, appObject).getMessage());

                            if (appObject != null) {
                                JsonArray rolesArray = appObject.getJsonArray("roles");
                                // A client entry without a roles array makes rolesArray null. The
                                // resulting exception goes to the catch, which leaves both
                                // principal and signature unset.
                                for (int idx = 0; idx < rolesArray.size(); idx++) {
                                    roles.add(rolesArray.getString(idx));
                                }
                            }
                        }
                    }
                }
                // A principal is only made when preferred_username was found. Its full name joins
                // the two parts with a space, so "Ana" and "Lee" give "Ana Lee", and two missing
                // names give " ".
                if (!uid.isEmpty()) {
                    this.principal = new HelaPrincipal(uid, givenName + " " + familyName, email, roles);
                }
                // The signature is assigned last, so it stays empty whenever any earlier payload
                // step threw.
                this.signature = tokenParts[2];
            } catch (Exception e) {
                // Only the message is logged. Fields already set before the failure keep their
                // values.
                logger.warn(e.getMessage());
            } finally {
                jsonParser.close();
            }
        }

    }

    private void initialize(String content) {
        // A null token becomes "", which makes parseContent return at once.
        this.content = Objects.toString(content, "");
        parseContent();
    }

    public Token(String content) {
        initialize(content);
    }

    public Token(String content, String clientID) {
        // The client ID is assigned before initialize because parseContent reads it when picking
        // roles out of resource_access.
        this.clientID = clientID;
        initialize(content);
    }

    public String getAlgorithm() {
        return this.alg;
    }

    public String getKeyID() {
        return this.kid;
    }

    public String getIssuer() {
        return this.iss;
    }

    /**
     * The first audience; getAudiences has them all.
     */
    public String getAudience() {
        return this.aud;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<String> getAudiences() {
        return this.audiences;
    }

    public long getExpiry() {
        return this.exp;
    }

    public String getContent() {
        return this.content;
    }

    public String getNonce() {
        return this.nonce;
    }

    public byte[] getBody() {
        // These are the still-encoded header and payload joined by a dot, the exact text the
        // signature covers. An empty array is returned if either part is missing.
        if (!this.header.isEmpty() && !this.payload.isEmpty()) {
            String body = this.header + "." + this.payload;
            return body.getBytes(StandardCharsets.UTF_8);
        }
        return "".getBytes(StandardCharsets.UTF_8);
    }

    public byte[] getSignature() {
        if (!this.signature.isEmpty()) {
            // An invalid base64url signature throws IllegalArgumentException here. A missing one
            // yields an empty array instead.
            return Base64.getUrlDecoder().decode(this.signature);
        }
        return "".getBytes(StandardCharsets.UTF_8);
    }
    
    public HelaPrincipal getPrincipal() {
        return this.principal;
    }
}

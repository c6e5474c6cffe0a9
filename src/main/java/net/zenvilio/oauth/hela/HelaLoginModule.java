/*
 * Runs the JAAS login for one OAuth authorization code. initialize reads the code, the nonce and
 * the shared AuthSettings from the options. login posts the code to the token endpoint and runs
 * the answer through DataProcessor's nonce, signature and ID token checks. commit then hands the
 * found principal's name and roles to the container's callback handler, and does nothing while
 * principal is null, so login has to succeed first. The private credentials the handler adds
 * during commit are recorded, so that logout, or abort after a successful login, can take them off
 * the subject again.
 */
package net.zenvilio.oauth.hela;

import jakarta.security.auth.message.callback.CallerPrincipalCallback;
import jakarta.security.auth.message.callback.GroupPrincipalCallback;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import net.zenvilio.oauth.hela.res.AuthMessages;
import net.zenvilio.oauth.hela.res.HelaPrincipal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

/**
 * JAAS login module that exchanges the authorization code for tokens, checks the ID token and
 * hands the signed-in user and its roles to the container through its callback handler.
 */
public class HelaLoginModule implements LoginModule {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private Subject subject;
    private CallbackHandler callbackHandler;
    /**
     * Set by initialize from the options map and read by login, so initialize must run first.
     */
    private String authCode;
    private String nonceCode;
    private AuthSettings authSettings;

    /**
     * Set by login and cleared by logout. Null means no login succeeded, and commit and abort then
     * return false.
     */
    private HelaPrincipal principal;
    // What the container's callback handler added to the subject, taken away again on logout
    private Set<Object> containerCredentials = new HashSet<>();

    /**
     * Logs the localized message together with the cause's message. It returns the LoginException
     * rather than throwing it, so callers write throw loginException(...). The cause must not be
     * null, since its message is read.
     */
    private LoginException loginException(String messageKey, Throwable cause) {
        logger.warn(MessageFormatter.format("{}: {}", AuthMessages.getMessage(messageKey), cause.getMessage()).getMessage());
        LoginException loginException = new LoginException(AuthMessages.getMessage(messageKey));
        loginException.initCause(cause);
        return loginException;
    }

    /**
     * Percent-encodes a form value as UTF-8. A space becomes '+' and '&' becomes '%26', so a value
     * cannot split the form body into extra fields.
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        // Plain casts: a value of another type fails here with ClassCastException, and a missing
        // key leaves the field null.
        this.authCode = (String) options.get(AuthSettings.AUTH_CODE_KEY);
        this.nonceCode = (String) options.get(AuthSettings.AUTH_NONCE_KEY);
        this.authSettings = (AuthSettings) options.get(AuthSettings.AUTH_SETTINGS_KEY);
    }

    /**
     * Exchanges the code at the token endpoint, then checks the nonce, the signature (where a
     * certs endpoint is set), the issuer, the audience and the expiry of the ID token.
     */
    @Override
    public boolean login() throws LoginException {
        DataProcessor dataProcessor = new DataProcessor();
        try {
            // The callback URL is taken already encoded from the settings, while the code, the
            // client ID and the secret are encoded here.
            String formBody = "grant_type=authorization_code&code=" + encode(authCode)
                    + "&redirect_uri=" + authSettings.getEncodedCallbackURL()
                    + "&client_id=" + encode(authSettings.getOauthID())
                    + "&client_secret=" + encode(authSettings.getOauthSecret());
            // parseResponse must come first, because every later check reads the tokens it keeps.
            // A status of 400 or above from the token endpoint arrives as an IOException.
            dataProcessor.parseResponse(HttpRequestSender.sendPost(authSettings.getTokenEndPoint(), formBody));
            dataProcessor.verifyNonce(nonceCode);

            // With no certs endpoint set, the signature step is skipped and only the nonce and the
            // claims are checked.
            String certsEndPoint = authSettings.getCertsEndPoint();
            if (certsEndPoint != null && !certsEndPoint.isEmpty()) {
                String keyId = dataProcessor.getIdToken().getKeyID();
                // Keys are cached in the settings under the token's key ID, so the certs endpoint
                // is fetched only when the cache misses. An empty key, which getPublicKey returns
                // when no entry has that key ID, is not cached, so the next login fetches again.
                String pubKey = authSettings.getPubKey(keyId);
                if (pubKey == null) {
                    pubKey = dataProcessor.getPublicKey(HttpRequestSender.sendGet(certsEndPoint), keyId);
                    if (!pubKey.isEmpty()) {
                        authSettings.putPubKey(keyId, pubKey);
                    }
                }
                dataProcessor.verifySignature(pubKey);
            }
            // The issuer is judged against the authorization endpoint's address and the audience
            // against the client ID, both taken from the settings.
            dataProcessor.verifyIdTokenValidity(authSettings.getAuthorizationEndPoint(), authSettings.getOauthID());
        } catch (IOException e) {
            // An unreachable endpoint, a timeout or an HTTP status of 400 or above all end here.
            // Each exception kind maps to its own message key.
            throw loginException("login.token.request.failed", e);
        } catch (BadAuthResponseException e) {
            throw loginException("login.bad.response", e);
        } catch (AuthSecurityException e) {
            throw loginException("login.security.check.failed", e);
        }

        // The access token carries the roles; the ID token names the user where it doesn't
        principal = dataProcessor.getAccessToken() == null ? null : dataProcessor.getAccessToken().getPrincipal();
        if (principal == null) {
            principal = dataProcessor.getIdToken().getPrincipal();
        }
        // If neither token names a user, the login fails instead of going on to commit with no
        // principal.
        if (principal == null) {
            throw new LoginException(AuthMessages.getMessage("login.no.user"));
        }
        logger.debug("Login succeeded for " + principal.getName());
        return true;
    }

    /**
     * Hands the container the user's name, not the principal object, and its roles.
     */
    @Override
    public boolean commit() throws LoginException {
        // False tells LoginContext to ignore this module. That happens when login did not succeed
        // or logout has already run.
        if (principal == null) {
            return false;
        }
        subject.getPrincipals().add(principal);

        // Snapshot taken before the callbacks, so the difference afterwards is exactly what the
        // handler added. Credentials that were present before commit are never removed by logout.
        Set<Object> credentialsBefore = new HashSet<>(subject.getPrivateCredentials());
        // The caller is passed by name and the roles as group names. An empty role list gives an
        // empty group array.
        Callback[] callbacks = {new CallerPrincipalCallback(subject, principal.getName()),
                new GroupPrincipalCallback(subject, principal.getRoles().toArray(new String[0]))};
        try {
            callbackHandler.handle(callbacks);
        } catch (IOException | UnsupportedCallbackException e) {
            // Undoes the principal added above, so a refused commit leaves the subject's
            // principals as they were.
            subject.getPrincipals().remove(principal);
            throw loginException("login.container.refused", e);
        }
        // Keeps only what handle added. For example, {a} before and {a, b} after leaves {b}.
        containerCredentials.addAll(subject.getPrivateCredentials());
        containerCredentials.removeAll(credentialsBefore);
        return true;
    }

    @Override
    public boolean abort() throws LoginException {
        // When no login succeeded there is nothing to undo; otherwise abort does the same as
        // logout.
        if (principal == null) {
            return false;
        }
        return logout();
    }

    @Override
    public boolean logout() throws LoginException {
        // Removes only this module's principal and the credentials the handler added in commit;
        // other entries on the subject stay.
        subject.getPrincipals().remove(principal);
        subject.getPrivateCredentials().removeAll(containerCredentials);
        containerCredentials.clear();
        // With principal cleared, a later commit or abort returns false until the next login.
        principal = null;
        return true;
    }
}

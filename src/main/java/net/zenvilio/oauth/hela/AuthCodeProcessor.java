/*
 * Drives the authorization-code redirect and the session bookkeeping around it, using the request
 * and response given at construction. sendCodeRequest redirects the browser to the configured
 * authorization endpoint and, while building that URL, writes a state code and a fresh nonce into
 * the HTTP session. hasMatchingStateCode and getSentNonceCode later read those values back, so
 * they only find them after a redirect in the same session. The session also holds the originally
 * requested URL, which is removed when read, and the authenticated Subject.
 */
package net.zenvilio.oauth.hela;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.security.SecureRandom;

import javax.security.auth.Subject;

import net.zenvilio.oauth.hela.res.HelaPrincipal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

/**
 * 
 * This class is responsible to handle the
 * authorization_code_grant steps
 * 
 */
public class AuthCodeProcessor {
    private final String stateCodeKey = "HELA_OAUTH.stateCode";
    private final String nonceCodeKey = "HELA_OAUTH.nonceCode";
    // Session key of the originally requested URL
    private final String requestPathKey = "HELA_OAUTH.requestPath";
    /**
     * Each generated code has 32 characters from a 62-character alphabet, which gives about 190
     * bits of randomness.
     */
    private final int SECURE_CODE_LENGTH = 32;

    private Logger logger = LoggerFactory.getLogger(this.getClass());
    private AuthSettings authSettings;
    private HttpServletRequest request;
    private HttpServletResponse response;

    /**
     * Returns non evident code
     */
    private String getSecureRandomCode() {

        SecureRandom secureRandom = new SecureRandom();
        String rslt = "";

        String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        int n = alphabet.length();
        for (int i = 0; i < SECURE_CODE_LENGTH; i++) {
            // nextInt(n) yields 0 to 61, so every character of the alphabet is equally likely at
            // each position.
            rslt = rslt + alphabet.charAt(secureRandom.nextInt(n));
        }
        return rslt;
    }

    /**
     * 
     * @return the unpredictable code for anti-forgery state token
     */
    private String getStateCode() {

        String stateCode = "";
        HttpSession session = request.getSession();
        if (session != null) {
            stateCode = (String) session.getAttribute(stateCodeKey);
        }
        // The state code is reused while the session keeps it, so repeated redirects in one
        // session send the same state; only a missing or empty value gets a new one.
        if (stateCode == null || stateCode.isEmpty()) {
            stateCode = getSecureRandomCode();
            if (session != null) {
                session.setAttribute(stateCodeKey, stateCode);
            }
        }
        return stateCode;
    }

    /**
     * 
     * @return secure random code
     */
    private String getNonceCode() {

        // Unlike the state, each call stores a new nonce that replaces the old one, so only the
        // nonce of the latest redirect can be read back.
        String nonceCode = getSecureRandomCode();
        request.getSession().setAttribute(nonceCodeKey, nonceCode);
        return nonceCode;
    }

    public AuthCodeProcessor(AuthSettings authSettings, HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
        this.authSettings = authSettings;
    }

    /**
     * 
     * @param incomingRequest
     * @return true if the state code from sent and returned are same
     */
    public boolean hasMatchingStateCode(HttpServletRequest incomingRequest) {

        String callbackState = incomingRequest.getParameter("state");
        // The stored state comes from the session of the request given at construction, not from
        // incomingRequest.
        String sentState = (String) request.getSession().getAttribute(stateCodeKey);

        logger.debug(MessageFormatter.format("Sent state code {}, returned back {}", sentState, callbackState)
                .getMessage());
        // A missing stored or returned state counts as a mismatch, so a callback that arrives
        // without a prior redirect in this session fails.
        boolean rslt = sentState != null & callbackState != null;
        if (rslt) {
            rslt = sentState.equals(callbackState);
        }

        if (!rslt) {
            logger.warn("SECURITY - Attempt to made replay/CSRF cyber attacks");
        }

        return rslt;
    }

    /**
     * 
     * @return the URL to be sent back after retry
     */
    public String getRequestURL() {
        // getSession(false) does not create a session just to read; without a session the result
        // is null.
        HttpSession session = request.getSession(false);

        if (session != null) {
            String requestURL = (String) session.getAttribute(requestPathKey);
            // Removing the URL makes it a one-time value: a second call in the same session
            // returns null.
            session.removeAttribute(requestPathKey);
            return requestURL;
        }
        return null;
    }

    /**
     * Stores the originally requested URL in the session
     * 
     * @param originalURL
     */
    public void setRequestURL(String originalURL) {
        HttpSession session = request.getSession(true);
        if (session != null) {
            session.setAttribute(requestPathKey, originalURL);
        }
    }

    /**
     * Stores the Subject under HelaPrincipal.HELA_LOGGED_IN, the same key getAuthenticatedSubject
     * reads.
     */
    public void saveAuthenticatedSubject(Subject clientSubject) {
        HttpSession session = request.getSession(true);
        if (session != null) {
            session.setAttribute(HelaPrincipal.HELA_LOGGED_IN, clientSubject);
        }
    }

    /**
     * 
     * @return previous authenticated subject
     */
    public Subject getAuthenticatedSubject() {
        HttpSession session = request.getSession(false);
        if (session != null) {
            return (Subject) session.getAttribute(HelaPrincipal.HELA_LOGGED_IN);
        }
        return null;
    }

    /**
     * 
     * @return nonce code was sent before request
     */
    public String getSentNonceCode() {
        return (String) request.getSession().getAttribute(nonceCodeKey);
    }

    /**
     * 
     * @param promptMode
     * @return true if the request is send successfully
     */
    public boolean sendCodeRequest(String promptMode) {
        logger.debug("Sending request for authorization code..");
        // The settings set this flag from the authorization endpoint's scheme: https is always
        // allowed, and http only at the MINIMAL level; when it is false, no redirect is sent.
        if (!authSettings.isAuthServerSecurityAllowed()) {
            logger.error(MessageFormatter.format("Insecure communication to authentication server with security level {} is not allowed.",
                    authSettings.getSecurityLevel()).getMessage());
            return false;
        }

        // Calling the state and nonce getters here also writes them into the session; only the
        // callback URL is URL-encoded, and the scope arrives already joined with '+'.
        String redirectURL = authSettings.getAuthorizationEndPoint() + "?scope=" + authSettings.getOauthscope()
                + "&state=" + getStateCode() + "&nonce=" + getNonceCode() + "&response_type=code&prompt=" + promptMode
                + "&redirect_uri=" + authSettings.getEncodedCallbackURL() + "&client_id=" + authSettings.getOauthID();

        logger.trace(MessageFormatter.format("Redirect to {}", redirectURL).getMessage());

        // An IOException from sendRedirect is logged and reported as false instead of being
        // thrown.
        try {
            response.sendRedirect(redirectURL);
            logger.debug("Successfully done.");
            return true;
        } catch (IOException e) {
            logger.error(e.getMessage());
            return false;
        }

    }

}

/*
 * A Jakarta Authentication server module that runs the authorization code flow for each HTTP
 * request. validateRequest classifies each request through AuthSettings. Public requests pass. A
 * protected request without a user either reuses a saved authenticated Subject or starts a code
 * request with "none". A callback from the authentication server is checked for error codes and a
 * matching state before the code is exchanged through a JAAS LoginContext. Each validateRequest
 * call stores a fresh AuthCodeProcessor in a ThreadLocal that the helpers read. initialize must
 * run first because it creates the AuthSettings.
 */
package net.zenvilio.oauth.hela;

import jakarta.security.auth.message.AuthException;
import jakarta.security.auth.message.AuthStatus;
import jakarta.security.auth.message.MessageInfo;
import jakarta.security.auth.message.MessagePolicy;
import jakarta.security.auth.message.module.ServerAuthModule;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.security.Principal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import net.zenvilio.oauth.hela.init.ConfigurationImpl;
import net.zenvilio.oauth.hela.res.HelaPrincipal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

/**
 * Server authentication module handling the authorization code flow against an authentication server.
 */

public class HelaAuthModule implements ServerAuthModule {

    /**
     * Returned by getSupportedMessageTypes: the module handles only servlet request and response
     * pairs, which validateRequest casts to without checking.
     */
    private static final Class[] supportedMessages = {HttpServletRequest.class, HttpServletResponse.class};

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Set by initialize. When it is null or not mandatory, processSsoProtectedRequest lets
     * protected requests through as SUCCESS without authenticating.
     */
    private MessagePolicy requestPolicy;
    private CallbackHandler authCallbackHandler;

    private AuthSettings authSettings;
    // The one module serves every request of the application, so each thread keeps its request's own
    private ThreadLocal<AuthCodeProcessor> authCodeProcessor = new ThreadLocal<>();

    /**
     * The error path is resolved against the servlet context. A failed forward is only logged, and
     * the caller still returns its own status.
     */
    private void forwardToErrorPath(HttpServletRequest request, HttpServletResponse response) {
        RequestDispatcher dispatcher = request.getServletContext().getRequestDispatcher(this.authSettings.getErrorPath());

        try {
            dispatcher.forward(request, response);
        } catch (ServletException | IOException e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * The options carry the code, the nonce and the settings to the login module through
     * ConfigurationImpl. The entry name is this class's name, and clientSubject is the subject the
     * login modules fill. login() throws LoginException when the exchange or the checks fail.
     */
    private void processAuthorizationCodeRequest(String authCode, String nonceCode, Subject clientSubject) throws LoginException {
        Map<String, Object> options = new HashMap<>();

        options.put(AuthSettings.AUTH_CODE_KEY, authCode);
        options.put(AuthSettings.AUTH_NONCE_KEY, nonceCode);
        options.put(AuthSettings.AUTH_SETTINGS_KEY, authSettings);

        logger.debug("LoginContext creation with HelaAuthModule and Callback handler instance of " + this.authCallbackHandler.getClass().getName());

        LoginContext loginContext = new LoginContext(HelaAuthModule.class.getName(), clientSubject, this.authCallbackHandler, new ConfigurationImpl(options));
        loginContext.login();
    }

    /**
     * Called after the server answered "none" with login_required, and repeats the code request
     * with "login". SEND_CONTINUE tells the container the module has already answered and the
     * exchange is still going on.
     */
    private AuthStatus processLoginProtectedRequest(HttpServletRequest request, HttpServletResponse response) {
        AuthStatus resultAuthStatus;

        if (authCodeProcessor.get().sendCodeRequest("login")) {
            resultAuthStatus = AuthStatus.SEND_CONTINUE;
        } else {
            resultAuthStatus = AuthStatus.FAILURE;
        }

        return resultAuthStatus;
    }

    /**
     * Missing parameters arrive as "" because validateRequest maps null to "". The checks run in
     * order: neither code nor error, then unauthorized_client, then login_required, then any other
     * error, and only then the code. So when both a code and an error are present, the error is
     * ignored and the code is processed.
     */
    private AuthStatus processAuthServerCallback(HttpServletRequest request, HttpServletResponse response, Subject clientSubject,
                                                 String errorCode, String authorizationCode) throws AuthException {
        AuthStatus returnedAuthStatus = AuthStatus.FAILURE;

        if (errorCode.isEmpty() && authorizationCode.isEmpty()) {
            logger.error("No error returned nor authorization code, something is wrong!");
            forwardToErrorPath(request, response);
            return AuthStatus.FAILURE;
        }

        if (authorizationCode.isEmpty() && errorCode.equals("unauthorized_client")) {
            String errorDescription = request.getParameter(AuthSettings.AUTH_ERROR_DESCRIPTION_KEY);
            logger.error(MessageFormatter.format("Setting mismatch. The client setting on the authentication server not support {} (Authorization code flow)",
                    this.authSettings.getAccessType()).getMessage());
            if (errorDescription != null && !errorDescription.isEmpty()) {
                logger.error(errorDescription);
            }
            forwardToErrorPath(request, response);
            return AuthStatus.FAILURE;
        }

        if (authorizationCode.isEmpty() && errorCode.equals("login_required")) {
            return processLoginProtectedRequest(request, response);
        }

        if (authorizationCode.isEmpty() && !errorCode.isEmpty()) {
            String errorDescription = request.getParameter(AuthSettings.AUTH_ERROR_DESCRIPTION_KEY);
            logger.error(MessageFormatter.format("Unknown error occured on the authentication server: {}", errorDescription).getMessage());
            forwardToErrorPath(request, response);
            return AuthStatus.FAILURE;
        }

        // The code is exchanged only when the response's state matches the one this processor
        // sent. Only then is the sent nonce fetched for the login module to compare.
        if (authCodeProcessor.get().hasMatchingStateCode(request)) {
            String sentNonceCode = authCodeProcessor.get().getSentNonceCode();
            try {
                processAuthorizationCodeRequest(authorizationCode, sentNonceCode, clientSubject);
                // The target is the URL saved by processSsoProtectedRequest before the first code
                // request. The subject is saved so the next protected request can take it from
                // getAuthenticatedSubject. SEND_SUCCESS is returned because the redirect has
                // already been written.
                String firstURI = authCodeProcessor.get().getRequestURL().toString();
                authCodeProcessor.get().saveAuthenticatedSubject(clientSubject);
                response.sendRedirect(firstURI);

                returnedAuthStatus = AuthStatus.SEND_SUCCESS;

            } catch (IOException e) {
                AuthException authException = new AuthException("Unable to redirect to request protected location");
                authException.initCause(e);
                throw authException;
            } catch (LoginException e) {
                forwardToErrorPath(request, response);
                logger.warn("Login failed: " + e.getMessage());
                returnedAuthStatus = AuthStatus.FAILURE;
            }
        } else {
            logger.warn("SECURITY - Attempt to made replay/CSRF cyber attacks");
            forwardToErrorPath(request, response);
            returnedAuthStatus = AuthStatus.FAILURE;
        }
        return returnedAuthStatus;
    }

    /**
     * Asks the container to register the session so later requests keep the identity. If
     * authSubject has no private credentials, its principals are copied into clientSubject as both
     * principals and public credentials. Otherwise whichever private credential the iterator
     * yields first must be a Principal, and it is added as a private credential unless it is a
     * HelaPrincipal.
     */
    private void registerAuthenticatedSubject(Subject authSubject, Subject clientSubject, MessageInfo messageInfo) {
        logger.debug("Authenticated Subject regsitration..");
        // A missing property reads as "false", and Boolean.valueOf treats anything other than
        // "true" (any case) as false, so the property is then set.
        String strRegister = Objects.toString(messageInfo.getMap().get("jakarta.servlet.http.registerSession"), "false");
        boolean register = Boolean.valueOf(strRegister);
        if (!register) {
            messageInfo.getMap().put("jakarta.servlet.http.registerSession", "true");
        }

        Iterator<Object> iterator = authSubject.getPrivateCredentials().iterator();
        if (!iterator.hasNext()) {
            Iterator<Principal> iterPrincipal = authSubject.getPrincipals().iterator();

            while (iterPrincipal.hasNext()) {
                Principal p = iterPrincipal.next();
                clientSubject.getPrincipals().add(p);
                clientSubject.getPublicCredentials().add(p);

                logger.debug("Principal: " + p.getClass().getName() + " - " + p.getName());
            }

            logger.debug("Authenticated Subject has an unexpected data format, no registration done");
        } else {
            Principal mainPrincipal = (Principal) iterator.next();
            if (mainPrincipal != null) {
                if (!(mainPrincipal instanceof HelaPrincipal)) {
                    logger.debug("Register authenticated user: " + mainPrincipal.getName());

                    clientSubject.getPrivateCredentials().add(mainPrincipal);
                }
            }
        }
    }

    /**
     * Acts only when the policy is mandatory and no subject is saved. The server is checked for
     * readiness before any redirect, and the current URL is stored so the callback can return to
     * it. A not-ready server or a failed send both forward to the error page.
     */
    private AuthStatus processSsoProtectedRequest(HttpServletRequest request, HttpServletResponse response) {
        AuthStatus resultAuthStatus;

        if (this.requestPolicy != null &&
                this.requestPolicy.isMandatory() &&
                this.authCodeProcessor.get().getAuthenticatedSubject() == null) {
            if (HttpRequestSender.isServerReady(this.authSettings.getAuthorizationEndPoint())) {
                logger.debug("Server is READY");
                StringBuffer requestUrl = request.getRequestURL();

                this.authCodeProcessor.get().setRequestURL(requestUrl.toString());
                if (this.authCodeProcessor.get().sendCodeRequest("none")) {
                    resultAuthStatus = AuthStatus.SEND_CONTINUE;
                } else {
                    forwardToErrorPath(request, response);
                    resultAuthStatus = AuthStatus.FAILURE;
                }
            } else {
                forwardToErrorPath(request, response);
                resultAuthStatus = AuthStatus.FAILURE;
            }
        } else {
            resultAuthStatus = AuthStatus.SUCCESS;
        }
        return resultAuthStatus;
    }

    @Override
    public AuthStatus validateRequest(MessageInfo messageInfo, Subject clientSubject, Subject serviceSubject) throws AuthException {
        logger.debug("Incoming request..");

        AuthStatus resultAuthStatus = AuthStatus.FAILURE;
        HttpServletRequest request = (HttpServletRequest) messageInfo.getRequestMessage();
        // getSession(false) avoids creating a session just for logging. The hash is only written
        // to logs and stays 0 when there is no session.
        HttpSession session = request.getSession(false);
        int sessionHash = 0;
        if (session != null) {
            sessionHash = session.getId().hashCode();
        }
        HttpServletResponse response = (HttpServletResponse) messageInfo.getResponseMessage();

        // The callback URL has to be derived from the request before a processor is built, since
        // the processor takes these settings.
        if (!this.authSettings.setCallbackURLFromRequest(request)) {
            forwardToErrorPath(request, response);
            return AuthStatus.FAILURE;
        }

        // Each call replaces the processor left by the previous call on the same thread, so the
        // ThreadLocal carries nothing from one request to the next.
        this.authCodeProcessor.set(new AuthCodeProcessor(this.authSettings, request, response));

        switch (this.authSettings.getRequestType(request.getRequestURI(), messageInfo)) {
            case PROTECTED:
                logger.debug("To protected resource. Authenticate user: " + request.getUserPrincipal() + " - SessionID: " + sessionHash);

                // When the container already knows the user, that principal is added as a private
                // credential and the request succeeds. Otherwise a saved subject is registered, or
                // the SSO flow starts.
                if (request.getUserPrincipal() == null) {
                    Subject authSubject = this.authCodeProcessor.get().getAuthenticatedSubject();
                    if (authSubject != null) {
                        registerAuthenticatedSubject(authSubject, clientSubject, messageInfo);
                        resultAuthStatus = AuthStatus.SUCCESS;
                    } else {
                        resultAuthStatus = processSsoProtectedRequest(request, response);
                    }
                } else {
                    clientSubject.getPrivateCredentials().add(request.getUserPrincipal());
                    resultAuthStatus = AuthStatus.SUCCESS;
                }
                break;

            case AUTHCALLBACK:
                logger.debug("Callback from authentication server. - SessionID: " + sessionHash);
                // Missing parameters become "" so that processAuthServerCallback can test them
                // with isEmpty.
                String errorCode = Objects.toString(request.getParameter(AuthSettings.AUTH_ERROR_KEY), "");
                String authCode = Objects.toString(request.getParameter(AuthSettings.AUTH_CODE_KEY), "");

                resultAuthStatus = processAuthServerCallback(request, response, clientSubject, errorCode, authCode);
                break;

            // Every request type other than PROTECTED and AUTHCALLBACK is treated as public and
            // allowed.
            default:
                logger.debug("To public resource. - SessionID: " + sessionHash);
                resultAuthStatus = AuthStatus.SUCCESS;
        }

        return resultAuthStatus;
    }

    /**
     * The outgoing response is left unchanged.
     */
    @Override
    public AuthStatus secureResponse(MessageInfo messageInfo, Subject serviceSubject) throws AuthException {
        return AuthStatus.SUCCESS;
    }

    /**
     * Empties the principals and both credential sets, undoing what validateRequest and
     * registerAuthenticatedSubject added.
     */
    @Override
    public void cleanSubject(MessageInfo messageInfo, Subject subject) throws AuthException {
        if (subject.getPrincipals() != null) {
            subject.getPrincipals().clear();
        }
        subject.getPublicCredentials().clear();
        subject.getPrivateCredentials().clear();
    }

    /**
     * Stores the callback handler and the request policy. The response policy is not used. The
     * AuthSettings are rebuilt from the container properties, replacing any earlier ones.
     */
    public void initialize(MessagePolicy requestPolicy, MessagePolicy responsePolicy, CallbackHandler
            authCallbackHandler, Map properties) throws AuthException {

        this.authCallbackHandler = authCallbackHandler;
        this.requestPolicy = requestPolicy;
        this.authSettings = new AuthSettings();

        this.authSettings.initialize(properties);
    }

    public Class[] getSupportedMessageTypes() {
        return supportedMessages;
    }
}

package net.zenvilio.oauth.hela;

import jakarta.security.auth.message.MessageInfo;
import jakarta.servlet.http.HttpServletRequest;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Map;

import net.zenvilio.oauth.hela.res.CacheFullException;
import net.zenvilio.oauth.hela.res.SimpleCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

/**
 * This class stores the authentication settings and different variables needed
 * for oauth authentication
 * 
 */
public class AuthSettings {

    /**
     * Parsed in getSecurityLevel: "minimal" and "rugged" are recognised, and any other string maps
     * to ENFORCED.
     */
    public enum SecurityLevel {
        /**
         * Insecure (http) communication is allowed.
         */
        MINIMAL,

        /**
         * Only secure (https) communication is allowed.
         */
        ENFORCED,

        /**
         * All communication with end user and with authorization server should
         * be with https.
         */
        RUGGED
    }

    /**
     * Only "authorization_code_grant" maps to AUTH_CODE_GRANT; any other string maps to
     * BEARER_CODE.
     */
    public enum AccessType {
        AUTH_CODE_GRANT, BEARER_CODE
    }

    private final String isMandatoryKey = "jakarta.security.auth.message.MessagePolicy.isMandatory";
    public static final String AUTH_CODE_KEY = "code";
    public static final String AUTH_NONCE_KEY = "nonce";
    public static final String AUTH_ERROR_KEY = "error";
    public static final String AUTH_ERROR_DESCRIPTION_KEY = "error_description";
    public static final String AUTH_SETTINGS_KEY = "authSettings";

    private final String CALLBACKPATH = "/authcallback";
    private final String DEFAULT_PROTECTED_PATH = "/.*";
    private final String DEFAULT_AUTH_SCOPE = "openid";
    private final String DEFAULT_ERROR_PATH = "/error.jsp";
    private final String DEFAULT_ACCESS_TYPE = "authorization_code_grant";
    private final String DEFAULT_SECURITY_LEVEL = "enforced";

    // authentication_type: The access policy to use to validate the user
    private String accessType = "";

    // security_level: minimal or enforced or rugged
    private String securityLevel = "";

    // protected_path: The part of URL that requires restricted access
    private String protectedPath = "";

    // enduser_endpoints: User interaction endpoints (optional)
    private String authorizationEndPoint = null;
    private String tokenEndPoint = null;

    // optional
    private String certsEndPoint = null;
    private String introspectionEndPoint = null;
    private String userinfoEndPoint = null;

    // error_path: Error page path context to be used in case of exception
    private String errorPath = "";

    // client_id: IDP client id
    private String clientID = null;

    // client_secret: IDP client secret
    private String clientSecret = null;

    // userinfo_scope: The scopes to use
    private String authScope = "";

    // redirect_uri: Server relative call back URI. Automatic configuration
    private String callbackURL = "";

    private String encodedCallbackURL = "";

    private String issuer = "";

    // Whether communication with the authorization server is allowed by its scheme
    private boolean authServerSecurityAllowed;

    // Cache of public key certificates
    private SimpleCache pubKeys = new SimpleCache(1440);
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Remove the separator at the end of URL
     * 
     * @param url
     */
    private String removeTrailingSeparator(String url) {
        if (url == null || url.isEmpty()) {
            return url;
        }
        String rslt = url;
        // Removes at most one trailing slash: "a//" becomes "a/".
        if (url.charAt(url.length() - 1) == '/') {
            rslt = rslt.substring(0, url.length() - 1);
        }

        return rslt;
    }

    /**
     * Verify if the authorization server scheme is allowed by the security level
     * 
     * @param httpScheme
     */
    private void setAuthServerSecurityStatus(String httpScheme) {

        // Returning early leaves authServerSecurityAllowed unchanged, which is false unless set
        // earlier.
        if (httpScheme == null || httpScheme.isEmpty()) {
            logger.error("Unexpected error occured HTTP scheme is empty");
            return;
        }

        // https is always allowed. http is allowed only at MINIMAL. Any other scheme is refused.
        authServerSecurityAllowed = httpScheme.equalsIgnoreCase("https")
                || (httpScheme.equalsIgnoreCase("http") && getSecurityLevel() == SecurityLevel.MINIMAL);
    }

    private void setIssuer(String endpointUrl) {
        if (endpointUrl == null)
            return;
        // URI.create throws IllegalArgumentException on a malformed URL.
        URI endpointURI = URI.create(endpointUrl);
        setAuthServerSecurityStatus(endpointURI.getScheme());
        StringBuilder stringBuilder = new StringBuilder(endpointURI
                .getScheme()).append("://")
                .append(endpointURI.getHost());
        if (endpointURI.getPort() > 0)
            stringBuilder
                    .append(":")
                    .append(endpointURI.getPort());
        issuer = stringBuilder.toString();
        logger.trace(MessageFormatter.format("Found issuer from settings {}",
                issuer).getMessage());
    }

    /**
     * 
     * Assign values in the map to internal variables
     * 
     * @param options
     */
    public void initialize(Map<String, String> options) {

        accessType = options.get("authentication_type") == null ? DEFAULT_ACCESS_TYPE
                : options.get("authentication_type");
        securityLevel = options.get("security_level") == null ? DEFAULT_SECURITY_LEVEL
                : options.get("security_level");

        protectedPath = options.get("protected_path") == null ? DEFAULT_PROTECTED_PATH
                : options.get("protected_path");

        authorizationEndPoint = options.get("authorization_endpoint");
        authorizationEndPoint = removeTrailingSeparator(authorizationEndPoint);
        // This must run after securityLevel is assigned, because setAuthServerSecurityStatus reads
        // getSecurityLevel().
        setIssuer(authorizationEndPoint);
        tokenEndPoint = options.get("token_endpoint");
        tokenEndPoint = removeTrailingSeparator(tokenEndPoint);
        userinfoEndPoint = options.get("userinfo_endpoint");
        userinfoEndPoint = removeTrailingSeparator(userinfoEndPoint);

        certsEndPoint = options.get("certs_endpoint");
        certsEndPoint = removeTrailingSeparator(certsEndPoint);
        introspectionEndPoint = options.get("introspection_endpoint");
        introspectionEndPoint = removeTrailingSeparator(introspectionEndPoint);

        clientID = options.get("client_id") == null ? "" : options
                .get("client_id");
        clientSecret = options.get("client_secret") == null ? ""
                : options
                        .get("client_secret");
        // The secret is masked in trace output. An empty secret stays empty, so the log still
        // shows whether one was set.
        String logClientSecret = clientSecret
                .isEmpty() ? ""
                : "**************";

        errorPath = options.get("error_path") == null ? DEFAULT_ERROR_PATH
                : options.get("error_path");

        authScope = options.get("userinfo_scope") == null ? DEFAULT_AUTH_SCOPE
                : options.get("userinfo_scope");

        // Turn the comma separated scope list into a '+' separated one
        authScope = authScope.replaceAll(" ", "");
        // Worked example: "openid, profile,,email" becomes "openid,profile,email" and then
        // "openid+profile+email".
        authScope = authScope.replaceAll(",+", ",");
        authScope = authScope.replaceAll(",", "+");

        logger.trace("==== SETTINGS parameters values ==============");
        logger.trace(MessageFormatter.format("* {} = {}", "security_level",
                securityLevel)
                .getMessage());
        logger.trace(MessageFormatter.format("* {} = {}", "authentication_type",
                accessType)
                .getMessage());
        logger.trace(MessageFormatter.format("* {} = {}",
                "authorization_endpoint", authorizationEndPoint).getMessage());
        logger.trace(MessageFormatter.format("* {} = {}", "token_endpoint",
                tokenEndPoint).getMessage());
        logger.trace(MessageFormatter.format("* {} = {}", "userinfo_endpoint",
                userinfoEndPoint).getMessage());
        logger.trace(MessageFormatter.format("* {} = {}", "certs_endpoint",
                certsEndPoint).getMessage());
        logger.trace(MessageFormatter.format("* {} = {}",
                "introspection_endpoint", introspectionEndPoint)
                .getMessage());

        logger.trace(MessageFormatter.format("* {} = {}", "client_id", clientID).getMessage());
        logger.trace(MessageFormatter.format("* {} = {}", "client_secret",
                logClientSecret)
                .getMessage());

        logger.trace(MessageFormatter.format("* {} = {}", "protected_path",
                protectedPath)
                .getMessage());
        logger.trace(MessageFormatter.format("* {} = {}", "error_path", errorPath).getMessage());
        logger.trace(MessageFormatter.format("* {} = {}", "userinfo_scope",
                authScope)
                .getMessage());
        logger.trace("==========================================");
    }

    /**
     * Builds the callback URL from the request, once
     * 
     * @param request
     */
    public synchronized boolean setCallbackURLFromRequest(HttpServletRequest request) {

        // Computed once only. Scheme, host and port come from the first request that succeeds
        // here.
        if (!callbackURL.isEmpty()) {
            return true;
        }

        boolean rslt = false;
        String contextPath = request.getContextPath();
        // A root deployment has the empty context path, so its callback URL is /authcallback.
        if (contextPath == null) {
            contextPath = "";
        }

        // Outside MINIMAL a non-https request returns false with callbackURL still empty, so the
        // next request tries again.
        if (!request.getScheme().equalsIgnoreCase("https")) {
            if (getSecurityLevel() != SecurityLevel.MINIMAL) {
                logger.error(MessageFormatter
                        .format("When security level is not set to {}, insecure network connection is not allowed.",
                                SecurityLevel.MINIMAL).getMessage());
                return rslt;
            }
            logger.warn("You are using an insecure network connection. Not recommended in production!");
        }

        URI uri = URI.create(request.getRequestURL().toString());
        // The port is appended only when the request URL carries one explicitly; getPort() is -1
        // otherwise.
        String reqURL = request.getScheme() + "://" + uri.getHost()
                + contextPath;
        if (uri.getPort() > 0) {
            reqURL = request.getScheme() + "://" + uri.getHost()
                    + ":" + uri.getPort()
                    + contextPath;
        }
        String requestURL = removeTrailingSeparator(reqURL);

        // callbackURL is server-relative and is compared with request URIs in getRequestType. The
        // absolute form is used only for redirect_uri.
        callbackURL = contextPath
                + CALLBACKPATH;

        protectedPath = contextPath + protectedPath;

        rslt = true;
        try {
            encodedCallbackURL = URLEncoder.encode(requestURL+CALLBACKPATH, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error(e.getMessage());
        }
        return rslt;
    }

    /**
     * 
     * @return the end point of authorization request
     */
    public String getAuthorizationEndPoint() {
        return authorizationEndPoint;
    }

    /**
     * 
     * @return the end point of token service
     */
    public String getTokenEndPoint() {
        return tokenEndPoint;
    }

    public String getCertsEndPoint() {
        return certsEndPoint;
    }

    public String getIntrospectionEndPoint() {
        return introspectionEndPoint;
    }

    public String getUserinfoEndPoint() {
        return userinfoEndPoint;
    }

    public String getErrorPath() {
        return errorPath;
    }

    public String getOauthID() {
        return clientID;
    }

    public String getOauthSecret() {
        return clientSecret;
    }

    public String getOauthscope() {
        return authScope;
    }

    /**
     * This method is used by validator to define if the request is public,
     * protected/mandatory by the authorization server or authorization callback
     * 
     * @param calledURI
     * @param messageInfo
     */
    public RequestType getRequestType(String calledURI, MessageInfo messageInfo) {
        // Boolean.valueOf gives true only for "true", ignoring case; a missing entry gives false.
        boolean isMandatoryByServer = Boolean.valueOf((String) messageInfo.getMap().get(isMandatoryKey));
        // matches requires the whole URI to match the pattern. The callback check runs first, so
        // a callback URI that matches protectedPath is still classified AUTHCALLBACK.
        if (calledURI.contentEquals(callbackURL)) {
            return RequestType.AUTHCALLBACK;
        } else if (calledURI.matches(protectedPath) || isMandatoryByServer) {
            return RequestType.PROTECTED;
        }
        return RequestType.PUBLIC;

    }

    public String getEncodedCallbackURL(){
        return encodedCallbackURL;
    }

    public String getIssuer() {
        return issuer;
    }

    /**
     * When the cache is full the key is not stored; only a warning is logged.
     */
    public void putPubKey(String key, String pubKeyCert) {
        try {
            pubKeys.put(key, pubKeyCert);
        } catch (CacheFullException e) {
            logger.warn("Unable to put public key into cache " + e.getMessage());
        }
    }

    public String getPubKey(String key) {
        return pubKeys.get(key);
    }

    public AccessType getAccessType() {
        if (accessType.equals("authorization_code_grant")) {
            return AccessType.AUTH_CODE_GRANT;
        }
        return AccessType.BEARER_CODE;

    }

    public SecurityLevel getSecurityLevel() {
        if (securityLevel.equals("minimal")) {
            return SecurityLevel.MINIMAL;
        } else if (securityLevel.equals("rugged")) {
            return SecurityLevel.RUGGED;
        }
        return SecurityLevel.ENFORCED;
    }

    /**
     * This settings variable determine if the communication with authorization
     * server is secure based on security_level setting
     * 
     * @return true if the connection with authorization server is allowed
     */
    public boolean isAuthServerSecurityAllowed() {
        return authServerSecurityAllowed;
    }

}

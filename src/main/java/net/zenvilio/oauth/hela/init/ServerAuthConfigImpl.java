/*
 * Builds the server authentication configuration for a Jakarta Authentication provider. The
 * constructor fills the caller's property map with OAuth settings, then creates one HelaAuthModule
 * and wraps it in a ServerAuthContextImpl, which every getAuthContext call returns. Settings come
 * from hela-auth.conf in the directory named by HELA_CONFIG_PATH when that variable is non-empty,
 * and from environment variables otherwise. Both readers apply the same endpoint derivation,
 * override order and checks. If the checks fail, the constructor throws AuthException and no
 * module is created. The filled map is the same object later passed to the module's initialize.
 */
package net.zenvilio.oauth.hela.init;

import jakarta.security.auth.message.AuthException;
import jakarta.security.auth.message.MessageInfo;
import jakarta.security.auth.message.MessagePolicy;
import jakarta.security.auth.message.config.ServerAuthConfig;
import jakarta.security.auth.message.config.ServerAuthContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;

import net.zenvilio.oauth.hela.HelaAuthModule;
import net.zenvilio.oauth.hela.res.AuthSenderPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import static org.slf4j.helpers.MessageFormatter.format;

public class ServerAuthConfigImpl implements ServerAuthConfig {

    /**
     * Each of these keys is both a property name read from hela-auth.conf and the key under which
     * the setting is stored in the map handed to the module; the other lowercase key constants
     * below work the same way.
     */
    public static final String AUTHENTICATION_TYPE = "authentication_type";
    public static final String AUTHORIZATION_CODE_GRANT = "authorization_code_grant";
    public static final String BEARER_TOKEN = "bearer_token";
    public static final String SECURITY_LEVEL = "security_level";
    /**
     * These are the accepted security_level values. Any level other than minimal also requires
     * certs and introspection endpoints.
     */
    public static final String MINIMAL = "minimal";
    public static final String ENFORCED = "enforced";
    public static final String RUGGED = "rugged";
    public static final String ROOT_ENDPOINT = "root_endpoint";
    /**
     * These path segments are appended to the root endpoint, after a single trailing slash, to
     * derive the five endpoint URLs.
     */
    public static final String AUTHORIZATION_SUFFIX = "auth";
    public static final String TOKEN_SUFFIX = "token";
    public static final String USERINFO_SUFFIX = "userinfo";
    public static final String INTROSPECTION_SUFFIX = "introspect";
    public static final String CERTS_SUFFIX = "certs";
    public static final String AUTHORIZATION_ENDPOINT = "authorization_endpoint";
    public static final String TOKEN_ENDPOINT = "token_endpoint";
    public static final String USERINFO_ENDPOINT = "userinfo_endpoint";
    public static final String INTROSPECTION_ENDPOINT = "introspection_endpoint";
    public static final String CERTS_ENDPOINT = "certs_endpoint";
    public static final String CLIENT_ID = "client_id";
    public static final String CLIENT_SECRET = "client_secret";
    public static final String PROTECTED_PATH = "protected_path";
    public static final String SERVER_CONTEXT = "server_context";
    public static final String ERROR_PATH = "error_path";
    public static final String USERINFO_SCOPE = "userinfo_scope";


    /**
     * This fixed file name is looked up inside the directory given by HELA_CONFIG_PATH.
     */
    private final String CONFIG_FILE_NAME = "hela-auth.conf";
    private final String ENV_CONFIG_PATH = "HELA_CONFIG_PATH";

    /**
     * These are the environment variable names read by initSettingsFromEnv, each stored under the
     * matching lowercase key; APP_CONTEXT feeds the server_context key.
     */
    private final String ENV_AUTHENTICATION_TYPE= "AUTHENTICATION_TYPE";
    private final String ENV_SECURITY_LEVEL= "SECURITY_LEVEL";
    private final String ENV_ROOT_ENDPOINT= "ROOT_ENDPOINT";
    private final String ENV_AUTHORIZATION_ENDPOINT = "AUTHORIZATION_ENDPOINT";
    private final String ENV_TOKEN_ENDPOINT = "TOKEN_ENDPOINT";
    private final String ENV_USERINFO_ENDPOINT = "USERINFO_ENDPOINT";
    private final String ENV_INTROSPECTION_ENDPOINT = "INTROSPECTION_ENDPOINT";
    private final String ENV_CERTS_ENDPOINT = "CERTS_ENDPOINT";
    private final String ENV_CLIENT_ID = "CLIENT_ID";
    private final String ENV_CLIENT_SECRET = "CLIENT_SECRET";
    private final String ENV_PROTECTED_PATH = "PROTECTED_PATH";
    private final String ENV_SERVER_CONTEXT = "APP_CONTEXT";
    private final String ENV_ERROR_PATH = "ERROR_PATH";
    private final String ENV_USERINFO_SCOPE = "USERINFO_SCOPE";


    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * layer and appContext are kept only to be returned by the getters and by getAuthContextID.
     */
    private String layer;
    private String appContext;
    /**
     * This is the map received by the constructor, not a copy. It is cleared and refilled by the
     * readers and then passed to the module's initialize, so the module sees exactly the settings
     * checked here.
     */
    private Map<String, String> properties;
    /**
     * Created once in the constructor; getAuthContext returns this same instance for every
     * request.
     */
    private ServerAuthContext serverAuthContext;

    /**
     * Appends the platform File.separator unless the value already ends with it. For example,
     * "base" becomes "base/" where the separator is '/'. The input must be non-empty, because
     * charAt(length - 1) throws on an empty string; its caller checks this first.
     */
    private String addTrailingPathSeparator(String strPath) {
        String strResult = strPath;
        if (strPath.charAt(strPath.length() - 1) != File.separatorChar) {
            strResult += File.separator;
        }
        return strResult;
    }

    /**
     * Reads java.util.Properties key=value text from the directory plus hela-auth.conf, so a
     * configPath of "conf" opens "conf/hela-auth.conf" where the separator is '/'. It returns true
     * only when the resulting settings pass the authentication-type and security-level checks. Any
     * IOException, including a missing file, yields false.
     */
    private boolean initSettingsFromFile(String configPath) {
        configPath = addTrailingPathSeparator(configPath);
        String configFile = configPath + CONFIG_FILE_NAME;
        boolean initResult = false;

        logger.debug("Configuration file set to " + configFile);

        try (FileInputStream configFileIS = new FileInputStream(configFile)) {
            Properties configProperties = new Properties();

            configProperties.load(configFileIS);

        String configValue = null;
        String[] securityLevels = {MINIMAL, ENFORCED, RUGGED};

        // The map is cleared only after the file has loaded, so a read failure leaves its earlier
        // contents in place. From here on, the caller's map holds only what this method writes.
        properties.clear();

        String value = configProperties.getProperty(SECURITY_LEVEL);
        // Only minimal, enforced and rugged are accepted here. Anything else, including a missing
        // key, is stored as enforced.
        properties.put(SECURITY_LEVEL, ((value != null) && (Arrays.asList(securityLevels).contains(value)) ? configProperties.getProperty(SECURITY_LEVEL) : ENFORCED));

        value = configProperties.getProperty(AUTHENTICATION_TYPE);

        String[] authenticationTypes = {AUTHORIZATION_CODE_GRANT, BEARER_TOKEN};
        // authorization_code_grant and bearer_token are accepted, and any other value falls back
        // to authorization_code_grant.
        properties.put(AUTHENTICATION_TYPE, ((value != null) && (Arrays.asList(authenticationTypes).contains(value)) ? configProperties.getProperty(AUTHENTICATION_TYPE) : AUTHORIZATION_CODE_GRANT ));

        // A non-empty root_endpoint derives all five endpoints at once: "base" or "base/" gives
        // "base/auth", "base/token", "base/userinfo", "base/certs" and "base/introspect". The
        // explicit endpoint keys read next are applied afterwards, so they override the derived
        // values.
        configValue = configProperties.getProperty(ROOT_ENDPOINT);

        if ((configValue != null) && (!configValue.isEmpty())) {
            configValue = configValue.endsWith("/") ? configValue : configValue + "/";
            properties.put(AUTHORIZATION_ENDPOINT, configValue + AUTHORIZATION_SUFFIX);
            properties.put(TOKEN_ENDPOINT, configValue + TOKEN_SUFFIX);
            properties.put(USERINFO_ENDPOINT, configValue + USERINFO_SUFFIX);
            properties.put(CERTS_ENDPOINT, configValue + CERTS_SUFFIX);
            properties.put( INTROSPECTION_ENDPOINT, configValue + INTROSPECTION_SUFFIX );
        }
        configValue = configProperties.getProperty(AUTHORIZATION_ENDPOINT);
        if ((configValue != null) && (!configValue.isEmpty())) {
            properties.put(AUTHORIZATION_ENDPOINT, configValue );
        }
        configValue = configProperties.getProperty(TOKEN_ENDPOINT);
        if ((configValue != null) && (!configValue.isEmpty())) {
            properties.put(TOKEN_ENDPOINT, configValue );
        }
        configValue = configProperties.getProperty(CERTS_ENDPOINT);
        if ((configValue != null) && (!configValue.isEmpty())) {
            properties.put(CERTS_ENDPOINT, configValue );
        }
        configValue = configProperties.getProperty(INTROSPECTION_ENDPOINT);
        if ((configValue != null) && (!configValue.isEmpty())) {
            properties.put(INTROSPECTION_ENDPOINT, configValue );
        }

        // This is the authentication check. bearer_token passes on its own, while
        // authorization_code_grant needs non-empty authorization and token endpoints. Because the
        // type was normalised above, it is always one of these two here.
        initResult = ( properties.get(AUTHENTICATION_TYPE).equals(BEARER_TOKEN) ||
                (properties.get(AUTHENTICATION_TYPE).equals(AUTHORIZATION_CODE_GRANT) &&
                        (properties.get(AUTHORIZATION_ENDPOINT) != null) && (!properties.get(AUTHORIZATION_ENDPOINT).isEmpty() &&
                                (properties.get(TOKEN_ENDPOINT) != null) && (!properties.get(TOKEN_ENDPOINT).isEmpty()))));

        if (initResult) {
            // This is the security check. minimal needs nothing more, while enforced or rugged
            // needs non-empty certs and introspection endpoints. For example, bearer_token with
            // the default enforced level and no root_endpoint fails here.
            initResult = properties.get(SECURITY_LEVEL).equals(MINIMAL) ||
                    ((!properties.get(SECURITY_LEVEL).equals(MINIMAL)) &&
                            (properties.get(CERTS_ENDPOINT) != null) && (!properties.get(CERTS_ENDPOINT).isEmpty() &&
                                    (properties.get(INTROSPECTION_ENDPOINT) != null) && (!properties.get(INTROSPECTION_ENDPOINT).isEmpty())));
                    // Optional settings are copied only after both checks pass, and only when
                    // non-empty, so a failed check leaves them out of the map. An explicit
                    // userinfo_endpoint set here overrides the one derived from root_endpoint.
                    if (initResult) {
                        configValue = configProperties.getProperty(CLIENT_ID);
                        if ((configValue != null) && (!configValue.isEmpty())) {
                            properties.put(CLIENT_ID, configValue);
                        }
                        configValue = configProperties.getProperty(CLIENT_SECRET);
                        if ((configValue != null) && (!configValue.isEmpty())) {
                            properties.put(CLIENT_SECRET, configValue);
                        }
                        configValue = configProperties.getProperty(PROTECTED_PATH);
                        if ((configValue != null) && (!configValue.isEmpty())) {
                            properties.put(PROTECTED_PATH, configValue);
                        }
                        configValue = configProperties.getProperty(SERVER_CONTEXT);
                        if ((configValue != null) && (!configValue.isEmpty())) {
                            properties.put(SERVER_CONTEXT, configValue);
                        }
                        configValue = configProperties.getProperty(ERROR_PATH);
                        if ((configValue != null) && (!configValue.isEmpty())) {
                            properties.put(ERROR_PATH, configValue);
                        }
                        configValue = configProperties.getProperty(USERINFO_SCOPE);
                        if ((configValue != null) && (!configValue.isEmpty())) {
                            properties.put(USERINFO_SCOPE, configValue);
                        }
                        configValue = configProperties.getProperty(USERINFO_ENDPOINT);
                        if ((configValue != null) && (!configValue.isEmpty())) {
                            properties.put(USERINFO_ENDPOINT, configValue);
                        }
                    } else {
                        // Reached when the level is not minimal but the certs or introspection
                        // endpoint is missing or empty.
                        logger.warn(format("Parameters " + CERTS_ENDPOINT + " & " + INTROSPECTION_ENDPOINT + " setting is mandatory when {} is not positionned to {}", SECURITY_LEVEL, MINIMAL).getMessage());
                    }

        } else {
            // Reached only when authorization_code_grant lacks an authorization or token endpoint.
            if (properties.get(AUTHENTICATION_TYPE).equals(AUTHORIZATION_CODE_GRANT)) {
                logger.warn(format("Parameters " + AUTHORIZATION_ENDPOINT + " & " + TOKEN_ENDPOINT + " setting is mandatory when {} is positionned to {}", AUTHENTICATION_TYPE, AUTHORIZATION_CODE_GRANT).getMessage());
            }
        }

        }
        catch (IOException e) {
            // The message names the directory, not the full file path.
            logger.warn(format("Configuration file {} not found or not readable.", configPath).getMessage());
            initResult = false;
        }
        return initResult;
    }

    /**
     * Mirrors initSettingsFromFile with the same endpoint derivation, override order and checks,
     * but reads the ENV_ variable names and has no I/O failure path.
     */
    private boolean initSettingsFromEnv() {

        Map<String, String> env = System.getenv();

        boolean initResult = (env != null);

        String configValue = null;

        properties.clear();

        // Unlike the file reader, security level and authentication type are taken as given when
        // set, not matched against the accepted lists. A level such as "low" is therefore treated
        // as non-minimal and needs certs and introspection endpoints.
        properties.put(SECURITY_LEVEL, (env.get(ENV_SECURITY_LEVEL) != null ? env.get(ENV_SECURITY_LEVEL) : ENFORCED));

        properties.put(AUTHENTICATION_TYPE, (env.get(ENV_AUTHENTICATION_TYPE) != null) ? env.get(ENV_AUTHENTICATION_TYPE) : AUTHORIZATION_CODE_GRANT);

        configValue = env.get(ENV_ROOT_ENDPOINT);

        if ((configValue != null) && (!configValue.isEmpty())) {
            configValue = configValue.endsWith("/") ? configValue : configValue + "/";
            properties.put(AUTHORIZATION_ENDPOINT, configValue + AUTHORIZATION_SUFFIX);
            properties.put(TOKEN_ENDPOINT, configValue + TOKEN_SUFFIX);
            properties.put(USERINFO_ENDPOINT, configValue + USERINFO_SUFFIX);
            properties.put(CERTS_ENDPOINT, configValue + CERTS_SUFFIX);
            properties.put(INTROSPECTION_ENDPOINT, configValue + INTROSPECTION_SUFFIX);
        }
        configValue = env.get(ENV_AUTHORIZATION_ENDPOINT);
        if ((configValue != null) && (!configValue.isEmpty())) {
            properties.put(AUTHORIZATION_ENDPOINT, configValue);
        }
        configValue = env.get(ENV_TOKEN_ENDPOINT);
        if ((configValue != null) && (!configValue.isEmpty())) {
            properties.put(TOKEN_ENDPOINT, configValue );
        }
        configValue = env.get(ENV_CERTS_ENDPOINT);
        if ((configValue != null) && (!configValue.isEmpty())) {
            properties.put(CERTS_ENDPOINT, configValue );
        }
        configValue = env.get(ENV_INTROSPECTION_ENDPOINT);
        if ((configValue != null) && (!configValue.isEmpty())) {
            properties.put(INTROSPECTION_ENDPOINT, configValue );
        }

        // An authentication type other than the two known values makes this false. The else branch
        // below then logs nothing, because it only warns for authorization_code_grant.
        initResult = ( properties.get(AUTHENTICATION_TYPE).equals(BEARER_TOKEN) ||
                (properties.get(AUTHENTICATION_TYPE).equals(AUTHORIZATION_CODE_GRANT) &&
                        (properties.get(AUTHORIZATION_ENDPOINT) != null) && (!properties.get(AUTHORIZATION_ENDPOINT).isEmpty() &&
                                (properties.get(TOKEN_ENDPOINT) != null) && (!properties.get(TOKEN_ENDPOINT).isEmpty()))));

        if (initResult) {
            initResult = properties.get(SECURITY_LEVEL).equals(MINIMAL) ||
                    ((!properties.get(SECURITY_LEVEL).equals(MINIMAL)) &&
                            (properties.get(CERTS_ENDPOINT) != null) && (!properties.get(CERTS_ENDPOINT).isEmpty() &&
                                    (properties.get(INTROSPECTION_ENDPOINT) != null) && (!properties.get(INTROSPECTION_ENDPOINT).isEmpty())));
            // As in the file reader, optional settings are copied only when both checks pass, and
            // USERINFO_ENDPOINT overrides the derived userinfo endpoint.
            if (initResult) {
                configValue = env.get(ENV_CLIENT_ID);
                if ((configValue != null) && (!configValue.isEmpty())) {
                    properties.put(CLIENT_ID, configValue);
                }
                configValue = env.get(ENV_CLIENT_SECRET);
                if ((configValue != null) && (!configValue.isEmpty())) {
                    properties.put(CLIENT_SECRET, configValue);
                }
                configValue = env.get(ENV_PROTECTED_PATH);
                if ((configValue != null) && (!configValue.isEmpty())) {
                    properties.put(PROTECTED_PATH, configValue);
                }
                configValue = env.get(ENV_SERVER_CONTEXT);
                if ((configValue != null) && (!configValue.isEmpty())) {
                    properties.put(SERVER_CONTEXT, configValue);
                }
                configValue = env.get(ENV_ERROR_PATH);
                if ((configValue != null) && (!configValue.isEmpty())) {
                    properties.put(ERROR_PATH, configValue);
                }
                configValue = env.get(ENV_USERINFO_SCOPE);
                if ((configValue != null) && (!configValue.isEmpty())) {
                    properties.put(USERINFO_SCOPE, configValue);
                }
                configValue = env.get(ENV_USERINFO_ENDPOINT);
                if ((configValue != null) && (!configValue.isEmpty())) {
                    properties.put(USERINFO_ENDPOINT, configValue);
                }
            } else {
                logger.warn(format("Parameters " + CERTS_ENDPOINT + " & " + INTROSPECTION_ENDPOINT + " setting is mandatory when {} is not positionned to {}", SECURITY_LEVEL, MINIMAL).getMessage());
            }

        } else {
            if (properties.get(AUTHENTICATION_TYPE).equals(AUTHORIZATION_CODE_GRANT)) {
                logger.warn(format("Parameters " + AUTHORIZATION_ENDPOINT + " & " + TOKEN_ENDPOINT + " setting is mandatory when {} is positionned to {}", AUTHENTICATION_TYPE, AUTHORIZATION_CODE_GRANT).getMessage());
            }
        }

        return initResult;
    }

    /**
     * Chooses the settings source. A non-empty HELA_CONFIG_PATH selects the file, with no fall
     * back to environment variables if the file fails; otherwise environment variables are read.
     * The resulting values are logged at debug level whatever the outcome.
     */
    private boolean initSettings() {

        boolean initResult = false;

        String configPath = System.getenv(ENV_CONFIG_PATH);
        logger.debug("Configuration path from environment variable set to " + configPath);

        if ((configPath != null) && (!configPath.isEmpty())) {
            initResult = initSettingsFromFile(configPath);
        }
        else { // if not or empty : tries to read HELA configuration from environment variables
            initResult = initSettingsFromEnv();
        }

        // The secret itself is not printed: a set secret shows as a fixed mask and an absent or
        // empty one as "Not set".
        String clientSecret = "**************";
        if ((properties.get(CLIENT_SECRET)==null) || (properties.get(CLIENT_SECRET).isEmpty())) clientSecret = "Not set";

        logger.debug("==== HELA parameters values ==============");
        // format fills each {} placeholder in order, and getMessage returns the resulting text.
        logger.debug(format("* {} = {}", SECURITY_LEVEL, properties.get(SECURITY_LEVEL)).getMessage());
        logger.debug(format("* {} = {}", AUTHENTICATION_TYPE, properties.get(AUTHENTICATION_TYPE)).getMessage());
        logger.debug(format("* {} = {}", AUTHORIZATION_ENDPOINT, properties.get(AUTHORIZATION_ENDPOINT)).getMessage());
        logger.debug(format("* {} = {}", TOKEN_ENDPOINT, properties.get(TOKEN_ENDPOINT)).getMessage());
        logger.debug(format("* {} = {}", USERINFO_ENDPOINT, properties.get(USERINFO_ENDPOINT)).getMessage());
        logger.debug(format("* {} = {}", CERTS_ENDPOINT, properties.get(CERTS_ENDPOINT)).getMessage());
        logger.debug(format("* {} = {}", INTROSPECTION_ENDPOINT, properties.get(INTROSPECTION_ENDPOINT)).getMessage());
        logger.debug(format("* {} = {}", CLIENT_ID, properties.get(CLIENT_ID)).getMessage());
        logger.debug(format("* {} = {}", CLIENT_SECRET, clientSecret).getMessage());
        logger.debug(format("* {} = {}", PROTECTED_PATH, properties.get(PROTECTED_PATH)).getMessage());
        logger.debug(format("* {} = {}", ERROR_PATH, properties.get(ERROR_PATH)).getMessage());
        logger.debug(format("* {} = {}", USERINFO_SCOPE, properties.get(USERINFO_SCOPE)).getMessage());
        logger.debug("==========================================");

        return initResult;
    }

    /**
     * Runs initSettings first, so the module is only built from settings that passed the checks;
     * otherwise AuthException is thrown. The request policy holds one target policy with no
     * targets and an AuthSenderPolicy protection policy, and is marked mandatory. A null response
     * policy, the handler and the filled map go to the module's initialize.
     */
    public ServerAuthConfigImpl(String layer, String appContext,
            CallbackHandler handler, Map<String, String> properties)
                    throws AuthException {

        this.layer = layer;
        this.appContext = appContext;
        this.properties = properties;

        if (!initSettings()) {
            throw new AuthException("Hela authentication module not initialized");
        }

        MessagePolicy.TargetPolicy targetPolicies[] = { new MessagePolicy.TargetPolicy(null, new AuthSenderPolicy() ) };
        MessagePolicy requestPolicy = new MessagePolicy(targetPolicies, true);

        HelaAuthModule helaAuthModule = new HelaAuthModule();

        logger.trace("Before SAM initialize, Callback handler is "+handler);

        helaAuthModule.initialize(requestPolicy, null, handler, properties);

        // The module is reached only through this wrapper, which getAuthContext hands out.
        serverAuthContext = new ServerAuthContextImpl(helaAuthModule);
    }

    public String getMessageLayer() {
        return layer;
    }

    public String getAppContext() {
        return appContext;
    }

    /**
     * Ignores the message, so every request maps to the application context given at construction.
     */
    public String getAuthContextID(MessageInfo messageInfo) {
        return appContext;
    }

    /**
     * Settings are read only in the constructor; this call leaves both them and the auth context
     * unchanged.
     */
    @Override
    public void refresh() {
    }

    public boolean isProtected() {
        return false;
    }

    /**
     * Ignores all three arguments and returns the single context built in the constructor, so
     * every caller shares one HelaAuthModule instance.
     */
    public ServerAuthContext getAuthContext(String authContextID,
            Subject serviceSubject,
            Map properties)
                    throws AuthException {

        return serverAuthContext;
    }
}

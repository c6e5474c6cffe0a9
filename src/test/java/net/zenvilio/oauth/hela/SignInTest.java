/*
 * Runs the module end to end. An authentication server is started as a separate Java process from
 * stubs/AuthServer.java, and embedded Tomcat gets five contexts with the same servlets but
 * different settings files. Each context registers AuthConfigProviderImpl with the JASPIC factory.
 * The provider builds its config once, so each context keeps the settings written just before its
 * first request. Tests drive an HttpClient with cookies through the redirect to the server's
 * sign-in form, the posted form, the callback and the return to the page. One test calls
 * validateRequest directly, with proxy objects as request, response and session.
 */
package net.zenvilio.oauth.hela;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.security.auth.message.AuthStatus;
import jakarta.security.auth.message.config.AuthConfigFactory;
import jakarta.security.auth.message.config.ServerAuthContext;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.Subject;

import net.zenvilio.oauth.hela.init.AuthConfigProviderImpl;
import net.zenvilio.oauth.hela.init.ServerAuthConfigImpl;

import org.apache.catalina.Context;
import org.apache.catalina.authenticator.jaspic.MessageInfoImpl;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the module, run in embedded Tomcat against the stand-in authentication server.
 */
class SignInTest {
    /**
     * Shared with the server process: it is passed on its command line and written into every
     * settings file.
     */
    private static final String SECRET = "test-secret";
    private static Process authServer;
    private static Tomcat tomcat;
    private static String authRoot;

    /**
     * Prints the page name, the remote user and whether that user has the role user. A body such
     * as "public null false" shows which servlet answered and that no one is signed in.
     */
    static class PageServlet extends HttpServlet {
        private final String page;

        PageServlet(String page) {
            this.page = page;
        }

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            response.getWriter().print(page + " " + request.getRemoteUser() + " " + request.isUserInRole("user"));
        }
    }

    /**
     * Asks the operating system for a free port and releases it at once. It is used for the server
     * process and for a port with nothing listening.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void writeConfig(String settings) throws IOException {
        // HELA_CONFIG_PATH must be set in the environment. Each call overwrites the same file, so
        // a context has to make its first request before the next write.
        Path folder = Path.of(System.getenv("HELA_CONFIG_PATH"));
        Files.createDirectories(folder);
        Files.writeString(folder.resolve("hela-auth.conf"), settings);
    }

    /** A context with the module, whose settings are read on its first request. */
    static void addApplication(String path, String settings) throws Exception {
        Context context = tomcat.addContext(path, null);
        Tomcat.addServlet(context, "public", new PageServlet("public")).addMapping("/");
        Tomcat.addServlet(context, "secure", new PageServlet("secure")).addMapping("/secure/*");
        Tomcat.addServlet(context, "error", new PageServlet("refused")).addMapping("/error.jsp");
        // Registers the provider for this context only, keyed by host and context path.
        AuthConfigFactory.getFactory().registerConfigProvider(AuthConfigProviderImpl.class.getName(), new HashMap<>(),
                "HttpServlet", "Tomcat/localhost " + path, "test");
        // The request right after the write makes the provider build and keep its config from this
        // file, before the next context overwrites it.
        writeConfig(settings);
        get(browser(HttpClient.Redirect.NEVER), path + "/");
    }

    @BeforeAll
    static void start() throws Exception {
        // The address is fixed before the process starts, because the port is passed to the
        // process and the address goes into every root_endpoint.
        int authPort = freePort();
        authRoot = "http://localhost:" + authPort + "/";
        // The process gets its port, a client ID and the secret. /stranger uses a different client
        // ID and is refused.
        authServer = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/AuthServer.java", String.valueOf(authPort), "intranet", SECRET)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The stand-in prints one line once it serves
        new BufferedReader(new InputStreamReader(authServer.getInputStream())).readLine();

        tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createDirectories(Path.of("target", "tomcat-test")).toString());
        // Port 0 lets the operating system choose, and get reads the bound port back from the
        // connector.
        tomcat.setPort(0);
        // getConnector creates the default HTTP connector, without which Tomcat would start with
        // no port to serve on.
        tomcat.getConnector();
        tomcat.start();

        String common = "protected_path=/secure/.*\nclient_secret=" + SECRET + "\n";
        // /app is the normal case. /stranger changes only the client ID, /strict raises the level
        // to enforced while keeping a plain http server address, and /down points at a port where
        // nothing listens.
        addApplication("/app", common + "security_level=minimal\nclient_id=intranet\nroot_endpoint=" + authRoot);
        addApplication("/stranger", common + "security_level=minimal\nclient_id=stranger\nroot_endpoint=" + authRoot);
        addApplication("/strict", common + "security_level=enforced\nclient_id=intranet\nroot_endpoint=" + authRoot);
        addApplication("/down", common + "security_level=minimal\nclient_id=intranet\nroot_endpoint=http://localhost:"
                + freePort() + "/");
        // At the root, with the default protected path
        addApplication("", "security_level=minimal\nclient_id=intranet\nclient_secret=" + SECRET + "\nroot_endpoint=" + authRoot);
    }

    @AfterAll
    static void stop() throws Exception {
        // Stops Tomcat first, then ends the server process and waits for it, so no process is left
        // running after the class.
        if (tomcat != null) {
            tomcat.stop();
            tomcat.destroy();
        }
        if (authServer != null) {
            authServer.destroy();
            authServer.waitFor();
        }
    }

    /**
     * Each client gets its own cookie store, so tests share no session unless a CookieManager is
     * passed in.
     */
    static HttpClient browser(HttpClient.Redirect redirect) {
        return browser(redirect, new CookieManager());
    }

    static HttpClient browser(HttpClient.Redirect redirect, CookieManager cookies) {
        return HttpClient.newBuilder().followRedirects(redirect).cookieHandler(cookies).build();
    }

    static HttpResponse<String> get(HttpClient browser, String path) throws Exception {
        // Paths are resolved against Tomcat's bound port, and full URLs such as the server's are
        // used as given.
        String url = path.startsWith("http") ? path : "http://localhost:" + tomcat.getConnector().getLocalPort() + path;
        return browser.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Posts the stand-in's sign-in form with its hidden fields, as a browser would. */
    static HttpResponse<String> signIn(HttpClient browser, HttpResponse<String> form, String user, String roles) throws Exception {
        // Fields are URL-encoded and joined with '&', as a browser submits a form of this content
        // type.
        StringJoiner body = new StringJoiner("&");
        body.add("username=" + URLEncoder.encode(user, StandardCharsets.UTF_8));
        body.add("roles=" + URLEncoder.encode(roles, StandardCharsets.UTF_8));
        // Relies on the sign-in page writing the attributes in the order type, name, value. Every
        // hidden field found is copied into the post unchanged.
        Matcher hidden = Pattern.compile("type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(form.body());
        while (hidden.find()) {
            body.add(hidden.group(1) + "=" + URLEncoder.encode(hidden.group(2), StandardCharsets.UTF_8));
        }
        // Posted to the server's /auth. With Redirect.NORMAL the client follows the answer's
        // redirects through the callback and back to the page.
        HttpRequest post = HttpRequest.newBuilder(URI.create(authRoot + "auth"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        return browser.send(post, HttpResponse.BodyHandlers.ofString());
    }

    static String stateOf(HttpResponse<String> form) {
        // Read raw from the query of the URI the client ended on, which after the redirects is the
        // sign-in form's address.
        Matcher state = Pattern.compile("state=([^&]*)").matcher(form.uri().getRawQuery());
        assertTrue(state.find(), form.uri().toString());
        return state.group(1);
    }

    @Test
    void signInReturnsToThePageAndTheSessionKeepsTheUser() throws Exception {
        CookieManager cookies = new CookieManager();
        HttpClient browser = browser(HttpClient.Redirect.NORMAL, cookies);

        // With redirects followed, the request for the protected page ends on the server's sign-in
        // form.
        HttpResponse<String> form = get(browser, "/app/secure/");
        assertTrue(form.uri().toString().startsWith(authRoot + "auth?") && form.uri().getQuery().contains("prompt=login"),
                form.uri().toString());

        // Roles are comma-separated, and because user is among them isUserInRole answers true.
        HttpResponse<String> page = signIn(browser, form, "alice", "user,auditor");
        assertEquals("/app/secure/", page.uri().getPath());
        assertEquals("secure alice true", page.body());

        // A new client that follows no redirects but shares the cookies gets status 200 at once,
        // which shows that the session keeps the signed-in user.
        HttpResponse<String> again = get(browser(HttpClient.Redirect.NEVER, cookies), "/app/secure/");
        assertEquals(200, again.statusCode());
        assertEquals("secure alice true", again.body());
    }

    @Test
    void rootApplicationProtectsEveryPageByDefault() throws Exception {
        // The root context has no protected_path. A request for /page, served by the public
        // servlet, still leads to sign-in, because the default pattern covers it.
        HttpClient browser = browser(HttpClient.Redirect.NORMAL);
        HttpResponse<String> page = signIn(browser, get(browser, "/page"), "carol", "user");
        assertEquals("/page", page.uri().getPath());
        assertEquals("public carol true", page.body());
    }

    /**
     * Builds a dynamic proxy that answers every interface call with answer(method name,
     * arguments).
     */
    static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(SignInTest.class.getClassLoader(), new Class<?>[] {type},
                (object, method, args) -> answer.apply(method.getName(), args)));
    }

    /** The container is told that the exchange goes on while the browser visits the authorization endpoint. */
    @Test
    void redirectToTheAuthorizationEndpointContinues() throws Exception {
        writeConfig("security_level=minimal\nroot_endpoint=" + authRoot);
        // Built directly rather than through the factory, and with a null callback handler.
        ServerAuthContext module = new ServerAuthConfigImpl("HttpServlet", "Tomcat/localhost /app", null, new HashMap<>())
                .getAuthContext(null, null, null);
        Map<Object, Object> attributes = new HashMap<>();
        // Attributes live in a map, so whatever the module stores can be read back. Any other
        // session call returns the string "session".
        HttpSession session = proxy(HttpSession.class, (method, args) -> switch (method) {
            case "getAttribute" -> attributes.get(args[0]);
            case "setAttribute" -> attributes.put(args[0], args[1]);
            default -> "session";
        });
        HttpServletRequest request = proxy(HttpServletRequest.class, (method, args) -> switch (method) {
            case "getSession" -> session;
            case "getContextPath" -> "/app";
            case "getScheme" -> "http";
            case "getRequestURI" -> "/app/secure/";
            case "getRequestURL" -> new StringBuffer("http://localhost/app/secure/");
            default -> null;
        });
        StringBuilder location = new StringBuilder();
        // Every response call appends its first argument, so the redirect target ends up in
        // location.
        HttpServletResponse response = proxy(HttpServletResponse.class, (method, args) -> location.append(args[0]));

        // The settings written above have no protected_path, so the default pattern makes
        // /app/secure/ protected even though the message is not mandatory.
        assertEquals(AuthStatus.SEND_CONTINUE, module.validateRequest(new MessageInfoImpl(request, response, false), new Subject(), null));
        assertTrue(location.toString().startsWith(authRoot + "auth?"), location.toString());
    }

    @Test
    void publicPagePassesWithNoUser() throws Exception {
        // With no redirect and status 200: index.html lies outside /secure/, so the public servlet
        // answers with no user.
        HttpResponse<String> page = get(browser(HttpClient.Redirect.NEVER), "/app/index.html");
        assertEquals(200, page.statusCode());
        assertEquals("public null false", page.body());
    }

    @Test
    void callbackWithChangedStateIsRefused() throws Exception {
        HttpClient browser = browser(HttpClient.Redirect.NORMAL);
        get(browser, "/app/secure/");
        // A real sign-in has been started above, and a callback whose state doesn't match it ends
        // on error.jsp with no user.
        assertEquals("refused null false", get(browser, "/app/authcallback?code=any&state=changed").body());
    }

    @Test
    void madeUpCodeIsRefusedByTheTokenEndpoint() throws Exception {
        HttpClient browser = browser(HttpClient.Redirect.NORMAL);
        // The state comes from the real redirect, so only the code is wrong, and the token
        // endpoint's refusal ends on the error page.
        String state = stateOf(get(browser, "/app/secure/"));
        assertEquals("refused null false", get(browser, "/app/authcallback?code=made-up&state=" + state).body());
    }

    @Test
    void unknownClientIsRefused() throws Exception {
        // The server sends back error=unauthorized_client for the unknown client ID, and the
        // module answers that with the error page.
        HttpResponse<String> page = get(browser(HttpClient.Redirect.NORMAL), "/stranger/secure/");
        assertTrue(page.uri().getQuery().contains("error=unauthorized_client"), page.uri().toString());
        assertEquals("refused null false", page.body());
    }

    /** Ends on the error page at once, with no redirect to the authentication server. */
    static void assertRefusedAtOnce(String path) throws Exception {
        // Redirects are not followed, so a 200 carrying the error page's body shows that no
        // redirect to the server took place.
        HttpResponse<String> page = get(browser(HttpClient.Redirect.NEVER), path);
        assertEquals(200, page.statusCode());
        assertEquals("refused null false", page.body());
    }

    @Test
    void unreachableAuthorizationEndpointIsRefused() throws Exception {
        // Nothing listens at /down's server address, so the module refuses before any redirect.
        assertRefusedAtOnce("/down/secure/");
    }

    @Test
    void plainHttpIsRefusedOutsideMinimal() throws Exception {
        // /strict runs at the enforced level with a plain http server address, which only the
        // minimal level allows.
        assertRefusedAtOnce("/strict/secure/");
    }
}

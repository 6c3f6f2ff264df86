/*
 * Stand-in for the account (sign-in) service and its push channel: a plain stand-in that lets the app run.
 */
package com.elrador.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the account (sign-in) service the app signs in to, which tells it where the
 * user's home media servers are and runs the push channel. A plain stand-in that lets the code
 * run: accounts and sessions live in memory while it runs.
 * <p>
 * HTTP on 127.0.0.1: GET /api/get_token, POST /user/auth, POST /user/api_signup (and
 * /user/api_client_create), GET /api/verify_token, GET /api/get_local_server_info (the home
 * server stand-ins added to it, at their loopback address), GET /api/get_server_info (the push
 * channel), GET /api/get_update_info (from the client version it was started with; its
 * update_url, /client/VERSION, names that release). Request
 * signatures (api_sig) are not checked. Refusals carry {"errors": ["message"]}.
 * <p>
 * Push channel: TCP on 127.0.0.1, JSON messages ending in a NUL character. A client first sends
 * {"command":"subscribe","client_id":token,"secret_key":key} with the key get_server_info gave
 * it, then {"command":"heartbeat"} now and then; nothing is answered. When a home server's
 * folder changes the subscribers get {"body":{"command":"metadata_updates","server_id",
 * "categories"}} and {"body":{"command":"invalidate_paths","server_id","remote_paths"}}.
 */
public class AccountServiceStub implements HomeServerStub.ChangeListener {

    /** The home server software version reported for the stand-ins. */
    public static final String HOME_SERVER_APP_VERSION = "1.50";

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class Account {
        final String name;
        final String email;
        final String password;

        Account(String name, String email, String password) {
            this.name = name;
            this.email = email;
            this.password = password;
        }
    }

    /** A token from get_token; it belongs to an account once auth or signup succeeds with it. */
    private static final class Session {
        volatile Account account;
        volatile String userSecret;
        final String pushSecret = randomHex(16);
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final List<HomeServerStub> homeServers = new CopyOnWriteArrayList<HomeServerStub>();
    private final List<Subscriber> subscribers = new CopyOnWriteArrayList<Subscriber>();

    private final HttpServer http;
    private final ServerSocket pushSocket;
    private final Thread pushAcceptor;
    private final String latestClientVersion;
    private final String minimumClientVersion;
    private volatile boolean running;

    /**
     * @param port HTTP port (0: a free one)
     * @param pushPort push channel port (0: a free one)
     * @param latestClientVersion the newest app version get_update_info offers
     * @param minimumClientVersion older app versions are told the update is required (null: none)
     */
    public AccountServiceStub(int port, int pushPort, String latestClientVersion, String minimumClientVersion)
            throws IOException {
        this.latestClientVersion = latestClientVersion;
        this.minimumClientVersion = minimumClientVersion;
        this.http = Web.loopbackServer(port, "account-service");
        this.http.createContext("/", Web.handler(this::handle));
        this.pushSocket = new ServerSocket(pushPort, 50, InetAddress.getLoopbackAddress());
        this.pushAcceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptSubscribers();
            }
        }, "push-channel");
        this.pushAcceptor.setDaemon(true);
    }

    public void start() {
        running = true;
        http.start();
        pushAcceptor.start();
    }

    public void stop() {
        running = false;
        Web.stop(http);
        try {
            pushSocket.close();
        } catch (IOException e) {
            // closing anyway
        }
        for (Subscriber s : subscribers) {
            s.close();
        }
        for (HomeServerStub server : homeServers) {
            server.removeChangeListener(this);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public int getPushPort() {
        return pushSocket.getLocalPort();
    }

    /** What the app takes as the account service's domain (its "brand.domain"). */
    public String getDomain() {
        return "127.0.0.1:" + getPort();
    }

    /** Lists a home server for every account and turns its folder changes into push messages. */
    public void addHomeServer(HomeServerStub server) {
        homeServers.add(server);
        server.addChangeListener(this);
    }

    /**
     * Registers an account, as a sign-up would.
     *
     * @return false when the e-mail is taken
     */
    public boolean addAccount(String name, String email, String password) {
        return accounts.putIfAbsent(email.toLowerCase(Locale.ENGLISH), new Account(name, email, password)) == null;
    }

    public int getSubscriberCount() {
        return subscribers.size();
    }

    // ---------------------------------------------------------------------------------------
    // HTTP
    // ---------------------------------------------------------------------------------------

    private void handle(HttpExchange exchange, Map<String, String> params) throws IOException {
        String path = exchange.getRequestURI().getPath();
        switch (path) {
            case "/api/get_token":
                getToken(exchange);
                break;
            case "/user/auth":
                auth(params, exchange);
                break;
            case "/user/api_signup":
                signup(exchange, params, params.get("blur_name"), params.get("blur_email"),
                        params.get("blur_email"), params.get("blur_password"),
                        params.get("blur_password_confirmation"));
                break;
            case "/user/api_client_create":
                signup(exchange, params, params.get("name"), params.get("new_email"),
                        params.get("new_email_confirmation"), params.get("password_create"),
                        params.get("password_confirmation"));
                break;
            case "/api/verify_token":
                verifyToken(params, exchange);
                break;
            case "/api/get_local_server_info":
                localServerInfo(params, exchange);
                break;
            case "/api/get_server_info":
                serverInfo(params, exchange);
                break;
            case "/api/get_update_info":
                updateInfo(params, exchange);
                break;
            default:
                if (path.startsWith("/client/")) {
                    clientRelease(path, exchange);
                } else {
                    Web.sendError(exchange, 404, "Unknown request: " + path);
                }
        }
    }

    private void getToken(HttpExchange exchange) throws IOException {
        String token = randomHex(20);
        sessions.put(token, new Session());
        Web.sendJson(exchange, 200, Web.map("token", token));
    }

    /** POST: token, username (e-mail or name), password. */
    private void auth(Map<String, String> params, HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            Web.sendError(exchange, 405, "POST only");
            return;
        }
        Session session = sessions.get(String.valueOf(params.get("token")));
        if (session == null) {
            Web.sendError(exchange, 403, "Your session has expired. Please try again.");
            return;
        }
        String username = params.get("username");
        String password = params.get("password");
        Account account = username == null ? null : findAccount(username);
        if (account == null || password == null || !account.password.equals(password)) {
            Web.sendError(exchange, 403, "Invalid e-mail or password.");
            return;
        }
        Web.sendJson(exchange, 200, Web.map("user_auth_token_secret", bind(session, account)));
    }

    private Account findAccount(String username) {
        Account account = accounts.get(username.trim().toLowerCase(Locale.ENGLISH));
        if (account == null) {
            for (Account a : accounts.values()) {
                if (a.name != null && a.name.equals(username)) {
                    return a;
                }
            }
        }
        return account;
    }

    private static String bind(Session session, Account account) {
        session.account = account;
        session.userSecret = randomHex(20);
        return session.userSecret;
    }

    /** POST: the new account's name, e-mail (twice for api_client_create), password twice. */
    private void signup(HttpExchange exchange, Map<String, String> params, String name, String email,
            String emailConfirmation, String password, String passwordConfirmation) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            Web.sendError(exchange, 405, "POST only");
            return;
        }
        Session session = sessions.get(String.valueOf(params.get("token")));
        List<String> errors = new ArrayList<String>();
        if (session == null) {
            errors.add("Your session has expired. Please try again.");
        }
        if (name == null || name.trim().isEmpty()) {
            errors.add("Name can't be blank.");
        }
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.add("E-mail is invalid.");
        } else if (emailConfirmation == null || !email.trim().equalsIgnoreCase(emailConfirmation.trim())) {
            errors.add("E-mail doesn't match confirmation.");
        }
        if (password == null || password.length() < 6) {
            errors.add("Password is too short (minimum is 6 characters).");
        } else if (!password.equals(passwordConfirmation)) {
            errors.add("Password doesn't match confirmation.");
        }
        if (errors.isEmpty()) {
            Account account = new Account(name.trim(), email.trim(), password);
            if (accounts.putIfAbsent(account.email.toLowerCase(Locale.ENGLISH), account) != null) {
                errors.add("E-mail has already been taken.");
            } else {
                Web.sendJson(exchange, 200, Web.map("user_auth_token_secret", bind(session, account)));
                return;
            }
        }
        Web.sendJson(exchange, 422, Web.map("errors", errors));
    }

    /** The session of a token that belongs to an account, or null. */
    private Session signedIn(Map<String, String> params) {
        Session session = sessions.get(String.valueOf(params.get("token")));
        return session != null && session.account != null ? session : null;
    }

    private void verifyToken(Map<String, String> params, HttpExchange exchange) throws IOException {
        Session session = signedIn(params);
        if (session == null) {
            Web.sendJson(exchange, 200, Web.map("tokenVerified", false));
            return;
        }
        Web.sendJson(exchange, 200, Web.map("tokenVerified", true, "email", session.account.email,
                "username", session.account.name));
    }

    private void localServerInfo(Map<String, String> params, HttpExchange exchange) throws IOException {
        if (signedIn(params) == null) {
            Web.sendError(exchange, 403, "Not signed in.");
            return;
        }
        List<Map<String, Object>> infos = new ArrayList<Map<String, Object>>();
        for (HomeServerStub server : homeServers) {
            List<String> lanHosts = Collections.singletonList(server.getHost());
            Map<String, Object> info = Web.map(
                    "server_id", server.getServerId(),
                    "drive_name", server.getName(),
                    "platform", server.getPlatform(),
                    "app_version", HOME_SERVER_APP_VERSION,
                    "os_version", System.getProperty("os.version", "0"),
                    "api_version", "1.0",
                    "deleted", false,
                    "is_online", server.isRunning(),
                    "lan_info", Web.map("hosts", lanHosts, "port", server.getPort(), "ssl_port", 0),
                    "wan_info", Web.map("hosts", Collections.emptyList(), "port", 0, "ssl_port", 0),
                    "relay_info", Web.map("hosts", Collections.emptyList(), "port", 0, "ssl_port", 0),
                    "file_info", server.rootInfo());
            infos.add(info);
        }
        Web.sendJson(exchange, 200, Web.map("local_server_infos", infos));
    }

    private void serverInfo(Map<String, String> params, HttpExchange exchange) throws IOException {
        Session session = signedIn(params);
        if (session == null) {
            Web.sendError(exchange, 403, "Not signed in.");
            return;
        }
        Web.sendJson(exchange, 200, Web.map(
                "api_host", getDomain(),
                "host", pushSocket.getInetAddress().getHostAddress(),
                "port", getPushPort(),
                "secret_key", session.pushSecret));
    }

    /** platform, version (the app's), device_model, has_market. */
    private void updateInfo(Map<String, String> params, HttpExchange exchange) throws IOException {
        String version = params.get("version");
        boolean available = version != null && compareVersions(version, latestClientVersion) < 0;
        boolean required = version != null && minimumClientVersion != null
                && compareVersions(version, minimumClientVersion) < 0;
        Web.sendJson(exchange, 200, Web.map(
                "platform", params.get("platform"),
                "latest_version", latestClientVersion,
                "minimum_version", minimumClientVersion,
                "update_available", available,
                "required", required,
                "update_url", "http://" + getDomain() + "/client/" + latestClientVersion));
    }

    /** Where update_url points: names the release (there is no package to hand out). */
    private void clientRelease(String path, HttpExchange exchange) throws IOException {
        String version = path.substring("/client/".length());
        if (!version.equals(latestClientVersion)) {
            Web.sendError(exchange, 404, "No such release: " + version);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        Web.send(exchange, 200, ("App release " + version + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Dotted numbers compared part by part: "1.2" &lt; "1.10"; a missing part counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("[^0-9]+");
        String[] y = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        StringBuilder hex = new StringBuilder();
        for (byte b : random) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    // ---------------------------------------------------------------------------------------
    // push channel
    // ---------------------------------------------------------------------------------------

    @Override
    public void folderChanged(HomeServerStub server, List<String> categories, List<String> remotePaths) {
        if (!categories.isEmpty()) {
            push(Web.map("command", "metadata_updates", "server_id", server.getServerId(),
                    "categories", categories));
        }
        if (!remotePaths.isEmpty()) {
            push(Web.map("command", "invalidate_paths", "server_id", server.getServerId(),
                    "remote_paths", remotePaths));
        }
    }

    /**
     * Sends {"body": body} to every subscriber, e.g. a body {"command":"local_server_refresh"}
     * or {"command":"signin_status_changed"}.
     */
    public void push(Map<String, Object> body) {
        String message = Json.write(Web.map("body", body));
        for (Subscriber s : subscribers) {
            s.send(message);
        }
    }

    private void acceptSubscribers() {
        while (running) {
            try {
                final Socket socket = pushSocket.accept();
                Thread reader = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, "push-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    private void serve(Socket socket) {
        Subscriber subscriber = null;
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String text;
            while ((text = readMessage(in)) != null) {
                Map<String, Object> message = Json.readObject(text);
                String command = message == null ? null : String.valueOf(message.get("command"));
                if (subscriber == null) {
                    // The first message must subscribe with a signed-in token and its push key.
                    Session session = "subscribe".equals(command) ? sessions.get(String.valueOf(message.get("client_id"))) : null;
                    if (session == null || session.account == null
                            || !session.pushSecret.equals(message.get("secret_key"))) {
                        return;
                    }
                    subscriber = new Subscriber(socket);
                    subscribers.add(subscriber);
                } else if (!"heartbeat".equals(command) && !"subscribe".equals(command)) {
                    return;
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            if (subscriber != null) {
                subscribers.remove(subscriber);
            }
            try {
                socket.close();
            } catch (IOException e) {
                // closed anyway
            }
        }
    }

    /** One message up to its NUL, or null at the end of the stream. */
    private static String readMessage(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == 0) {
                return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
            bytes.write(b);
            if (bytes.size() > 1 << 20) {
                throw new IOException("message too long");
            }
        }
        return null;
    }

    private final class Subscriber {
        private final Socket socket;

        Subscriber(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(String message) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(message.getBytes(StandardCharsets.UTF_8));
                out.write(0);
                out.flush();
            } catch (SocketException e) {
                close();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            subscribers.remove(this);
            try {
                socket.close();
            } catch (IOException e) {
                // closed anyway
            }
        }
    }
}

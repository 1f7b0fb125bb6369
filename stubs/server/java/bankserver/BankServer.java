/*
 * Stand-in for the bank's server, which can't be had here: a small HTTP server on this machine
 * (127.0.0.1, the port of the app's url_server) written from the app's calls. It keeps its state
 * in memory, seeded from bank-data.json, and does the real work of each endpoint the app calls.
 * Header values travel as the app writes them: RSA PKCS#1 v1.5, Base64 without line breaks, with
 * the key pair made here at start (the app gets it through ShadowPublicKeyReader).
 */
package bankserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

public final class BankServer {
    /** The port and path of the app's url_server string. */
    public static final int PORT = 18080;
    public static final String BASE = "/digibank/";

    private static final String ACTIVE = "bankserver.active";
    private static BankServer instance;
    private volatile boolean running;

    public final KeyPair keys;
    public final SmsGateway sms = new SmsGateway();
    /** The bank's state: the data file's tree, changed by the calls. */
    public JSONObject data;
    /** Files the server made (statements, RIB), by name. */
    public final Map<String, byte[]> documents = new HashMap<>();
    /** Open sessions: IDSession to CodeAbonne. */
    public final Map<String, String> sessions = new HashMap<>();

    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();

    /**
     * Starts the server and returns it; once for each Robolectric sandbox that asks. The port is
     * the process's, so a server that another sandbox (another copy of this class) started is
     * stopped first through the Runnable it left in the system properties.
     */
    public static synchronized BankServer start() {
        if (instance == null || !instance.running) {
            Object other = System.getProperties().get(ACTIVE);
            if (other instanceof Runnable) ((Runnable) other).run();
            try {
                instance = new BankServer();
            } catch (Exception e) {
                throw new IllegalStateException("bank server did not start", e);
            }
        }
        return instance;
    }

    private BankServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(3072);
        keys = generator.generateKeyPair();
        reset();
        ClientApi.register(this);
        ProfileApi.register(this);
        CommonApi.register(this);
        SignupApi.register(this);
        TransferApi.register(this);
        AccountApi.register(this);
        ChequeApi.register(this);
        CardApi.register(this);
        PlacementApi.register(this);
        BeneficiaryApi.register(this);
        PublicApi.register(this);
        AccountRequestApi.register(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.createContext(BASE, this::serve);
        http.start();
        running = true;
        System.getProperties().put(ACTIVE, (Runnable) () -> {
            http.stop(0);
            running = false;
        });
    }

    /** Back to the data file's state: no sessions, no SMS sent. */
    public synchronized void reset() {
        try (InputStream in = BankServer.class.getResourceAsStream("/bank-data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONArray all = data.getJSONArray("abonnes");
            for (int i = 0; i < all.length(); i++) {
                JSONObject abonne = all.getJSONObject(i);
                abonne.put("passwordHash", sha256((String) abonne.remove("password")));
            }
        } catch (Exception e) {
            throw new IllegalStateException("bank-data.json", e);
        }
        sessions.clear();
        documents.clear();
        sms.clear();
    }

    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final boolean open;
        final Handler handler;

        Route(String method, String pattern, boolean open, Handler handler) {
            this.method = method;
            this.parts = pattern.split("/");
            this.open = open;
            this.handler = handler;
        }

        /** The path's variables where it fits the pattern ({name} takes one segment, {*} the rest), else null. */
        List<String> match(String[] path) {
            List<String> vars = new ArrayList<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].equals("{*}")) {
                    vars.add(String.join("/", java.util.Arrays.copyOfRange(path, Math.min(i, path.length), path.length)));
                    return vars;
                }
                if (i >= path.length) return null;
                if (parts[i].startsWith("{")) vars.add(path[i]);
                else if (!parts[i].equals(path[i])) return null;
            }
            return parts.length == path.length ? vars : null;
        }
    }

    /** A call that needs a logged-in session (its answer carries EtatSession). */
    public void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, false, handler));
    }

    /** A call made before login. */
    public void open(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, true, handler));
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        String raw = exchange.getRequestURI().getRawPath().substring(BASE.length());
        if (raw.startsWith("resources/")) raw = raw.substring("resources/".length());
        String[] path = raw.split("/", -1);
        for (int i = 0; i < path.length; i++) path[i] = URLDecoder.decode(path[i], StandardCharsets.UTF_8);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("[bank] " + exchange.getRequestMethod() + " " + raw);
        Route found = null;
        List<String> vars = null;
        for (Route r : routes) {
            if (!r.method.equals(exchange.getRequestMethod())) continue;
            vars = r.match(path);
            if (vars != null) {
                found = r;
                break;
            }
        }
        Call call = new Call(this, exchange, vars, body);
        try {
            if (found == null) {
                reply = Reply.status(404, "unknown call " + raw);
            } else if (!found.open && call.subscriber() == null) {
                reply = Reply.message("Session expirée");
            } else {
                reply = found.handler.handle(call);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500, String.valueOf(e));
        }
        // "0": the session is valid (or the call needs none)
        reply.header("EtatSession", encrypt(found == null || found.open || call.subscriber() != null ? "0" : "1"));
        byte[] bytes = reply.data != null ? reply.data : reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", reply.contentType + "; charset=utf-8");
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            exchange.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        // each sandbox restarts this server on the same port, so no connection is kept for the next call
        exchange.getResponseHeaders().add("Connection", "close");
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- crypto, as the app's RSA class does it

    public String encrypt(String plain) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keys.getPublic());
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plain text of an encrypted header value, or null where it isn't one. */
    public String decrypt(String value) {
        if (value == null || value.isEmpty()) return null;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            return new String(cipher.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- state

    public JSONArray subscribers() {
        return data.optJSONArray("abonnes");
    }

    /** The subscriber of that CodeAbonne, or null. */
    public JSONObject subscriber(String code) {
        JSONArray all = subscribers();
        for (int i = 0; i < all.length(); i++) {
            if (all.optJSONObject(i).optString("code").equals(code)) return all.optJSONObject(i);
        }
        return null;
    }

    /** The subscriber of that login, or null. */
    public JSONObject subscriberByLogin(String login) {
        JSONArray all = subscribers();
        for (int i = 0; i < all.length(); i++) {
            if (all.optJSONObject(i).optString("login").equals(login)) return all.optJSONObject(i);
        }
        return null;
    }

    /** Opens a session for that subscriber and returns its IDSession. */
    public String openSession(String code) {
        String id = UUID.randomUUID().toString();
        sessions.put(id, code);
        return id;
    }

    /** The subscriber's account whose field (Rib, NumeroCompte…) has that value, or null. */
    public static JSONObject account(JSONObject abonne, String field, String value) throws Exception {
        return find(list(abonne, "comptes"), field, value);
    }

    /** The first object of the array whose field has that value, or null. */
    public static JSONObject find(JSONArray array, String field, String value) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getString(field).equals(value)) return array.getJSONObject(i);
        }
        return null;
    }

    /** The list under that name in a subscriber (or any object), made when missing. */
    public static JSONArray list(JSONObject owner, String name) {
        if (!owner.has(name)) {
            try {
                owner.put(name, new JSONArray());
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return owner.optJSONArray(name);
    }
}

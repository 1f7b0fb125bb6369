/*
 * Part of the stand-in bank server (see BankServer): one call as the app sends it.
 */
package bankserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.util.List;

public final class Call {
    public final BankServer server;
    public final String method;
    /** The path's variables, in order. */
    public final List<String> vars;
    public final String body;
    private final HttpExchange exchange;

    Call(BankServer server, HttpExchange exchange, List<String> vars, String body) {
        this.server = server;
        this.exchange = exchange;
        this.method = exchange.getRequestMethod();
        this.vars = vars;
        this.body = body;
    }

    public String var(int index) {
        return vars.get(index);
    }

    /** The body as a JSON object (empty when there is none). */
    public JSONObject json() throws Exception {
        return body == null || body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
    }

    /** A request header as sent. */
    public String rawHeader(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** A request header's plain value: decrypted where the app encrypted it, else as sent. */
    public String header(String name) {
        String raw = rawHeader(name);
        String plain = server.decrypt(raw);
        return plain != null ? plain : raw;
    }

    /** The CodeAbonne of the call's open session, or null when its IDSession is not one the server opened. */
    public String code() {
        String session = header("IDSession");
        return session == null ? null : server.sessions.get(session);
    }

    /** The logged-in subscriber, or null. */
    public JSONObject subscriber() {
        String code = code();
        return code == null ? null : server.subscriber(code);
    }
}

/*
 * Part of the stand-in bank server (see BankServer): the answer to one call.
 */
package bankserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Reply {
    final int status;
    final String body;
    final String contentType;
    final Map<String, String> headers = new LinkedHashMap<>();
    /** The body's bytes when it is not text (an image), else null. */
    byte[] data;

    private Reply(int status, String body, String contentType) {
        this.status = status;
        this.body = body;
        this.contentType = contentType;
    }

    public static Reply ok(JSONObject json) {
        return new Reply(200, json.toString(), "application/json");
    }

    public static Reply ok(JSONArray json) {
        return new Reply(200, json.toString(), "application/json");
    }

    /** A plain-text answer. */
    public static Reply text(String text) {
        return new Reply(200, text, "text/plain");
    }

    /** {"message": message}. */
    public static Reply message(String message) {
        return status(200, message);
    }

    /** {"message": message} with that HTTP status. */
    public static Reply status(int status, String message) {
        return new Reply(status, "{\"message\":" + JSONObject.quote(message) + "}", "application/json");
    }

    /** A PNG image. */
    public static Reply png(byte[] png) {
        Reply reply = new Reply(200, "", "image/png");
        reply.data = png;
        return reply;
    }

    public Reply header(String name, String value) {
        headers.put(name, value);
        return this;
    }
}

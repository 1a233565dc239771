// Stand-in for the library portal's server (https://library-portal.example/library/api/app-v7.php),
// which can't be had here: HTTPS on 127.0.0.1:443 with the app's two actions, feed and token. The
// hosts file and keystore that the build makes point the portal's name at it (see README).
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LibraryPortal {
    /** Firebase options that the feed hands out; none while null. */
    public volatile JSONObject firebase;
    /** The push token that each account sent last. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Session id to {actor, csrf token}. */
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
    private final List<JSONObject> notices = new CopyOnWriteArrayList<>();
    private final HttpsServer server;

    public LibraryPortal() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/library/api/app-v7.php", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Signs an account in and returns the session cookie that its browser then holds. */
    public String signIn(String actor) {
        String id = UUID.randomUUID().toString();
        sessions.put(id, new String[] {actor, UUID.randomUUID().toString()});
        return "PHPSESSID=" + id;
    }

    /** Publishes a notice to every account and returns its key. */
    public synchronized String publish(String title, String body) {
        String key = "notice:" + (notices.size() + 1);
        notices.add(new JSONObject(Map.of("item_key", key, "title", title, "body", body)));
        return key;
    }

    private void handle(HttpExchange x) throws IOException {
        String id = "";
        for (String cookie : String.valueOf(x.getRequestHeaders().getFirst("Cookie")).split(";\\s*"))
            if (cookie.startsWith("PHPSESSID=")) id = cookie.substring(10);
        String[] session = sessions.get(id);
        String action = String.valueOf(x.getRequestURI().getQuery());
        int status = 200;
        String answer = "{\"ok\":true}";
        try {
            if (session == null) status = 401;
            else if (action.equals("action=feed")) {
                JSONObject feed = new JSONObject().put("ok", true).put("actor", session[0]).put("csrf", session[1])
                    .put("notices", new JSONArray(notices)).putOpt("firebase", firebase);
                answer = feed.toString();
                x.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + id + "; Path=/library/; Secure; HttpOnly");
            } else if (action.equals("action=token") && x.getRequestMethod().equals("POST")) {
                Map<String, String> form = new HashMap<>();
                for (String pair : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] p = pair.split("=", 2);
                    if (p.length == 2) form.put(p[0], URLDecoder.decode(p[1], StandardCharsets.UTF_8));
                }
                if (session[1].equals(form.get("csrf_token")) && form.get("token") != null) tokens.put(session[0], form.get("token"));
                else status = 403;
            } else status = 404;
        } catch (Exception e) {
            status = 500;
        }
        if (status != 200) answer = "{\"ok\":false}";
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, out.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(out);
        }
    }
}

/* Stand-in for the maker's audio-parameter server (an HTTP server that can't be had here): on 127.0.0.1 it
   answers the SDK's LogIn?user=..&pass=.. with "SUCC" and the label and value lines that HXPos.readParaFromInternet
   reads, from what was saved here for that user, or with "FAIL" for a user or password it does not hold. Test scope. */
package standin.paraserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ParaServerStandIn implements AutoCloseable {
    /** The labels, in the order readParaFromInternet reads their values. */
    public static final String[] LABELS = {"recHZ", "playHZ", "DevSendBit0Cnt", "PhoneSendBit0Cnt", "QdmLen"};

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, int[]> paras = new HashMap<>();
    private final HttpServer server;

    public ParaServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/LogIn", this::logIn);
        server.start();
    }

    /** The address the SDK puts before "LogIn". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Holds a user's password and parameter values, one per label in LABELS order. */
    public synchronized void save(String user, String password, int... values) {
        passwords.put(user, password);
        paras.put(user, values.clone());
    }

    private synchronized void logIn(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String kv : query == null ? new String[0] : query.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0)
                q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String user = q.get("user");
        StringBuilder body = new StringBuilder();
        if (user != null && passwords.containsKey(user) && passwords.get(user).equals(q.get("pass"))) {
            body.append("SUCC\n");
            int[] v = paras.get(user);
            for (int i = 0; i < LABELS.length && i < v.length; i++)
                body.append(LABELS[i]).append('\n').append(v[i]).append('\n');
        } else {
            body.append("FAIL\n");
        }
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

/*
 * Stand-in for the remote upload API (api.host), on the JDK's HTTP server. Answers {"code","msg","result"}:
 * v1/token gives a token for the right username and password only, v2/path allocates a new id and send name,
 * v3/archivestatus records the archive of a known id, statistics counts the recorded archives of a day.
 * Every call but v1/token needs a token that it issued (code 2 otherwise).
 */
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ApiStub {

    private final String username;
    private final String password;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final AtomicLong lastId = new AtomicLong();
    // id -> the path request it was given for
    private final Map<Long, JSONObject> paths = new ConcurrentHashMap<>();
    // id -> the archive reported for it
    public final Map<Long, JSONObject> archives = new ConcurrentHashMap<>();

    public ApiStub(int port, String username, String password) throws IOException {
        this.username = username;
        this.password = password;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The path request (thedate, category, path) that an id was given for. */
    public JSONObject path(long id) {
        return paths.get(id);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String path = exchange.getRequestURI().getPath();
        JSONObject answer = new JSONObject();
        answer.put("code", 0);
        answer.put("msg", "success");
        if (path.equals("/v1/token")) {
            if (username.equals(query.get("username")) && password.equals(query.get("password"))) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                answer.put("result", new JSONObject().fluentPut("token", token));
            } else {
                fail(answer, 1, "wrong username or password");
            }
        } else if (!tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("token")))) {
            fail(answer, 2, "invalid token");
        } else if (path.equals("/v2/path")) {
            long id = lastId.incrementAndGet();
            JSONObject request = new JSONObject(new HashMap<>(query));
            request.put("path", query.get("thedate") + "_" + query.get("category") + "_" + id + ".csv");
            paths.put(id, request);
            answer.put("result", new JSONObject().fluentPut("id", id).fluentPut("path", request.get("path")));
        } else if (path.equals("/v3/archivestatus") && "PUT".equals(exchange.getRequestMethod())) {
            JSONObject archive = JSON.parseObject(read(exchange.getRequestBody()));
            Long id = archive.getLong("id");
            if (id == null || !paths.containsKey(id)) {
                fail(answer, 3, "unknown id " + id);
            } else {
                archives.put(id, archive);
            }
        } else if (path.equals("/statistics")) {
            Map<Integer, Integer> counts = new TreeMap<>();
            for (Long id : archives.keySet()) {
                JSONObject request = paths.get(id);
                if (Objects.equals(request.getString("thedate"), query.get("thedate"))) {
                    counts.merge(request.getInteger("category"), 1, Integer::sum);
                }
            }
            List<JSONObject> result = new ArrayList<>();
            counts.forEach((category, cnt) -> result.add(new JSONObject().fluentPut("category", category).fluentPut("fileCnt", cnt)));
            answer.put("result", result);
        } else {
            fail(answer, 4, "unknown call " + exchange.getRequestMethod() + " " + path);
        }
        byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void fail(JSONObject answer, int code, String msg) {
        answer.put("code", code);
        answer.put("msg", msg);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}

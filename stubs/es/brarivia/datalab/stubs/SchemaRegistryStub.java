package es.brarivia.datalab.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Schema Registry, for local runs and tests: serves on localhost the part of the
 * Schema Registry REST API that SchemaRegistry calls, keeping subjects, versions and ids in memory.
 * Start: SchemaRegistryStub [port], 8081 by default.
 */
public class SchemaRegistryStub {

    // Schema text by id - 1; one id per distinct schema text.
    private final List<String> schemas = new ArrayList<>();
    // Ids of each subject's versions, version - 1 as index.
    private final Map<String, List<Integer>> subjects = new LinkedHashMap<>();
    private final HttpServer server;

    public SchemaRegistryStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Object body;
        try {
            body = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            body = error(400, e.getMessage());
        }
        int status = 200;
        if (body instanceof JSONObject && ((JSONObject) body).has("error_code")) {
            // The HTTP status is the first three digits of the registry's error code.
            status = Integer.parseInt(String.valueOf(((JSONObject) body).getInt("error_code")).substring(0, 3));
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.schemaregistry.v1+json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object answer(String method, String path, String request) {
        String[] p = path.replaceAll("/+$", "").split("/");
        if (method.equals("GET") && p.length == 4 && p[1].equals("schemas") && p[2].equals("ids")) {
            int id = Integer.parseInt(p[3]);
            if (id < 1 || id > schemas.size()) {
                return error(40403, "Schema not found");
            }
            return new JSONObject().put("schema", schemas.get(id - 1));
        }
        if (p.length < 2 || !p[1].equals("subjects")) {
            return error(404, "HTTP 404 Not Found");
        }
        if (p.length == 2 && method.equals("GET")) {
            return new JSONArray(subjects.keySet());
        }
        String subject = p[2];
        List<Integer> versions = subjects.get(subject);
        if (method.equals("POST")) {
            String schema = new JSONObject(request).getString("schema");
            int id = schemas.indexOf(schema) + 1;
            if (p.length == 4 && p[3].equals("versions")) {
                if (id == 0) {
                    schemas.add(schema);
                    id = schemas.size();
                }
                versions = subjects.computeIfAbsent(subject, s -> new ArrayList<>());
                if (!versions.contains(id)) {
                    versions.add(id);
                }
                return new JSONObject().put("id", id);
            }
            if (versions == null) {
                return error(40401, "Subject '" + subject + "' not found.");
            }
            if (p.length != 3 || !versions.contains(id)) {
                return error(40403, "Schema not found");
            }
            return version(subject, versions.indexOf(id) + 1);
        }
        if (versions == null) {
            return error(40401, "Subject '" + subject + "' not found.");
        }
        if (p.length == 4) {
            return new JSONArray(IntStream.rangeClosed(1, versions.size()).toArray());
        }
        int version = Integer.parseInt(p[4]);
        if (version < 1 || version > versions.size()) {
            return error(40402, "Version " + p[4] + " not found.");
        }
        return version(subject, version);
    }

    private JSONObject version(String subject, int version) {
        int id = subjects.get(subject).get(version - 1);
        return new JSONObject().put("subject", subject).put("version", version).put("id", id)
                .put("schema", schemas.get(id - 1));
    }

    private static JSONObject error(int code, String message) {
        return new JSONObject().put("error_code", code).put("message", message);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        new SchemaRegistryStub(port);
        System.out.println("Schema Registry stand-in on http://localhost:" + port);
    }
}

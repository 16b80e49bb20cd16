package verify;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the verify service: finds each verifyAccount signature in stubs/passes.csv, valid
 * while now is in its span (Unix seconds). Other actions get status 1.
 */
public class VerifyService {

    public static HttpServer start() throws Exception {
        List<String> passes = Files.readAllLines(Paths.get("stubs/passes.csv"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                byte[] body = answer(passes, new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"))).getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (JSONException e) {
                exchange.sendResponseHeaders(400, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    static String answer(List<String> passes, JSONObject request) throws JSONException {
        if (!request.optString("action").equals("verifyAccount"))
            return "{\"status\":1}";
        String[] columns = passes.get(0).split(",");
        JSONObject result = new JSONObject().put("valid", false);
        for (String line : passes.subList(1, passes.size())) {
            String[] pass = line.split(",");
            if (pass[0].equals(request.getJSONObject("data").getString("signature"))) {
                long now = System.currentTimeMillis() / 1000;
                result.put("valid", Long.parseLong(pass[4]) <= now && now < Long.parseLong(pass[5])).put("info", new JSONObject());
                for (int i = 1; i < columns.length; i++)
                    result.getJSONObject("info").put(columns[i], pass[i]);
            }
        }
        return new JSONObject().put("status", 0).put("result", result).toString();
    }
}

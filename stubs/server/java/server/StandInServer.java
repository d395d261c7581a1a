package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import app.util.DesCipher;

/**
 * Stand-in for the delivery service's servers (pswap and ps), on 127.0.0.1 at a free port:
 * POST /api/App/getVersion answers the newest package it holds that is newer than the caller's
 * version (its .patch for the caller's version name where the folder has one); POST
 * /AsynServer/WeiXinService.ashx?op=queryUserWeiXinToken decrypts "data" and answers a token made
 * from its code; GET /app/android/FILE serves FILE from the folder.
 */
public class StandInServer {

    private final HttpServer server;
    private final File folder;
    private final List<JsonObject> packages = new ArrayList<>();

    public StandInServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Holds a package: fileName lies in the folder. */
    public void addPackage(int versionCode, String versionInfo, String fileName) {
        JsonObject value = new JsonObject();
        value.addProperty("newVersion", versionCode);
        value.addProperty("versionInfo", versionInfo);
        value.addProperty("fileName", fileName);
        packages.add(value);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/app/android/")) {
                File file = new File(folder, path.substring("/app/android/".length()));
                if (!file.isFile()) {
                    answer(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    answer(exchange, 200, Files.readAllBytes(file.toPath()));
                }
                return;
            }
            String data = formValue(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "data");
            JsonObject result;
            if (path.equals("/api/App/getVersion")) {
                result = getVersion(JsonParser.parseString(data).getAsJsonObject());
            } else if (path.equals("/AsynServer/WeiXinService.ashx")
                    && "op=queryUserWeiXinToken".equals(exchange.getRequestURI().getQuery())) {
                result = weiXinToken(JsonParser.parseString(decrypt(URLDecoder.decode(data, "utf-8"))).getAsJsonObject());
            } else {
                answer(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            answer(exchange, 200, result.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            answer(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject getVersion(JsonObject caller) {
        JsonObject newest = null;
        for (JsonObject held : packages) {
            int version = held.get("newVersion").getAsInt();
            if (version > caller.get("versionCode").getAsInt()
                    && (newest == null || version > newest.get("newVersion").getAsInt())) {
                newest = held.deepCopy();
            }
        }
        if (newest != null) {
            // For example, fileName "app_3.apk" with a caller versionName of "1.2.0" looks for
            // "app_3_120.patch" in the folder.
            String patch = newest.get("fileName").getAsString().replaceAll("\\.apk$", "")
                    + "_" + caller.get("versionName").getAsString().replace(".", "") + ".patch";
            if (new File(folder, patch).isFile()) {
                newest.addProperty("fileName", patch);
            }
        }
        return result("ok", newest == null ? "" : newest.toString(), "");
    }

    private static JsonObject weiXinToken(JsonObject request) {
        String code = request.has("code") ? request.get("code").getAsString() : "";
        if (code.isEmpty()) {
            return result("error", "", "缺少 code");
        }
        return result("ok", "token-" + code, "");
    }

    private static JsonObject result(String state, String value, String msg) {
        JsonObject result = new JsonObject();
        result.addProperty("state", state);
        result.addProperty("value", value);
        result.addProperty("msg", msg);
        return result;
    }

    private static String decrypt(String base64) throws Exception {
        byte[] key = DesCipher.defaultKey.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)),
                new IvParameterSpec(key));
        return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    private static String formValue(String form, String name) throws IOException {
        for (String pair : form.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "utf-8");
            }
        }
        return "";
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

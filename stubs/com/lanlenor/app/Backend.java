/*
 * Stand-in for the app's servers, which can't be had here: one small HTTP backend on 127.0.0.1
 * (a free port) that computes every answer MainActivity asks for:
 *   /pack.json, /oss/pack.json    package JSON {"data": API base DES-encrypted, "service": ...}
 *   /oss.json                     OSS list, a JSON array of DES-encrypted package JSON URLs
 *   /api/api/version              the version ping
 *   /api/web/GetAllBasicWebsiteConfiguration   site config entries
 *   any path ending /m/default.gz a small page config, zlib-deflated
 * Anything else, or anything taken down, is a 404 with a short body.
 * Settings: package-down, oss-down, ping-down, config-down, gz-down, bad-entry (an OSS entry that
 * does not decrypt), self (adds "android_self"), no-service (leaves "service" out).
 */
package com.lanlenor.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Backend {

    final List<String> settings;
    final List<String> requests = new CopyOnWriteArrayList<>();
    final HttpServer server;

    public Backend(String... settings) throws IOException {
        this.settings = Arrays.asList(settings);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = null;
        if (path.equals("/oss/pack.json") || path.equals("/pack.json") && !settings.contains("package-down")) {
            body = "{\"data\":\"" + encrypt(base()) + "\""
                    + (settings.contains("no-service") ? "" : ",\"service\":\"" + encrypt(base() + "/service") + "\"") + "}";
        } else if (path.equals("/oss.json") && !settings.contains("oss-down")) {
            body = "[" + (settings.contains("bad-entry") ? "\"not-des\"," : "") + "\"" + encrypt(base() + "/oss/pack.json") + "\"]";
        } else if (path.equals("/api/api/version") && !settings.contains("ping-down")) {
            body = "3.6.1";
        } else if (path.equals("/api/web/GetAllBasicWebsiteConfiguration") && !settings.contains("config-down")) {
            body = "[{\"ENGLISH_NAME\":\"site_name\"}" + (settings.contains("self") ? ",{\"ENGLISH_NAME\":\"android_self\"}" : "") + "]";
        }
        byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8)
                : path.endsWith("/m/default.gz") && !settings.contains("gz-down") ? deflate("{\"title\":\"stub site\"}") : null;
        int code = bytes != null ? 200 : 404;
        if (bytes == null) {
            bytes = "not found".getBytes(StandardCharsets.UTF_8);
        }
        System.out.println("stub: GET " + path + " -> " + code);
        requests.add(path);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** DES with the app's algorithm and key, Base64-encoded: what the app's DES.decrypt reads. */
    public static String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("lanlenor".getBytes(StandardCharsets.UTF_8))));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] deflate(String text) {
        Deflater deflater = new Deflater();
        deflater.setInput(text.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        return out.toByteArray();
    }
}

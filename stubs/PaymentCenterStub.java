/*
 * Stand-in for the payment centre, an outside payment service, for the example and the tests.
 * It is not the real service: it checks appId and the MD5 signature, answers unpaid and never
 * reports a payment.
 *
 * Start it from the project's root: java stubs/PaymentCenterStub.java PORT APPID SECRETKEY
 * (port 0 takes a free port, which it prints). It serves HTTPS on localhost with the self-signed
 * certificate in stubs/paycenter.p12 (password paycenter), made once with:
 * keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -dname CN=localhost
 *   -ext SAN=dns:localhost,ip:127.0.0.1 -validity 3650 -storetype PKCS12
 *   -keystore stubs/paycenter.p12 -storepass paycenter
 */
package com.norsavan.paycenter.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PaymentCenterStub {
    private static final List<String> METHODS =
            Arrays.asList("prepay", "queryOrder", "refund", "queryRefund", "authcodetoopenid");

    public static void main(String[] args) throws Exception {
        HttpsServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("payment centre stand-in on https://localhost:" + server.getAddress().getPort());
    }

    public static HttpsServer start(int port, String appId, String secretKey) throws Exception {
        char[] password = "paycenter".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/paycenter.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", exchange -> handle(exchange, appId, secretKey));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, String appId, String secretKey) throws IOException {
        String method = exchange.getRequestURI().getPath().substring(1);
        if (!"POST".equals(exchange.getRequestMethod()) || !METHODS.contains(method)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // The form's fields in String key order, as the signature is built.
        Map<String, String> form = new TreeMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        StringBuilder signString = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (!"sign".equals(field.getKey()) && !field.getValue().isEmpty()) {
                signString.append(signString.length() > 0 ? "&" : "").append(field.getKey()).append('=').append(field.getValue());
            }
        }
        String reply;
        if (!appId.equals(form.get("appId"))) {
            reply = "{\"code\":\"40001\",\"msg\":\"unknown appId\"}";
        } else if (!md5(signString + secretKey).equals(form.get("sign"))) {
            reply = "{\"code\":\"40002\",\"msg\":\"sign mismatch\"}";
        } else {
            reply = "{\"code\":\"00000\",\"msg\":\"ok\",\"requestId\":\"" + UUID.randomUUID()
                    + "\",\"bizData\":{\"method\":\"" + method + "\",\"baId\":" + quote(form.get("baId"))
                    + ("queryOrder".equals(method) ? ",\"tradeState\":\"NOTPAY\"" : "")
                    + ",\"request\":" + form.get("bizData") + "}}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String quote(String text) {
        return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}

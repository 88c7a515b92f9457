/*
 * Tests PaymentCenter against a local HTTPS stub server, started once per class, that checks appId
 * and the MD5 signature and echoes the bizData it receives under "request". Each test builds a
 * request map, calls PaymentCenter and checks the mapped code, msg and bizData.
 */
package com.norsavan.paycenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.norsavan.paycenter.stub.PaymentCenterStub;
import com.sun.net.httpserver.HttpsServer;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PaymentCenterTest {
    private static final String APP_ID = "app1";
    private static final String SECRET_KEY = "key1";
    private static HttpsServer server;
    private static String url;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Port 0 takes a free port, and the url uses the bound port. The stub loads
        // stubs/paycenter.p12 relative to the working directory, so the tests must run from the
        // project root.
        server = PaymentCenterStub.start(0, APP_ID, SECRET_KEY);
        url = "https://localhost:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop(0);
    }

    /**
     * A null scene leaves the key out, so the first case in the unrecognised-request test covers a
     * missing scene.
     */
    private static Map<String, Object> request(String centerMethod, Object scene) {
        Map<String, Object> req = new HashMap<>();
        req.put("centerMethod", centerMethod);
        if (scene != null) {
            req.put("scene", scene);
        }
        req.put("baId", "B1");
        return req;
    }

    @Test
    public void prepayIsSignedSentAndMapped() throws Exception {
        Map<String, Object> req = request("prepay", "11");
        req.put("out_bill_no", "O1");
        req.put("body", "测试商品");
        Map<String, Object> result = PaymentCenter.paymentCenter(req, url, APP_ID, SECRET_KEY);
        assertEquals(0, result.get("code"));
        assertNotNull(result.get("requestId"));
        JSONObject bizData = JSON.parseObject((String) result.get("bizData"));
        assertEquals("B1", bizData.getString("baId"));
        JSONObject sent = bizData.getJSONObject("request");
        // The scene is passed as the string "11" but is expected back as the number 11, because
        // the stub echoes bizData unchanged.
        assertEquals(11, sent.get("scene"));
        assertEquals("测试商品", sent.getString("body"));
        // The routing fields must stay out of bizData. baId still returns, since the stub reads it
        // from its own form field.
        assertFalse(sent.containsKey("centerMethod") || sent.containsKey("baId") || sent.containsKey("out_bill_no"));
    }

    @Test
    public void unrecognisedSceneOrMethodIsNotSent() throws Exception {
        // The three cases are a missing scene, scene 5, and method "pay".
        for (Map<String, Object> req : Arrays.asList(request("prepay", null), request("prepay", 5), request("pay", 11))) {
            Map<String, Object> result = PaymentCenter.paymentCenter(req, url, APP_ID, SECRET_KEY);
            assertEquals(1, result.get("code"));
            assertEquals("支付中心通道，不识别的请求!", result.get("msg"));
        }
    }

    @Test
    public void refusedReplyKeepsMsgAndDropsBizData() throws Exception {
        // A wrong key makes the stub's MD5 differ, so it answers 40002. That reply is expected as
        // code 1 with its msg and an empty bizData.
        Map<String, Object> result = PaymentCenter.paymentCenter(request("queryOrder", 1), url, APP_ID, "wrong");
        assertEquals(1, result.get("code"));
        assertEquals("sign mismatch", result.get("msg"));
        assertEquals("", result.get("bizData"));
    }

    @Test
    public void nothingListeningGivesNetworkMsg() throws Exception {
        int port;
        // The port is freed before the call, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Map<String, Object> result = PaymentCenter.paymentCenter(request("refund", 20), "https://localhost:" + port, APP_ID, SECRET_KEY);
        assertEquals(1, result.get("code"));
        assertEquals("网络不给力，请稍后重试!", result.get("msg"));
    }

    @Test
    public void closeablePostGivesNullOnOtherStatus() {
        // The stub answers 404 for any path outside its method list.
        assertNull(PaymentCenter.closeablePost(url + "/unknown", new HashMap<>()));
    }

    @Test
    public void md5Hex() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", PaymentCenter.toMd5("abc"));
        assertNull(PaymentCenter.toMd5(null));
        assertEquals("0aff", PaymentCenter.bytesToHexString(new byte[]{0x0a, (byte) 0xff}));
        // An empty array gives null, not "".
        assertNull(PaymentCenter.bytesToHexString(new byte[0]));
    }

    @Test
    public void secondTimestamp() {
        // 1234567 ms truncates to 1234 s.
        assertEquals(1234, PaymentCenter.getSecondTimestamp(new Date(1234567)));
        assertEquals(0, PaymentCenter.getSecondTimestamp(null));
    }
}

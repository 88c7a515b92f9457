/*
 * Sends signed requests to a remote payment center over HTTPS and turns its JSON reply into a
 * small result map. paymentCenter checks the scene code and method name, moves the business fields
 * into a JSON bizData string and wraps it with fixed common fields. It signs them by sorting the
 * entries, joining them as key=value pairs, appending the secret key and taking an MD5 hex digest.
 * closeablePost then posts the form to url/centerMethod with a client that getHttpsClient builds
 * for that call.
 */
package com.norsavan.paycenter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Holds only static methods; the sole shared state is the logger and the timeout and pool
 * constants that getHttpsClient reads.
 */
public class PaymentCenter {
    private static Logger logger = LoggerFactory.getLogger(PaymentCenter.class);
    // 从连接池获取连接的超时时间
    private static final int connectionRequestTimeout = 30000;
    // 连接超时时间
    private static final int connectTimeout = 30000;
    // 读取数据超时时间
    private static final int socketTimeout = 30000;
    // 最大连接数
    private static final int maxTotal = 200;
    // 路由最大连接数
    private static final int defaultMaxPerRoute = 100;

    /**
     * 支付中心接口
     *
     * @param reqMap      支付参数
     * @param url         请求地址
     * @param appid       appid
     * @param secretkey   秘钥
     */
    public static Map<String,Object> paymentCenter(Map<String,Object> reqMap, String url, String appid, String secretkey) throws Exception{
        Map<String,Object> resultMap = new HashMap<>();
        // centerMethod is required: if the key is absent, get returns null and toString throws a
        // NullPointerException out of this method; the value also becomes the last path segment of
        // the URL.
        String centerMethod = reqMap.get("centerMethod").toString();
        Map<String,String> commonMap = new HashMap<>();
        JSONObject reqJSON  = new JSONObject(reqMap);
        String msg = "";
        // getIntValue yields 0 when scene is absent, which falls into the unrecognized branch;
        // putting it back stores scene as a number in bizData even if the caller passed a string.
        int scene = reqJSON.getIntValue("scene");
        reqJSON.put("scene",scene);
        String baId = reqJSON.getString("baId");
        // The ranges pick a channel label for logging, e.g. scene 12 takes the second branch; any
        // value outside 1–4, 10–15, 20 and 40 returns code 1 before any request is sent.
        if (scene >= 1 && scene <= 4){
            msg = "支付宝";
        }else if (scene >= 10 && scene <= 15){
            msg = "微信";
        }else if (scene == 20){
            msg = "云闪付/翼支付";
        }else if (scene == 40){
            msg = "和包支付";
        }else{
            resultMap.put("code",1);
            resultMap.put("msg", "支付中心通道，不识别的请求!");
            return resultMap;
        }
        // msg only feeds log lines; an unknown centerMethod returns the same code 1 error.
        if ("prepay".equals(centerMethod)){
            msg = msg + "预支付接口";
        }else if ("queryOrder".equals(centerMethod)){
            msg = msg + "订单查询接口";
        }else if ("refund".equals(centerMethod)){
            msg = msg + "退款接口";
        }else if ("queryRefund".equals(centerMethod)){
            msg = msg + "查询退款订单接口";
        }else if ("authcodetoopenid".equals(centerMethod)){
            msg = msg + "根据付款码查询openid";
        }else{
            resultMap.put("code",1);
            resultMap.put("msg", "支付中心通道，不识别的请求!");
            return resultMap;
        }
        // 移除不放入业务参数的字段
        reqJSON.remove("centerMethod");
        // baId moves from the business data into the common fields, out_bill_no is dropped
        // entirely, and centerMethod travels in the URL instead.
        reqJSON.remove("baId");
        reqJSON.remove("out_bill_no");
        // 公共参数
        commonMap.put("baId", baId);
        commonMap.put("version", "1.0");  //固定值，调用支付中心的版本号。
        commonMap.put("appId", appid);
        commonMap.put("signType", "md5");  //固定值,调用支付中心的签名加密方式
        // 获取时间戳，从1970年1月1日到现在总秒数
        String timestamp = String.valueOf(getSecondTimestamp(new Date()));
        commonMap.put("timestamp", timestamp);
        // Serialized after the removals, so bizData holds every remaining request field, including
        // scene.
        commonMap.put("bizData",reqJSON.toJSONString());
        // 签名串
        String sign = getSignString(commonMap).toString() + secretkey;
        logger.info("签名串："+getSignString(commonMap));
        // md5加密
        commonMap.put("sign", toMd5(sign));
        logger.info("支付中心" + msg + "请求参数："+commonMap);
        // 请求支付中心
        url =  url +"/"+ centerMethod;
        logger.info("支付中心" + msg + "请求地址："+ url);
        String result = closeablePost(url,commonMap);
        logger.info("支付中心" + msg + "返回内容："+ result);
        // closeablePost returns null on a non-200 status, a missing body or any exception; isEmpty
        // covers both null and "".
        if (StringUtils.isEmpty(result)){
            resultMap.put("code",1);
            resultMap.put("msg", "网络不给力，请稍后重试!");
            return resultMap;
        }
        JSONObject jsonObject = JSON.parseObject(result);
        // Only the reply code "00000" maps to 0, and only then is bizData kept; every other code
        // gives 1 and an empty bizData.
        resultMap.put("code","00000".equals(jsonObject.getString("code")) ? 0 : 1);
        resultMap.put("msg",jsonObject.getString("msg"));
        resultMap.put("bizData","00000".equals(jsonObject.getString("code")) ? jsonObject.getString("bizData") : "");
        resultMap.put("requestId",jsonObject.getString("requestId"));
        return resultMap;
    }

    public static void main(String[] args) {

    }
    /**
     * 调用第三方支付中心接口
     *
     * @param url        访问接口参数地址
     * @param parameters 请求参数
     */
    public static String closeablePost(String url, Map<String, String> parameters) {
        // Stays null unless the server answers 200 with a body.
        String result = null;
        CloseableHttpClient httpClient = getHttpsClient();
        try {
            HttpPost httpPost = new HttpPost(url);
            // With null parameters the POST is sent without a body.
            if (parameters != null) {
                List<NameValuePair> formparams = new ArrayList<NameValuePair>();
                Set<String> keySet = parameters.keySet();
                for (String key : keySet) {
                    formparams.add(new BasicNameValuePair(key, parameters.get(key)));
                }
                // Form order follows HashMap iteration; the signature does not depend on it
                // because the server is sent the sign separately.
                httpPost.setEntity(new UrlEncodedFormEntity(formparams, Consts.UTF_8));
            }
            // 发出请求
            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                HttpEntity resEntity = response.getEntity();
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && resEntity != null) {
                    // EntityUtils.toString decodes with the charset the response declares, falling
                    // back to the library default.
                    result = EntityUtils.toString(resEntity);
                } else {
                    // Draining the body releases the connection; consumeQuietly accepts a null
                    // entity.
                    EntityUtils.consumeQuietly(resEntity);
                    logger.error("支付失败： " + response.getStatusLine().getReasonPhrase());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing the client also shuts down the connection pool it owns.
                httpClient.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    /**
     * 创建处理https请求的客户端
     */
    public static CloseableHttpClient getHttpsClient() {
        CloseableHttpClient httpClient = null;
        SSLContext sslContext = null;
        try {
            // 使用默认的受信证书校验https请求
            sslContext = SSLContexts.custom().loadTrustMaterial((KeyStore) null, null).build();
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext);
            // Only the https scheme is registered, so a plain http URL fails at execute.
            Registry<ConnectionSocketFactory> reg = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("https", sslsf).build();
            // PoolingHttpClientConnectionManager 维护连接
            PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(reg);
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectionRequestTimeout(connectionRequestTimeout)
                    .setConnectTimeout(connectTimeout)
                    .setSocketTimeout(socketTimeout).build();
            // 创建默认的最大路由连接数
            cm.setDefaultMaxPerRoute(defaultMaxPerRoute);
            // 创建总的连接数
            cm.setMaxTotal(maxTotal);
            // 创建 CloseableHttpClient 设置默认超时
            httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig).setConnectionManager(cm)
                    .setRetryHandler(new HttpRequestRetryHandler() {
                        @Override
                        public boolean retryRequest(IOException e, int i, HttpContext httpContext) {
                            // i counts executions so far; returning false at 2 allows at most one
                            // retry, and only for the two exception types below.
                            if (i >= 2) {
                                return false;
                            }
                            if (e instanceof NoHttpResponseException) {
                                // No response
                                return true;
                            }
                            if (e instanceof ClientProtocolException) {
                                // Protocol error
                                return true;
                            }
                            return false;
                        }
                    }).build();

        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Returns null if building the SSL context throws.
        return httpClient;
    }

    /**
     * 将java.util.Date日期类型转换成时间戳
     *
     * @param date java.util.Date日期类型
     * @return 时间戳
     */
    public static int getSecondTimestamp(Date date) {
        // A null date gives 0.
        if (null == date) {
            return 0;
        }
        // Milliseconds are divided down to whole seconds before the int conversion.
        String timestamp = String.valueOf(date.getTime() / 1000);
        return Integer.valueOf(timestamp);
    }

    /**
     * 将明文转成MD5密文
     */
    public static String toMd5(String plaintxt) {
        // Null input, a missing encoding or a missing MD5 algorithm each return null.
        if(plaintxt == null) return null;

        byte[] sourceBytes = null;
        try {
            sourceBytes = plaintxt.getBytes("utf-8");
        } catch (UnsupportedEncodingException e1) {
            return null;
        }
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        digest.update(sourceBytes);
        // The 16-byte MD5 digest becomes 32 lowercase hex characters.
        return bytesToHexString(digest.digest());
    }

    /**
     * 将字节数组转换为16进制字符串
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        // A null or empty array returns null rather than an empty string.
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking turns the signed byte into 0–255, e.g. byte -1 becomes 255 and then "ff".
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // Single-digit values get a leading zero, e.g. 10 gives "a" and is written "0a".
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * 获得签名参数
     */
    private static StringBuilder getSignString(Map<String, String> map) {
        // 将得到的参数，按照键值大小，排序
        List<Map.Entry<String, String>> infoIds = new ArrayList<Map.Entry<String, String>>(
                map.entrySet());
        // String.compareTo orders keys by character code, so uppercase letters sort before
        // lowercase and "appId" precedes "baId".
        Collections.sort(infoIds, new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                return (o1.getKey()).compareTo(o2.getKey());
            }
        });
        // 按照 a=1&b=2 方式拼接起来
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < infoIds.size(); i++) {
            Map.Entry<String, String> item = infoIds.get(i);
            // Entries with a null key are skipped.
            if (item.getKey() != null && item.getKey() != "") {
                String key = item.getKey();
                String val = item.getValue();
                // 将空值过滤掉
                if(StringUtils.isEmpty(val)){
                    continue;
                }
                // The separator is omitted only for the last list entry; if that entry was
                // skipped, a trailing "&" remains and is removed below.
                if(infoIds.size() == (i + 1)){
                    sb.append(key + "=" + val);
                }else{
                    sb.append(key + "=" + val + "&");
                }
            }
        }
        // Strips a trailing "&" left when the final entries had empty values.
        if ("&".equals(sb.substring(sb.toString().length() - 1))) {
            return new StringBuilder(sb.toString().substring(0, sb.toString().length() - 1));
        }
        return sb;
    }
}

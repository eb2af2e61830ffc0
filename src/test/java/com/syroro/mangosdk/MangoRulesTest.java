/*
 * Checks the SDK's validation rules and error paths. These cover payment and role parameters field
 * by field, string MD5, payment signing against a local server, init failure text, MangoHttp's
 * three request kinds with their custom data, and map-to-query encoding. Each field check starts
 * from a valid payment and changes exactly one key, so the expected message points at that key
 * alone.
 */
package com.syroro.mangosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.syroro.mangosdk.callback.HttpCallback;

import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

import stub.SdkServer;

/** The rules and error paths that the SDK's jobs rest on. */
public class MangoRulesTest extends UnityHost {

    /**
     * Returns a fresh, valid payment object on each call, so each check can change one key without
     * affecting the others.
     */
    private static JSONObject pay() throws Exception {
        return new JSONObject("{\"orderId\":\"o1\",\"goodsId\":\"g\",\"goodsName\":\"n\",\"goodsDes\":\"d\",\"totalPrice\":\"600\","
                + "\"amount\":1,\"currency\":\"c\",\"userId\":\"u\",\"notifyUrl\":\"\",\"customData\":\"\"}");
    }

    /**
     * put replaces the key in place, so the parse sees every other key unchanged.
     */
    private static String check(JSONObject json, String key, Object value) throws Exception {
        return MGPayParams.fromJson(json.put(key, value).toString()).checkVaild();
    }

    @Test
    public void payParamsAreCheckedFieldByField() throws Exception {
        MGPayParams params = MGPayParams.fromJson(pay().toString());
        assertEquals("", params.checkVaild());
        // totalPrice is given as the string "600" and is read as the number 600.
        assertEquals(600, params.getTotalPrice());
        JSONObject missing = pay();
        missing.remove("customData");
        // Removing any single key, here customData, makes fromJson return null, as does an empty
        // string.
        assertNull(MGPayParams.fromJson(missing.toString()));
        assertNull(MGPayParams.fromJson(""));

        assertEquals("无效的订单ID", check(pay(), "orderId", ""));
        // 31 characters are rejected and 30 accepted, so 30 is the longest valid order ID.
        assertEquals("无效的订单ID", check(pay(), "orderId", "1234567890123456789012345678901"));
        assertEquals("", check(pay(), "orderId", "123456789012345678901234567890"));
        assertEquals("无效的商品ID", check(pay(), "goodsId", ""));
        assertEquals("无效的物品名称", check(pay(), "goodsName", ""));
        assertEquals("无效的物品描述", check(pay(), "goodsDes", ""));
        // A total price of 0 and an amount of -1 are both rejected.
        assertEquals("无效的总价", check(pay(), "totalPrice", 0));
        assertEquals("无效的商品数量", check(pay(), "amount", -1));
        assertEquals("无效的虚拟币名称", check(pay(), "currency", ""));
        assertEquals("无效的用户ID", check(pay(), "userId", ""));
    }

    @Test
    public void gameDataIsCheckedFieldByField() throws Exception {
        // Every value is inserted through %s, so a numeric field can be given quoted or bare.
        // roleCreateTime is quoted and still parses as a long.
        String role = "{\"type\":%s,\"roleId\":\"%s\",\"roleName\":\"%s\",\"roleLevel\":%s,\"zoneId\":1,\"zoneName\":\"%s\","
                + "\"balance\":0,\"vipLevel\":0,\"partyName\":\"\",\"roleCreateTime\":\"1700000000000\",\"roleLevelChangeTime\":0}";
        MangoGameData data = MangoGameData.fromJson(String.format(role, 1, "r", "n", "\"5\"", "z"));
        assertEquals("", data.checkValid());
        assertEquals(5, data.getRoleLevel());
        assertEquals(1700000000000L, data.getRoleCreateTime());
        assertFalse(data.isExit());
        assertTrue(MangoGameData.fromJson(String.format(role, 4, "r", "n", 1, "z")).isExit());

        // Types 0 and 5 fall just outside the accepted range of 1 to 4.
        assertEquals("无效的数据类型", MangoGameData.fromJson(String.format(role, 0, "r", "n", 1, "z")).checkValid());
        assertEquals("无效的数据类型", MangoGameData.fromJson(String.format(role, 5, "r", "n", 1, "z")).checkValid());
        assertEquals("无效的角色ID", MangoGameData.fromJson(String.format(role, 2, "", "n", 1, "z")).checkValid());
        assertEquals("无效的角色名", MangoGameData.fromJson(String.format(role, 2, "r", "", 1, "z")).checkValid());
        assertEquals("无效的区服名称", MangoGameData.fromJson(String.format(role, 2, "r", "n", 1, "")).checkValid());
        // A non-numeric level or a missing key makes fromJson return null rather than an object
        // that fails validation.
        assertNull(MangoGameData.fromJson(String.format(role, 2, "r", "n", "\"high\"", "z")));
        assertNull(MangoGameData.fromJson("{\"type\":2}"));
    }

    @Test
    public void md5IsLowerCaseHexOfUtf8() {
        // The input mixes Chinese characters with "+", so the test pins the UTF-8 encoding and the
        // lower-case hex output.
        assertEquals("d5a143776cb79ef64603a8c52e172908", MangoUtil.getMd5("支付a+b"));
    }

    @Test
    public void paySignsPassTheServersCheck() throws Exception {
        // Clearing the request log after login leaves only the payment's calls to check.
        login();
        SdkServer.requests.clear();
        // The order ID, notify URL and custom data carry "+", "&", "=" and "%", so signing and
        // encoding must handle characters that need escaping.
        activity.pay("Pay", "OnPay", pay().put("orderId", "o+1").put("userId", "ftx_123")
                .put("notifyUrl", "http://game.example/notify?zone=1&server=2").put("customData", "{\"k\":\"a+b&c=%\"}").toString());
        // Confirming the dialog is what sends the payment requests.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, code("Pay"));
        // The payment makes two server calls in a fixed order: keepUrlEx first, then clientBill.
        assertEquals("/sdk/pay/keepUrlEx", SdkServer.requests.get(0));
        assertEquals("/sdk/clientBill", SdkServer.requests.get(1));
    }

    @Test
    public void initFailsWithTheServersMessage() throws Exception {
        // An unknown appId makes the server reject init, and its message reaches the game
        // unchanged with code 1.
        restartWith("appId", 999);
        activity.init("Init", "OnInit");
        assertEquals("{\"code\":1,\"message\":\"unknown packageId\",\"data\":\"\"}", next("Init"));
    }

    @Test
    public void httpCallsAnswerTheirCallbackWithTheirData() throws Exception {
        // Holds two items, so each call's response and custom data fit without blocking the
        // callback.
        BlockingQueue<Object> answers = new ArrayBlockingQueue<Object>(2);
        HttpCallback callback = (response, customData) -> {
            answers.add(response);
            answers.add(customData);
        };
        Map<String, String> query = new LinkedHashMap<String, String>();
        query.put("packageId", "100110100");
        MangoHttp.sendGetRequest("https://portal.sdkserver.example:8080/sdk/connect", query, callback, "get");
        // The test URL-decodes the response before reading code, and the custom data comes back as
        // the same object that was passed in.
        assertEquals(200, new JSONObject(URLDecoder.decode((String) answers.poll(10, TimeUnit.SECONDS), "utf-8")).getInt("code"));
        assertEquals("get", answers.take());

        MangoHttp.postPlainText("http://pay.example:8080/sdk/charge/sample", "orderid=o1", callback, 1);
        assertEquals("success", answers.poll(10, TimeUnit.SECONDS));
        assertEquals(1, answers.take());

        MangoHttp.postJson("https://portal.sdkserver.example:8080/sdk/connect", "{\"packageId\":\"100110100\"}", callback, "json");
        // The JSON post to the connect path gets back a body whose code is 404.
        assertEquals(404, new JSONObject(URLDecoder.decode((String) answers.poll(10, TimeUnit.SECONDS), "utf-8")).getInt("code"));
        assertEquals("json", answers.take());

        // Port 1 on localhost refuses the connection, so the callback receives an empty string as
        // its response.
        MangoHttp.sendGetRequest("http://localhost:1/none", "", callback, "down");
        assertEquals("", answers.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void mapToStringEncodesValuesOnly() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("a b", "x y&z");
        map.put("n", "1");
        // Keys are written as they are, while values are form-encoded: the space becomes "+" and
        // "&" becomes %26.
        assertEquals("a b=x+y%26z&n=1", MangoHttp.mapToString(map));
        map.put("bad", null);
        // An entry with a null value is left out, but the result then begins with "&".
        assertEquals("&a b=x+y%26z&n=1", MangoHttp.mapToString(map));
    }
}

/*
 * Drives the SDK on the Aligames channel from a test host. It walks the whole flow in order: login
 * before and after init, role data, a payment confirmed and then closed through UCGameSdk events,
 * logout, and exit before and after release. Each callback answer is read as JSON or as the raw
 * string. A second test pins down the plugin's request signing.
 */
package com.syroro.mangosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.uc.gamesdk.UCGameSdk;
import cn.uc.gamesdk.open.OrderInfo;

import com.syroro.mangosdk.plugins.Aligames;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** The SDK's jobs on the Aligames channel, through its channel SDK (a stand-in). */
public class AligamesTest extends UnityHost {

    @Test
    public void jobsRunThroughTheChannelSdk() throws Exception {
        // Restarts the host with channel 2 configured, so the Aligames plugin is the one in use.
        restartWith("channelId", 2);
        activity.setUserCallback("User", "OnUser");
        // A login sent before init is answered through the user callback with the not-initialized
        // message.
        activity.login("early");
        assertEquals("尚未初始化", answer("User").getString("message"));

        activity.init("Init", "OnInit");
        assertEquals(0, code("Init"));

        activity.login("custom");
        JSONObject user = answer("User").getJSONObject("data");
        assertEquals("100110200", user.getString("packageId"));
        assertEquals(36, user.getString("token").length());
        assertEquals(1, user.getInt("isGameReleased"));
        assertEquals(2, user.getInt("channelId"));

        // submitData hands the role on asynchronously, so the test waits until the channel SDK
        // holds the role ID.
        activity.submitData("{\"type\":2,\"roleId\":\"r9\",\"roleName\":\"法师\",\"roleLevel\":30,\"zoneId\":7,\"zoneName\":\"七区\","
                + "\"balance\":0,\"vipLevel\":0,\"partyName\":\"\",\"roleCreateTime\":1700000000,\"roleLevelChangeTime\":0}");
        await("role data", () -> UCGameSdk.defaultSdk().getRoleData() != null
                && "r9".equals(UCGameSdk.defaultSdk().getRoleData().get("roleId")));
        // The numeric zoneId 7 reaches the channel SDK as the string "7".
        assertEquals("7", UCGameSdk.defaultSdk().getRoleData().get("zoneId"));

        activity.pay("Pay", "OnPay", "{\"orderId\":\"ali_1\",\"goodsId\":\"g\",\"goodsName\":\"n\",\"goodsDes\":\"d\",\"totalPrice\":\"1999\","
                + "\"amount\":\"1\",\"currency\":\"元宝\",\"userId\":\"u\",\"notifyUrl\":\"\",\"customData\":\"\"}");
        JSONObject unpaid = answer("Pay");
        assertEquals(1, unpaid.getInt("code"));
        // The first answer is code 1, and its message contains the order. totalPrice "1999"
        // appears as orderAmount '19.99', that is 1999 divided by 100.
        assertTrue(unpaid.getString("message"), unpaid.getString("message").contains("'orderId':'ali_1''orderAmount':'19.99'"));
        // Event 7 with a matching order completes the payment with code 0. Event 8 then reports
        // that the pay screen was closed.
        UCGameSdk.defaultSdk().sendEvent(7, new OrderInfo("ali_1", 19.99f));
        assertEquals(0, code("Pay"));
        UCGameSdk.defaultSdk().sendEvent(8, (Object) null);
        assertEquals("{\"code\":1,\"message\":\"支付界面关闭\",\"data\":\"\"}", next("Pay"));

        activity.logout("bye");
        assertEquals(2, code("User"));
        activity.exit("Exit", "OnExit");
        assertEquals(0, code("Exit"));

        activity.releaseResource();
        // After releaseResource, exit answers code 1, and a later channel event sends no message.
        activity.exit("Exit", "OnExit");
        assertEquals(1, code("Exit"));
        UCGameSdk.defaultSdk().sendEvent(15);
        assertNoMessage();
    }

    @Test
    public void signSkipsSignFieldsAndNullsAndDropsAmpersands() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("cpOrderId", "o&1");
        params.put("amount", "6.0");
        params.put("sign", "x");
        params.put("signType", "MD5");
        params.put("callbackInfo", null);
        // The expected value assumes that sign, signType and null values are left out and that "&"
        // is removed from values before hashing with the key.
        assertEquals("66893dab20e1a03c2675803cabca6e2e", Aligames.sign(params, "key"));
    }
}

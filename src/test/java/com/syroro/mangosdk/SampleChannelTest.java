/*
 * Drives MangoSdk's Sample channel through MangoMainActivity as the game would: splash screen,
 * init, login, logout, pay, submitData, exit, releaseResource and the floating view. Tests reach
 * the channel's dialogs through press and read each answer with next, answer or code. A call that
 * should answer nothing is checked with assertNoMessage. SdkServer.requests records the URLs the
 * SDK asks for, so tests can check which server steps ran and in what order. init and login come
 * from UnityHost, and a test that needs a logged-in user calls login first.
 */
package com.syroro.mangosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stub.SdkServer;

/** The SDK's jobs on the Sample channel, called as Unity calls MangoMainActivity. */
public class SampleChannelTest extends UnityHost {

    /**
     * Payment request: the first %s is the userId, the second the notifyUrl; customData carries +,
     * & and = so they must pass through unchanged.
     */
    private static final String PAY = "{\"orderId\":\"order_1\",\"goodsId\":\"gem_60\",\"goodsName\":\"60宝石\",\"goodsDes\":\"60颗宝石\","
            + "\"totalPrice\":600,\"amount\":1,\"currency\":\"宝石\",\"userId\":\"%s\",\"notifyUrl\":\"%s\",\"customData\":\"a+b&c=1\"}";
    /**
     * Role data: %d is the submit type and %s the roleName; in these tests only type 2 with a
     * non-empty name brings up the plug-in's dialog.
     */
    private static final String ROLE = "{\"type\":%d,\"roleId\":\"r1\",\"roleName\":\"%s\",\"roleLevel\":\"12\",\"zoneId\":3,\"zoneName\":\"三区\","
            + "\"balance\":100,\"vipLevel\":2,\"partyName\":\"p\",\"roleCreateTime\":1700000000,\"roleLevelChangeTime\":1700000100}";

    @Test
    public void startCreatesThePluginOfTheManifestChannel() {
        // The package id follows the manifest's channelId: 100110100 at start, 100110200 once
        // restartWith sets channelId 2, and the splash scaling flag turns from false to true with
        // it.
        assertEquals("100110100", MangoSdk.getInstance().getPackageId());
        assertFalse(MangoSdk.getInstance().isScaleSplashImage());

        restartWith("channelId", 2);
        assertEquals("100110200", MangoSdk.getInstance().getPackageId());
        assertTrue(MangoSdk.getInstance().isScaleSplashImage());
    }

    @Test
    public void splashOpensTheMainActivityAfterThreeSeconds() {
        MangoSplashActivity splash = Robolectric.buildActivity(MangoSplashActivity.class).setup().get();
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        // Nothing has started until the main looper's clock moves three seconds and the splash's
        // delayed start runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(MangoMainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashWithoutImageIsLeftToThePlugin() {
        ActivityController<MangoSplashActivity> landscape = Robolectric.buildActivity(MangoSplashActivity.class);
        // Requesting landscape before setup makes the splash start MangoMainActivity and finish
        // without the clock being advanced.
        landscape.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        landscape.setup();
        Intent started = shadowOf(landscape.get()).getNextStartedActivity();
        assertEquals(MangoMainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(landscape.get().isFinishing());
    }

    @Test
    public void floatViewFollowsTheLifecycleOfALoggedInUser() throws Exception {
        // The floating view counts only after login, is removed on pause and comes back on resume.
        assertTrue(floatViews().isEmpty());
        login();
        assertEquals(1, floatViews().size());
        controller.pause();
        assertTrue(floatViews().isEmpty());
        controller.resume();
        assertEquals(1, floatViews().size());
    }

    @Test
    public void initAnswersAfterTheServerAndThePlugin() throws Exception {
        // An empty receiver name makes init answer nothing.
        activity.init("", "OnInit");
        assertNoMessage();

        activity.init("Init", "OnInit");
        // The negative button makes the plug-in fail init, answered as code 1 after the connect
        // and login/init requests, both carrying the package id.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("{\"code\":1,\"message\":\"模拟初始化失败\",\"data\":\"\"}", next("Init"));
        assertEquals(List.of("/sdk/connect?packageId=100110100", "/sdk/login/init?packageId=100110100"), SdkServer.requests);

        activity.init("Init", "OnInit");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("{\"code\":0,\"message\":\"初始化成功\",\"data\":\"\"}", next("Init"));
        // The second init asks the server nothing more, so the count stays at two.
        assertEquals(2, SdkServer.requests.size());
    }

    @Test
    public void loginAnswersTheUserToTheUserCallback() throws Exception {
        // With an empty receiver in the user callback, login answers nothing.
        activity.setUserCallback("", "OnUser");
        activity.login("custom");
        assertNoMessage();

        activity.setUserCallback("User", "OnUser");
        // Before init, login is refused with code 1 to the User receiver.
        activity.login("early");
        JSONObject early = answer("User");
        assertEquals(1, early.getInt("code"));
        assertEquals("尚未初始化", early.getString("message"));

        // The token keeps its special characters, userName is empty, and customData echoes login's
        // argument.
        JSONObject user = login().getJSONObject("data");
        assertEquals("100110100", user.getString("packageId"));
        assertEquals(1001, user.getInt("appId"));
        assertEquals("token_123456_特殊字符测试+ /?%#&=", user.getString("token"));
        assertEquals("userId_123456", user.getString("userId"));
        assertEquals("", user.getString("userName"));
        assertEquals("custom", user.getString("customData"));
        assertEquals("{\"ex\":\"ex\"}", user.getString("exInfo"));
        assertEquals(0, user.getInt("isGameReleased"));
        assertEquals(1, user.getInt("channelId"));
    }

    @Test
    public void logoutAnswersCodeTwo() throws Exception {
        // Before any user callback logout answers nothing; after login it answers code 2 with its
        // argument as customData and takes the floating view down.
        activity.logout("no callback yet");
        assertNoMessage();
        login();
        activity.logout("bye");
        JSONObject out = answer("User");
        assertEquals(2, out.getInt("code"));
        assertEquals("bye", out.getJSONObject("data").getString("customData"));
        assertTrue(floatViews().isEmpty());
    }

    @Test
    public void payGoesThroughTheServersToThePlugin() throws Exception {
        // A well-formed request is still refused before login.
        activity.pay("Pay", "OnPay", String.format(PAY, "ftx_123", ""));
        assertEquals("尚未登录", answer("Pay").getString("message"));

        login();
        // After login, a request missing fields and one with another user's id are both refused.
        activity.pay("Pay", "OnPay", "{\"orderId\":\"order_1\"}");
        assertEquals("无效的参数", answer("Pay").getString("message"));
        activity.pay("Pay", "OnPay", String.format(PAY, "someone", ""));
        assertEquals("错误的userId", answer("Pay").getString("message"));

        // Clearing first makes the indices count from this pay: keepEx, clientBill, then the
        // channel's charge, before the code 0 answer.
        SdkServer.requests.clear();
        activity.pay("Pay", "OnPay", String.format(PAY, "ftx_123", ""));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("{\"code\":0,\"message\":\"已成功发起订单\",\"data\":\"\"}", next("Pay"));
        assertEquals("/sdk/pay/keepEx", SdkServer.requests.get(0));
        assertEquals("/sdk/clientBill", SdkServer.requests.get(1));
        assertEquals("/sdk/charge/sample", SdkServer.requests.get(2));
    }

    @Test
    public void submitDataHandsTheRoleToThePlugin() throws Exception {
        login();
        activity.submitData(String.format(ROLE, 2, ""));
        activity.submitData("not json");
        // Neither an empty role name nor a non-JSON string leaves a dialog showing.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Type 4 shows no dialog even with a name.
        activity.submitData(String.format(ROLE, 4, "勇者"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing());

        activity.submitData(String.format(ROLE, 2, "勇者"));
        // press returns the dialog so its message can be read: the role fields in key:value form,
        // one per line.
        String shown = shadowOf(press(AlertDialog.BUTTON_NEGATIVE)).getMessage().toString();
        assertTrue(shown, shown.startsWith("type:2\nroleId:r1\nroleName:勇者\nroleLevel:12\nzoneId:3\nzoneName:三区"));
    }

    @Test
    public void exitAnswersWhetherTheChannelShowedItsExit() throws Exception {
        // Empty receiver answers nothing; before init, exit answers code 1.
        activity.exit("", "OnExit");
        assertNoMessage();
        activity.exit("Exit", "OnExit");
        assertEquals(1, code("Exit"));

        // After init, the negative button still answers 1, while two positive presses on
        // successive dialogs give code 0.
        init();
        activity.exit("Exit", "OnExit");
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, code("Exit"));
        activity.exit("Exit", "OnExit");
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("{\"code\":0,\"message\":\"用户已通过渠道退出界面确认退出\",\"data\":\"\"}", next("Exit"));
    }

    @Test
    public void releaseResourceResetsInitAndLogin() throws Exception {
        login();
        // Idling the looper lets releaseResource's queued work run before login, which is then
        // refused as uninitialised, and a new init starts again from connect.
        activity.releaseResource();
        shadowOf(Looper.getMainLooper()).idle();
        activity.login("again");
        assertEquals("尚未初始化", answer("User").getString("message"));

        SdkServer.requests.clear();
        init();
        assertEquals("/sdk/connect?packageId=100110100", SdkServer.requests.get(0));
    }

    @Test
    public void floatViewOffersLogoutAndTheOtherAccount() throws Exception {
        login();
        // Clicking the floating view opens a dialog: negative switches to another account,
        // answered as code 0 with a different user.
        floatViews().get(0).performClick();
        press(AlertDialog.BUTTON_NEGATIVE);
        JSONObject other = answer("User");
        assertEquals(0, other.getInt("code"));
        assertEquals("userId_654321", other.getJSONObject("data").getString("userId"));
        assertEquals("测试用户名", other.getJSONObject("data").getString("userName"));

        // Positive logs out with code 2 and removes the view.
        floatViews().get(0).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, code("User"));
        assertTrue(floatViews().isEmpty());
    }

    /**
     * Floating views are told apart by type: only ImageViews among the window manager's views
     * count.
     */
    private List<View> floatViews() {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().stream()
                .filter(view -> view instanceof ImageView).collect(Collectors.toList());
    }
}

/*
 * Plays one whole game session from the splash screen on, printing every message the game receives
 * and each cached file's MD5 beside whether it matches the served file. open is overridden so
 * startup goes through MangoSplashActivity, and next so each message is printed. playTheGame then
 * walks init, login, submitData, pay, the update query and download, logout and exit, pressing
 * each dialog the step brings up.
 */
package com.syroro.mangosdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Android launches MangoSplashActivity, which opens MangoMainActivity; this plays the
 * Unity game's part, calling MangoMainActivity in the order a game does, pressing the first
 * button of each dialog, and printing every message Unity gets and the downloaded resources.
 * Run: mvn -B test -Dtest=UnityHostExample
 */
public class UnityHostExample extends UnityHost {

    @Override
    protected void open() {
        // Advancing the clock three seconds lets the splash start the main activity; its Intent
        // then builds MangoMainActivity, so the activity gets the intent the splash sent.
        MangoSplashActivity splash = Robolectric.buildActivity(MangoSplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent main = shadowOf(splash).getNextStartedActivity();
        System.out.println("splash opened " + main.getComponent().getClassName());
        controller = Robolectric.buildActivity(MangoMainActivity.class, main).setup();
        activity = controller.get();
    }

    @Override
    protected String next() {
        String message = super.next();
        System.out.println("Unity got: " + message);
        return message;
    }

    @Test
    public void playTheGame() throws Exception {
        activity.setUserCallback("SDKCallback", "OnUser");
        activity.init("SDKCallback", "OnInit");
        press(AlertDialog.BUTTON_POSITIVE);
        next();
        activity.login("{\"scene\":\"title\"}");
        press(AlertDialog.BUTTON_POSITIVE);
        next();
        activity.submitData("{\"type\":2,\"roleId\":\"10001\",\"roleName\":\"勇者\",\"roleLevel\":1,\"zoneId\":1,\"zoneName\":\"一区\","
                + "\"balance\":0,\"vipLevel\":0,\"partyName\":\"\",\"roleCreateTime\":1700000000,\"roleLevelChangeTime\":1700000000}");
        // The negative button closes the role dialog; submitData sends the game no message, so no
        // next follows.
        press(AlertDialog.BUTTON_NEGATIVE);
        activity.pay("SDKCallback", "OnPay", "{\"orderId\":\"game_order_1\",\"goodsId\":\"gem_60\",\"goodsName\":\"60宝石\",\"goodsDes\":\"60颗宝石\","
                + "\"totalPrice\":600,\"amount\":1,\"currency\":\"宝石\",\"userId\":\"ftx_123\",\"notifyUrl\":\"\",\"customData\":\"\"}");
        press(AlertDialog.BUTTON_POSITIVE);
        next();

        activity.queryUpdate("SDKCallback", "OnUpdate", false);
        next();
        activity.downloadFullRes();
        // Not on Wi-Fi here, so the download waits for a dialog's positive press.
        press(AlertDialog.BUTTON_POSITIVE);
        Context app = RuntimeEnvironment.getApplication();
        // Only the success flag is awaited here.
        await("the download", () -> app.getSharedPreferences("excl_lb_dloadInfo", 0).getBoolean("success", false));
        printCache(new File(app.getFilesDir(), "bwbx"), "");
        // Asked after the download, the query's count reflects the filled cache.
        activity.queryUpdate("SDKCallback", "OnUpdate", false);
        next();

        activity.logout("");
        next();
        activity.exit("SDKCallback", "OnExit");
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_POSITIVE);
        next();
    }

    /**
     * Recurses with the relative path in prefix so each cached file is compared with the same path
     * under RESOURCES, e.g. maps/level2.txt with stubs/res/maps/level2.txt; a cached file with no
     * served counterpart makes readAllBytes throw.
     */
    private static void printCache(File dir, String prefix) throws Exception {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                printCache(file, prefix + file.getName() + "/");
            } else {
                String md5 = md5(file), served = md5(new File(RESOURCES, prefix + file.getName()));
                System.out.println("cached " + prefix + file.getName() + " md5 " + md5 + (md5.equals(served) ? " (as served)" : " (differs)"));
            }
        }
    }

    /**
     * b & 0xff turns each byte into 0 to 255 and %02x pads it to two lowercase digits, so 0xAB
     * gives "ab" and the 16-byte digest becomes 32 characters.
     */
    private static String md5(File file) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}

package com.syroro.mangosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import stub.SdkServer;

/**
 * Plays Unity's part for the tests and the example: the game's main activity is started as
 * Android starts it, its public methods are called, and the messages that Unity would get are
 * read from the log of the UnityPlayer stand-in. The server stand-in answers the SDK's URLs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityHost {
    static final File RESOURCES = new File("stubs/res");

    protected ActivityController<MangoMainActivity> controller;
    protected MangoMainActivity activity;
    private int read = 0;
    private AlertDialog pressed;

    @Before
    public void startHost() throws Exception {
        SdkServer.start(RESOURCES);
        SdkServer.requests.clear();
        open();
    }

    /** MangoSdk is one instance per process: the next test starts with a new one, as a new process would. */
    @After
    public void stopHost() throws Exception {
        Field instance = MangoSdk.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected void open() {
        controller = Robolectric.buildActivity(MangoMainActivity.class).setup();
        activity = controller.get();
    }

    /** Starts the plug-in again as MGApplication does, with one manifest meta-data value changed. */
    protected void restartWith(String key, Object value) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        Bundle metaData = new Bundle(info.applicationInfo.metaData);
        if (value instanceof Integer) {
            metaData.putInt(key, (Integer) value);
        } else {
            metaData.putString(key, (String) value);
        }
        info.applicationInfo.metaData = metaData;
        MangoSdk.getInstance().InitPlugin(app);
        open();
    }

    /** Runs the main looper, with its clock, until the condition holds. */
    protected void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Unity's next message: "receiver method json". */
    protected String next() {
        await("a message to Unity", () -> ShadowLog.getLogsForTag(UnityPlayer.TAG).size() > read);
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).get(read++).msg;
    }

    /** The json of Unity's next message, which must go to receiver. */
    protected String next(String receiver) {
        String[] message = next().split(" ", 3);
        assertEquals(receiver, message[0]);
        return message[2];
    }

    protected JSONObject answer(String receiver) throws Exception {
        return new JSONObject(next(receiver));
    }

    protected int code(String receiver) throws Exception {
        return answer(receiver).getInt("code");
    }

    /** Runs what is pending, and checks that Unity got no message. */
    protected void assertNoMessage() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        if (logs.size() > read) {
            fail("unexpected message " + logs.get(read).msg);
        }
    }

    /** Waits for a new dialog and presses one of its buttons, as the player would. */
    protected AlertDialog press(int button) {
        await("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != pressed && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        pressed = ShadowAlertDialog.getLatestAlertDialog();
        pressed.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return pressed;
    }

    protected void init() throws Exception {
        activity.setUserCallback("User", "OnUser");
        activity.init("Init", "OnInit");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(next("Init").contains("\"code\":0"));
    }

    protected JSONObject login() throws Exception {
        init();
        activity.login("custom");
        press(AlertDialog.BUTTON_POSITIVE);
        return answer("User");
    }
}

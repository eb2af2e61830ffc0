/*
 * Checks that resource checking and downloading behave as the game sees them through
 * MangoMainActivity's queryUpdate and downloadFullRes, with SdkServer serving the files the cache
 * is compared against. Tests read answers with UnityHost's next and wait on shared preferences,
 * SdkServer.requests and the live thread list. They then compare cached files byte for byte with
 * the served ones. The @After hook waits for the download thread to end, so one test's background
 * download cannot write into the next test's cache.
 */
package com.syroro.mangosdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stub.SdkServer;

/** queryUpdate and downloadFullRes, called as Unity calls MangoMainActivity, against the resource server stand-in. */
public class ResourceDownloadTest extends UnityHost {
    /**
     * The files the download must cache; one name holds a space and two sit in a subdirectory, so
     * nested paths and spaces are both exercised.
     */
    private static final String[] NAMES = {"config.txt", "maps/level 1.txt", "maps/level2.txt"};

    /**
     * Where the download puts a resource: "maps/level2.txt" becomes filesDir/bwbx/maps/level2.txt.
     */
    private static File cached(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "bwbx/" + name);
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Makes the active network a connected Wi-Fi one, so downloadFullRes then runs with no dialog
     * to press, as the first and last tests rely on.
     */
    private static void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** BwbxUtil starts no new download while the last one's thread still runs. */
    private static boolean downloadThreadEnded() {
        // A thread counts by its class's simple name alone, so any live thread of a class named
        // AutoDownloadThread keeps this false.
        return Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getClass().getSimpleName().equals("AutoDownloadThread"));
    }

    /**
     * Done means three things at once: the success flag in excl_lb_dloadInfo, a recorded request
     * ending in the type=2 statistics URL, and no download thread left; the flag alone could let a
     * test move on while the thread still runs.
     */
    private void awaitFinished() {
        await("the download", () -> prefs("excl_lb_dloadInfo").getBoolean("success", false)
                && SdkServer.requests.stream().anyMatch(request -> request.endsWith("statistics?type=2&packageName=com.jallevio.kos.uc"))
                && downloadThreadEnded());
    }

    /**
     * Runs after every test, failed ones included, so a download still running cannot carry its
     * writes into the next test.
     */
    @After
    public void awaitDownloadThread() {
        await("the download thread", ResourceDownloadTest::downloadThreadEnded);
    }

    /**
     * The name is the assertion message, so a failure says which file differs; a missing file
     * fails earlier, with an exception from readAllBytes.
     */
    private static void assertCached(File served, String... names) throws Exception {
        for (String name : names) {
            assertArrayEquals(name, Files.readAllBytes(new File(served, name).toPath()), Files.readAllBytes(cached(name).toPath()));
        }
    }

    @Test
    public void queryUpdateCountsWhatTheCacheLacks() throws Exception {
        // queryUpdate answers, as a string, the count of files the cache lacks: 3 with an empty
        // cache, 0 after a full download.
        activity.queryUpdate("Res", "OnUpdate", false);
        assertEquals("3", next("Res"));

        onWifi();
        activity.downloadFullRes();
        awaitFinished();
        assertCached(RESOURCES, NAMES);
        // The download also reports a type=1 statistic, beside the type=2 one that awaitFinished
        // waits for.
        assertTrue(SdkServer.requests.contains("/res/statistics?type=1&packageName=com.jallevio.kos.uc"));
        activity.queryUpdate("Res", "OnUpdate", false);
        assertEquals("0", next("Res"));

        // With bwbxUrl pointing at a path that serves nothing, the query answers -1 instead of a
        // count.
        restartWith("bwbxUrl", "http://res.sdkserver.example:8080/none/");
        activity.queryUpdate("Res", "OnUpdate", true);
        assertEquals("-1", next("Res"));
    }

    @Test
    public void onMobileDataTheDownloadWaitsForThePlayer() throws Exception {
        // Off Wi-Fi, the first positive press only shows a toast and caches nothing.
        activity.queryUpdate("Res", "OnUpdate", true);
        assertEquals("3", next("Res"));
        press(AlertDialog.BUTTON_POSITIVE);
        await("not on Wi-Fi", () -> ShadowToast.shownToastCount() == 1);
        assertFalse(cached(NAMES[0]).exists());

        // The second positive press, on the next dialog, starts the download.
        press(AlertDialog.BUTTON_POSITIVE);
        awaitFinished();
        assertCached(RESOURCES, NAMES);

        // Once the player has agreed, a later downloadFullRes fetches a deleted file without any
        // further dialog.
        cached(NAMES[1]).delete();
        activity.downloadFullRes();
        await("the agreed download", () -> cached(NAMES[1]).exists());
        assertCached(RESOURCES, NAMES[1]);
    }

    @Test
    public void md5MismatchLeavesNoFileAndTurnsToTheBackupPath() throws Exception {
        // A copy of the resources is served so one file can be changed after the list has been
        // fetched.
        File served = Files.createTempDirectory("res").toFile();
        for (String name : NAMES) {
            new File(served, name).getParentFile().mkdirs();
            Files.copy(new File(RESOURCES, name).toPath(), new File(served, name).toPath());
        }
        SdkServer.start(served);
        activity.downloadFullRes();
        await("the list", () -> ShadowToast.shownToastCount() == 1);
        // config.txt changes after the first toast, so its bytes no longer match the checksum the
        // list gave for it.
        Files.write(new File(served, NAMES[0]).toPath(), "changed".getBytes());
        press(AlertDialog.BUTTON_POSITIVE);
        await("the failed download", () -> ShadowToast.shownToastCount() == 2);

        // The mismatched file is not kept and the others are; config.txt was asked for on the main
        // path, a later file came from res_bk, and usePathBk is left set.
        assertFalse(cached(NAMES[0]).exists());
        assertCached(served, NAMES[1], NAMES[2]);
        assertTrue(SdkServer.requests.contains("/res/config.txt"));
        assertTrue(SdkServer.requests.contains("/res_bk/maps/level 1.txt"));
        assertTrue(prefs("excl_lb_domain").getBoolean("usePathBk", false));
    }

    @Test
    public void afterAnAppUpdateLeftoversAndOutdatedFilesGoWhileGoodOnesStay() throws Exception {
        // Seeds the cache as an earlier app version would leave it: an outdated config.txt, a
        // partial .dload file, a good level2.txt, and a different lastVersionBwbx.
        cached("maps").mkdirs();
        Files.write(cached(NAMES[0]).toPath(), "outdated".getBytes());
        Files.write(cached("maps/old.dload").toPath(), "partial".getBytes());
        Files.copy(new File(RESOURCES, NAMES[2]).toPath(), cached(NAMES[2]).toPath());
        prefs("excl_lb_extractInfo").edit().putString("lastVersionBwbx", "previous").commit();

        onWifi();
        activity.downloadFullRes();
        awaitFinished();
        assertCached(RESOURCES, NAMES);
        // The leftover .dload is removed, and level2.txt, already matching, is never requested
        // again.
        assertFalse(cached("maps/old.dload").exists());
        assertFalse(SdkServer.requests.contains("/res/maps/level2.txt"));
    }
}

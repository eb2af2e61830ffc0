/*
 * Manages the resource cache under the app's files/bwbx directory. It fetches the JSON resource
 * list into fileNames and md5s, counts or deletes cached files whose MD5 differs, downloads single
 * URLs with byte counts or negative error codes, and starts the download thread. init must run
 * first, because context, handler and downloadActivity are set only there and nearly every other
 * method reads them. Worker threads reach the player through handler, which shows the dialogs and
 * the toast on the main looper. A retry is signalled back to a waiting thread by notifying
 * retryLock.
 */
package com.galtenor.kxqp.sdk.bwbx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.galtenor.kxqp.sdk.SdkSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * State and helpers of the full resource download that AutoDownloadThread runs. The resource list
 * ("filelist" under the base URL) is a JSON array of {"name", "md5"}; each name is downloaded from
 * the base URL (meta-data bwbxUrl), or from the backup URL (bwbxUrlBk) once a download failed.
 */
public class BwbxUtil {
    private static final String TAG = "lbplatform BwbxUtil";
    static final boolean DEBUG = true;

    private static final String LIST_NAME = "filelist";
    private static final String META_BASE_URL = "bwbxUrl";
    private static final String META_BACKUP_URL = "bwbxUrlBk";
    /**
     * Used for both the connect and the read timeout in download. A stalled read therefore fails
     * after 10 seconds and is reported as ERR_IO.
     */
    private static final int TIME_OUT = 10000;

    // 错误码：HTTP错误状态、读写失败、MD5不符、重命名失败
    static final long ERR_HTTP_STATUS = -1;
    /**
     * These codes are negative, so they can never be mistaken for a byte count from download. Only
     * ERR_HTTP_STATUS and ERR_IO are returned by download itself.
     */
    static final long ERR_IO = -2;
    static final long ERR_MD5_MIS = -3;
    static final long ERR_RENAME_FAIL = -4;

    // 每个文件的尝试次数
    static final int DOWNLOAD_TRIES = 3;
    // 失败时报告的下载方式：1自动下载完整资源
    static final int DOWNLOAD_TYPE_AUTO = 1;

    // handler的消息：询问下载（arg2 1非Wi-Fi，2 Wi-Fi断开）、询问重试（arg1错误码）、下载未完成提示
    static final int MSG_ASK_DOWNLOAD = 4;
    /**
     * Only the handler built in init reads these codes. For MSG_ASK_RETRY the error code travels
     * in arg1, cast to int.
     */
    private static final int MSG_ASK_RETRY = 5;
    private static final int MSG_UNFINISHED = 6;
    /**
     * This key is stored through SdkSettings and is set to false once the player accepts a
     * mobile-network download in askDownload.
     */
    static final String FIRST_DIALOG_KEY = "SHOW_FIRST_DIALOG_WITHOUT_WIFI_BWBX";

    /**
     * Holds the application context, so keeping it in a static field does not hold on to an
     * activity. It stays null until init runs.
     */
    public static Context context;
    // 资源列表中的文件名，及各自的MD5
    static List<String> fileNames = new ArrayList<String>();
    /**
     * loadList replaces this map as a whole. If a name appears twice in the list, the later MD5
     * wins here while fileNames keeps both entries.
     */
    private static Map<String, String> md5s = new HashMap<String, String>();

    // 当前文件剩余尝试次数；已下载文件数；正在下载的文件；跳过的文件
    static int triesLeft;
    static int downloadedCount;
    static String downloadingFile;
    static String skippedFile;
    // fileLock保护downloadingFile、skippedFile与waitForRetry，retryLock用于等待重试
    static final Object fileLock = new Object();
    /**
     * askRetry wakes a waiter with a single notify, so only one thread blocked on this lock
     * resumes per press.
     */
    static final Object retryLock = new Object();
    // 取消下载；失败后等待玩家重试；使用备用地址
    static boolean canceled;
    static boolean waitForRetry;
    /**
     * Each init reloads this flag from preferences, so a true set only in memory by
     * switchToBackupUrl is replaced on the next init.
     */
    static boolean useBackupUrl;
    static Handler handler;

    // 发起下载的Activity，对话框显示在其上
    private static Activity downloadActivity;
    /**
     * Marked volatile so the isAlive check in downloadFullRes sees a thread assigned on another
     * thread. It holds the list-loading thread first and is then replaced by the download thread
     * in start.
     */
    private static volatile Thread downloadThread;

    /**
     * Keeps the activity and the application context, and reads whether the backup URL is in use.
     */
    public static void init(Activity activity) {
        // Every call replaces the activity, context, flag and handler, so dialogs appear on the
        // activity passed most recently.
        downloadActivity = activity;
        context = activity.getApplicationContext();
        useBackupUrl = context.getSharedPreferences("excl_lb_domain", Context.MODE_MULTI_PROCESS).getBoolean("usePathBk", false);
        // Bound to the main looper explicitly, so dialogs and toasts run on the UI thread even
        // when messages are sent from workers.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_ASK_DOWNLOAD) {
                    askDownload(msg.arg2);
                } else if (msg.what == MSG_ASK_RETRY) {
                    askRetry(msg.arg1);
                } else if (msg.what == MSG_UNFINISHED) {
                    Toast.makeText(context, "资源下载未完成", Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Unless a download is running, fetches the resource list and starts AutoDownloadThread(true).
     */
    public static synchronized void downloadFullRes(Activity activity) {
        // Together with synchronized, this check stops a second download. Because start reassigns
        // downloadThread before the loader thread ends, both the list-loading phase and the
        // download phase are covered.
        if (downloadThread != null && downloadThread.isAlive()) {
            Log.d(TAG, "download running");
            return;
        }
        init(activity);
        downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (loadList()) {
                    start(true);
                } else {
                    // When the list fails, no download thread starts and the player only sees the
                    // unfinished toast.
                    notifyUnfinished();
                }
            }
        });
        downloadThread.start();
    }

    /**
     * Fetches the resource list from the resource server into fileNames.
     */
    public static boolean loadList() {
        File list = null;
        try {
            // The list goes to a uniquely named temp file in the cache directory. The finally
            // block deletes it whether parsing worked or not.
            list = File.createTempFile(LIST_NAME, null, context.getCacheDir());
            // A return of 0 counts as failure as well, so an empty list body is rejected just like
            // an HTTP or IO error.
            if (download(list.getPath(), getBaseUrl() + LIST_NAME) <= 0) {
                return false;
            }
            JSONArray files = new JSONArray(new String(java.nio.file.Files.readAllBytes(list.toPath()), "utf-8"));
            List<String> names = new ArrayList<String>();
            Map<String, String> sums = new HashMap<String, String>();
            // If any entry lacks name or md5, a JSONException returns false. The previous
            // fileNames and md5s then stay, because both are replaced only after the whole loop
            // succeeds.
            for (int index = 0; index < files.length(); index++) {
                JSONObject file = files.getJSONObject(index);
                names.add(file.getString("name"));
                sums.put(file.getString("name"), file.getString("md5"));
            }
            md5s = sums;
            fileNames = names;
            return true;
        } catch (Exception e) {
            Log.e(TAG, "load list failed: " + e);
            return false;
        } finally {
            if (list != null) {
                list.delete();
            }
        }
    }

    /**
     * @return the number of listed files that the cache lacks or holds with another MD5
     */
    public static int getUpdateCount() {
        // Example: a list of three names where one file is absent and one holds another MD5 gives
        // 2. An empty or never-loaded list gives 0.
        int count = 0;
        for (String name : fileNames) {
            // a missing file has no MD5, so checkMd5() is false for it too
            if (!checkMd5(name, getCachePath(context) + name)) {
                count++;
            }
        }
        return count;
    }

    public static String getCachePath(Context context) {
        // The trailing slash lets a listed name, which may contain subdirectories, be appended
        // directly.
        return new File(context.getFilesDir(), "bwbx").getPath() + "/";
    }

    /**
     * @return the base URL of the resources, or the backup URL once useBackupUrl is set
     */
    public static String getBaseUrl() {
        // A missing meta-data bundle throws inside the try and yields an empty string, as does a
        // missing key. download then gets a relative URL that fails with ERR_IO.
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString(useBackupUrl ? META_BACKUP_URL : META_BASE_URL, "");
        } catch (Exception e) {
            Log.e(TAG, "no resource url: " + e);
            return "";
        }
    }

    /**
     * @return the name with each path segment encoded for a URL
     */
    static String encodeName(String name) {
        // Example: "img/a b+c.png" becomes "img/a%20b%2Bc.png". URLEncoder turns a space into "+"
        // and a literal "+" into %2B, so the replace touches only the spaces. A leading slash is
        // dropped, because the first empty segment adds nothing.
        StringBuilder sb = new StringBuilder();
        try {
            for (String segment : name.split("/")) {
                sb.append(sb.length() > 0 ? "/" : "").append(URLEncoder.encode(segment, "utf-8").replace("+", "%20"));
            }
        } catch (IOException e) {
            Log.e(TAG, "encode " + name + " failed: " + e);
        }
        return sb.toString();
    }

    /**
     * Downloads url into the file at path.
     * @return the byte count, or ERR_HTTP_STATUS / ERR_IO
     */
    static long download(String path, String url) {
        HttpURLConnection conn = null;
        try {
            // A malformed URL throws MalformedURLException, which is an IOException, and is
            // reported as ERR_IO.
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIME_OUT);
            conn.setReadTimeout(TIME_OUT);
            // Only 200 is accepted; any other status returns before the target file is touched.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ERR_HTTP_STATUS;
            }
            File file = new File(path);
            // Creates the subdirectories that a listed name such as a/b/c.png needs under the
            // cache path.
            file.getParentFile().mkdirs();
            long length = 0;
            // Both streams close on exit. If reading fails partway, the bytes already written stay
            // in the file, and the method returns ERR_IO.
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    length += read;
                }
            }
            return length;
        } catch (IOException e) {
            Log.e(TAG, "download " + url + " failed: " + e);
            return ERR_IO;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * @return whether the MD5 of the file at path equals the listed one of name
     */
    static boolean checkMd5(String name, String path) {
        // A name that is not listed always fails. The comparison ignores case, so upper-case list
        // entries match the lower-case hex that md5 produces.
        String md5 = md5s.get(name);
        return md5 != null && md5.equalsIgnoreCase(md5(new File(path)));
    }

    static void handleDownloadFailed(long code, int type, String url) {
        Log.e(TAG, String.format("download failed, code:%d, type:%d, url:%s", code, type, url));
    }

    static void downloadedProgress() {
        // The counter is not synchronized, and progress is logged against fileNames.size.
        downloadedCount++;
        Log.d(TAG, String.format("downloaded %d of %d", downloadedCount, fileNames.size()));
    }

    /**
     * Asks the player whether to retry after the failure code; a retry notifies retryLock.
     */
    static void requestRetry(long code) {
        Message msg = handler.obtainMessage(MSG_ASK_RETRY);
        // The error codes are small negatives, so the cast to int keeps their value.
        msg.arg1 = (int) code;
        handler.sendMessage(msg);
    }

    // 应用更新后：删除残留的.dload文件
    static void deleteUnfinishedFiles() {
        deleteDownloading(new File(getCachePath(context)));
    }

    // 应用更新后：删除MD5与列表不符的缓存文件
    static void deleteOutdatedFiles() {
        // Only existing files are checked. Missing ones are left for the download, and cached
        // files not named in the list are not touched.
        for (String name : fileNames) {
            String path = getCachePath(context) + name;
            if (new File(path).exists() && !checkMd5(name, path)) {
                Log.d(TAG, "delete outdated " + name);
                new File(path).delete();
            }
        }
    }

    // 列表中是否有文件不在缓存中
    static boolean hasMissingFiles() {
        // Checks existence only, not MD5. An empty list gives false.
        for (String name : fileNames) {
            if (!new File(getCachePath(context) + name).exists()) {
                return true;
            }
        }
        return false;
    }

    // 提示玩家下载未完成
    static void notifyUnfinished() {
        handler.sendEmptyMessage(MSG_UNFINISHED);
    }

    // 玩家已同意非Wi-Fi下载
    static void startOnMobileNetwork() {
        start(false);
    }

    // 改用备用地址
    static void switchToBackupUrl() {
        // The change is kept in memory only; getBaseUrl uses it until the next init rereads
        // preferences.
        useBackupUrl = true;
    }

    private static void start(boolean wifiOnly) {
        // Storing the thread lets the isAlive check in downloadFullRes see the running downloader.
        downloadThread = new AutoDownloadThread(wifiOnly);
        downloadThread.start();
    }

    private static void askDownload(int reason) {
        // With no activity, or one that is finishing, no dialog is shown and no download starts
        // from here.
        if (downloadActivity == null || downloadActivity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(downloadActivity).setTitle("资源下载")
                .setMessage(reason == 2 ? "Wi-Fi已断开，是否使用移动网络继续下载游戏资源？" : "当前不是Wi-Fi网络，是否使用移动网络下载游戏资源？")
                .setPositiveButton("立即下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Accepting clears the flag, then starts a download that may use mobile
                        // data. The later button does nothing.
                        SdkSettings.putBoolean(context, FIRST_DIALOG_KEY, false);
                        start(false);
                    }
                }).setNegativeButton("稍后", null).create().show();
    }

    private static void askRetry(int code) {
        // With no usable activity no dialog appears, and nothing here notifies retryLock.
        if (downloadActivity == null || downloadActivity.isFinishing()) {
            return;
        }
        // Not cancelable and with a single button, so the only way to close the dialog is to press
        // retry.
        new AlertDialog.Builder(downloadActivity).setTitle("资源下载").setCancelable(false)
                .setMessage(String.format("资源下载失败(%d)，是否重试？", code))
                .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        synchronized (retryLock) {
                            // notify must be called while holding retryLock. It wakes one thread
                            // waiting on that lock.
                            retryLock.notify();
                        }
                    }
                }).create().show();
    }

    private static void deleteDownloading(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDownloading(file);
                } else if (file.getName().endsWith(".dload")) {
                    file.delete();
                }
            }
        }
    }

    private static String md5(File file) {
        StringBuilder sb = new StringBuilder();
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            for (byte b : digest.digest()) {
                // Masking with 0xff keeps negative bytes positive, so each of the 16 digest bytes
                // becomes exactly two lower-case hex digits, 32 characters in all.
                sb.append(String.format("%02x", b & 0xff));
            }
        } catch (Exception e) {
            // Any error, such as a missing file, returns an empty string, which checkMd5 compares
            // like any other value.
            return "";
        }
        return sb.toString();
    }
}

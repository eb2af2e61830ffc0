package com.galtenor.kxqp.sdk.bwbx;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Message;
import android.util.Log;

import com.galtenor.kxqp.sdk.GameUtilBuild;
import com.galtenor.kxqp.sdk.SdkSettings;

import java.io.File;

/**
 * Downloads every name in BwbxUtil.fileNames into the cache path. Each file is written to
 * "<name>.dload" and renamed to "<name>" only after the length and MD5 checks pass. With wifiOnly
 * set, the run stops once the active network is not Wi-Fi.
 */
final class AutoDownloadThread extends Thread{


    final boolean wifiOnly;
    AutoDownloadThread(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
    }

    @Override
    public final void run() {
        if (new File(BwbxUtil.getCachePath(BwbxUtil.context)).exists()) {
            BwbxUtil.downloadedCount = GameUtilBuild.getFilesCount(new File(BwbxUtil.getCachePath(BwbxUtil.context)));
            Log.d("lbplatform BwbxUtil", "last count:" +BwbxUtil.downloadedCount);
        }
        // MODE_MULTI_PROCESS exists only from HONEYCOMB (API 11), so earlier releases fall back to
        // MODE_PRIVATE.
        SharedPreferences extractInfo = BwbxUtil.context.getSharedPreferences("excl_lb_extractInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        String lastVersion = extractInfo.getString("lastVersionBwbx", null);
        // The package file's modification time serves as the install stamp, so it changes whenever
        // the app is reinstalled or updated.
        String currentVersion = String.valueOf(new File(BwbxUtil.context.getPackageResourcePath()).lastModified());


        Log.d("lbplatform BwbxUtil", "lastVersion:" + lastVersion + ", currentVersion:" + currentVersion);
        if (currentVersion != null && !currentVersion.equals(lastVersion)) {
            // A null lastVersion means a first run, so the stamp is stored without the cache steps
            // or clearing baseUrl.
            if (lastVersion != null) {
                Log.d("lbplatform BwbxUtil", "check cache");
                BwbxUtil.deleteUnfinishedFiles();
                BwbxUtil.deleteOutdatedFiles();
                BwbxUtil.context.getSharedPreferences("excl_lb_domain", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().remove("baseUrl").commit();
            }
            extractInfo.edit().putString("lastVersionBwbx", currentVersion).commit();
        }

        SharedPreferences downloadInfo = BwbxUtil.context.getSharedPreferences("excl_lb_dloadInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        // After a finished run, the thread returns early only while the cache folder exists and
        // hasMissingFiles returns false. Otherwise both flags are cleared, so the run repeats and the
        // start statistic is sent again.
        if (downloadInfo.getBoolean("success", false)) {
            if (new File(BwbxUtil.getCachePath(BwbxUtil.context)).exists() && !BwbxUtil.hasMissingFiles()) {
                Log.d("lbplatform BwbxUtil", "load finished");
                return;
            }
            downloadInfo.edit().putBoolean("downloadStartStatistics", false).commit();
            downloadInfo.edit().putBoolean("success", false).commit();
        }

        // The start statistic (1) goes out once per cycle, because this flag is cleared only when
        // a cycle ends in success.
        if(!downloadInfo.getBoolean("downloadStartStatistics", false)) {
            GameUtilBuild.getIntance().bwbxDownloadStatistics(1);
            downloadInfo.edit().putBoolean("downloadStartStatistics", true).commit();
        }

        ConnectivityManager cm = (ConnectivityManager) BwbxUtil.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (!(netInfo != null && netInfo.isConnected())) {
            Log.d("lbplatform BwbxUtil", "network not available");
            BwbxUtil.notifyUnfinished();
            return;
        }
        if (wifiOnly) {
            if (!(netInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
                Log.d("lbplatform BwbxUtil", "wifi not available");
                BwbxUtil.notifyUnfinished();

				if (SdkSettings.getBoolean(BwbxUtil.context, BwbxUtil.FIRST_DIALOG_KEY, true)) {
	                // Removing any pending MSG_ASK_DOWNLOAD first keeps at most one queued. arg2 1 marks
	                // the check before the loop and 2 marks Wi-Fi lost during it.
	                BwbxUtil.handler.removeMessages(BwbxUtil.MSG_ASK_DOWNLOAD);
	                Message msg = BwbxUtil.handler.obtainMessage(BwbxUtil.MSG_ASK_DOWNLOAD);
	                msg.arg2 = 1;
	                BwbxUtil.handler.sendMessageDelayed(msg, 8000);
	            }else{
	            	BwbxUtil.startOnMobileNetwork();
	            }
                return;
            }
        }


        boolean success = true;
        // canceled is checked before each file, so a cancel takes effect between files, never in the
        // middle of one.
        for (String name : BwbxUtil.fileNames) {
            if (BwbxUtil.canceled) {
                success = false;
                Log.d("lbplatform BwbxUtil", "cancel download");
                break;
            }
            netInfo = cm.getActiveNetworkInfo();
            if (!(netInfo != null && netInfo.isConnected())) {
                // Marked as failed, but the download of this file is still attempted
                Log.d("lbplatform BwbxUtil", "network not available now");
                success = false;
            } else if (wifiOnly) {
                if (!(netInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
                    Log.d("lbplatform BwbxUtil", "wifi not available now");
                    success = false;
                    BwbxUtil.handler.removeMessages(BwbxUtil.MSG_ASK_DOWNLOAD);
                    Message msg = BwbxUtil.handler.obtainMessage(BwbxUtil.MSG_ASK_DOWNLOAD);
                    msg.arg2 = 2;
                    BwbxUtil.handler.sendMessageDelayed(msg, 0);
                    break;
                }
            }
			if (BwbxUtil.DEBUG) Log.d("lbplatform BwbxUtil", "f=" + name);
            // triesLeft is reset to DOWNLOAD_TRIES for each file and lowered on each failure while
            // waitForRetry is set. A file therefore gets DOWNLOAD_TRIES attempts: 3 gives three tries
            // with two waits.
            BwbxUtil.triesLeft = BwbxUtil.DOWNLOAD_TRIES;
            // For name = "abc" this is "<cache>abc.dload"; cutting at the last '.' below gives
            // "<cache>abc".
            String path = BwbxUtil.getCachePath(BwbxUtil.context) + name + ".dload";
            File file = new File(path);
            File finalFile = new File(path.substring(0, path.lastIndexOf('.')));
            // A file already under its final name is skipped. A leftover partial .dload is deleted
            // so the download starts from zero.
            if (!finalFile.exists()) {
                if (file.exists()) {
                    file.delete();
                }

                // The compare with skippedFile and the store into downloadingFile happen under
                // fileLock, so no other holder of fileLock sees them half done. A match skips the
                // file without changing success.
                synchronized (BwbxUtil.fileLock) {
                    if (name.equals(BwbxUtil.skippedFile)) {
                        continue;
                    } else {
                        BwbxUtil.downloadingFile = name;
                    }

                }

                String strUrl = BwbxUtil.getBaseUrl() + BwbxUtil.encodeName(name);

                retry:
                while (true) {
                    long length = BwbxUtil.download(path, strUrl);
                    boolean md5Check = BwbxUtil.checkMd5(name, path);
                    if (!md5Check) {
                        // An MD5 mismatch replaces the length with ERR_MD5_MIS, so the failure
                        // path reports that code even when bytes arrived.
                        length = BwbxUtil.ERR_MD5_MIS;
                    }
                    if (BwbxUtil.DEBUG)
                        Log.d("lbplatform BwbxUtil", "auto download " + name + " length=" + length + " md5Check:" + md5Check);
                    if (length > 0 && md5Check) {
                        file.renameTo(finalFile);
                        // The rename result is judged by whether the final file exists.
                        if (!finalFile.exists()) {
                            Log.d("lbplatform BwbxUtil", "rename file failed: " + finalFile.getPath());
                            success = false;
                            BwbxUtil.handleDownloadFailed(BwbxUtil.ERR_RENAME_FAIL, BwbxUtil.DOWNLOAD_TYPE_AUTO, strUrl);
                        } else {
                            BwbxUtil.downloadedProgress();
                        }

                        synchronized (BwbxUtil.fileLock) {
                            if (BwbxUtil.waitForRetry) {
                                BwbxUtil.fileLock.notify();
                            }
                        }

                        break retry;
                    } else {
                        BwbxUtil.handleDownloadFailed(length, BwbxUtil.DOWNLOAD_TYPE_AUTO, strUrl);
                        if (!BwbxUtil.useBackupUrl) {
                            BwbxUtil.switchToBackupUrl();
                            BwbxUtil.context.getSharedPreferences("excl_lb_domain", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().putBoolean("usePathBk", true).commit();
                        }
                        synchronized (BwbxUtil.fileLock) {
                            if (BwbxUtil.waitForRetry) {
                                BwbxUtil.triesLeft--;
                                if (BwbxUtil.triesLeft > 0) {
                                    if (!BwbxUtil.useBackupUrl) {
                                        BwbxUtil.switchToBackupUrl();
                                        BwbxUtil.context.getSharedPreferences("excl_lb_domain", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().putBoolean("usePathBk", true).commit();
                                    }
                                    BwbxUtil.requestRetry(length);
                                } else {
                                    success = false;
                                    break retry;
                                }
                            } else {
                                Log.d("lbplatform BwbxUtil", "auto dload failed, skip " + name);
                                success = false;
                                break retry;
                            }
                        }
                        // Wait until a retry is signalled, then try the same file again. Every other way
                        // out of the block above breaks the loop; the wait is outside it, so fileLock is free.
                        synchronized (BwbxUtil.retryLock) {
                            try {
                                if (BwbxUtil.DEBUG)
                                    Log.d("lbplatform BwbxUtil", "downloadAll before retry...");
                                // Only a notify on retryLock elsewhere ends this wait. The 3 s
                                // sleep follows before the same URL is tried again.
                                // Any exception here is only printed, and the retry
                                // still runs.
                                BwbxUtil.retryLock.wait();
                                Thread.sleep(3000);
                                if (BwbxUtil.DEBUG)
                                    Log.d("lbplatform BwbxUtil", "downloadAll after retry...");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        // success stays true only if no cancel, network loss or exhausted retry occurred. On
        // success the start flag is cleared, so the next cycle reports its start again.
        if (success) {
            Log.d("lbplatform BwbxUtil", "load finish");
            downloadInfo.edit().putBoolean("success", true).commit();
            GameUtilBuild.getIntance().bwbxDownloadStatistics(2);
            downloadInfo.edit().putBoolean("downloadStartStatistics", false).commit();
        } else {
            BwbxUtil.notifyUnfinished();
        }
    }

}

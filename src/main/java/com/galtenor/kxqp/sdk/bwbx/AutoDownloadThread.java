package com.galtenor.kxqp.sdk.bwbx;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Message;
import android.util.Log;

import com.galtenor.kxqp.sdk.GameUtilBuild;
import com.galtenor.kxqp.sdk.j;

import java.io.File;
import java.util.List;

/**
 * Downloads every name in BwbxUtil.k into the cache path. Each file is written to "<name>.dload"
 * and renamed to "<name>" only after the length and MD5 checks pass. With wifiOnly set, the run
 * stops once the active network is not Wi-Fi.
 */
final class AutoDownloadThread extends Thread{


    final boolean wifiOnly;
    AutoDownloadThread(boolean w) {
        this.wifiOnly = w;
    }

    @Override
    public final void run() {
        if (new File(BwbxUtil.getCachePath(BwbxUtil.c)).exists()) {
            BwbxUtil.F = GameUtilBuild.getFilesCount(new File(BwbxUtil.getCachePath(BwbxUtil.c)));
            Log.d("lbplatform BwbxUtil", "last count:" +BwbxUtil.F);
        }
        // MODE_MULTI_PROCESS exists only from API 11, so earlier releases fall back to mode 0.
        SharedPreferences spe = BwbxUtil.c.getSharedPreferences("excl_lb_extractInfo", Build.VERSION.SDK_INT < 11 ? 0 : Context.MODE_MULTI_PROCESS);
        String lastVersion = spe.getString("lastVersionBwbx", null);
        // The package file's modification time serves as the install stamp, so it changes whenever
        // the app is reinstalled or updated.
        String currentVersion = String.valueOf(new File(BwbxUtil.c.getPackageResourcePath()).lastModified());


        Log.d("lbplatform BwbxUtil", "lastVersion:" + lastVersion + ", currentVersion:" + currentVersion);
        if (currentVersion != null && !currentVersion.equals(lastVersion)) {
            // A null lastVersion means a first run, so the stamp is stored without the cache steps
            // or clearing baseUrl.
            if (lastVersion != null) {
                Log.d("lbplatform BwbxUtil", "check cache");
                BwbxUtil.access$2300();
                BwbxUtil.access$2400();
                BwbxUtil.c.getSharedPreferences("excl_lb_domain", Build.VERSION.SDK_INT < 11 ? 0 : Context.MODE_MULTI_PROCESS).edit().remove("baseUrl").commit();
            }
            spe.edit().putString("lastVersionBwbx", currentVersion).commit();
        }

        SharedPreferences spe1 = BwbxUtil.c.getSharedPreferences("excl_lb_dloadInfo", Build.VERSION.SDK_INT < 11 ? 0 : Context.MODE_MULTI_PROCESS);
        // After a finished run, the thread returns early only while the cache folder exists and
        // access$2500 returns false. Otherwise both flags are cleared, so the run repeats and the
        // start statistic is sent again.
        if (spe1.getBoolean("success", false)) {
            if (new File(BwbxUtil.getCachePath(BwbxUtil.c)).exists() && BwbxUtil.access$2500() == false) {
                Log.d("lbplatform BwbxUtil", "load finished");
                return;
            }
            spe1.edit().putBoolean("downloadStartStatistics", false).commit();
            spe1.edit().putBoolean("success", false).commit();
        }

        // The start statistic (1) goes out once per cycle, because this flag is cleared only when
        // a cycle ends in success.
        if(!spe1.getBoolean("downloadStartStatistics", false)) {
            GameUtilBuild.getIntance().bwbxDownloadStatistics(1);
            spe1.edit().putBoolean("downloadStartStatistics", true).commit();
        }

        ConnectivityManager cm = (ConnectivityManager) BwbxUtil.c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (!(netInfo != null && netInfo.isConnected())) {
            Log.d("lbplatform BwbxUtil", "network not available");
            BwbxUtil.access$2600();
            return;
        }
        if (wifiOnly) {
            if (!(netInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
                Log.d("lbplatform BwbxUtil", "wifi not available");
                BwbxUtil.access$2600();

				if (j.a(BwbxUtil.c, "SHOW_FIRST_DIALOG_WITHOUT_WIFI_BWBX", true)) {
	                // Removing any pending message 4 first keeps at most one queued. arg2 1 marks
	                // the check before the loop and 2 marks Wi-Fi lost during it.
	                BwbxUtil.Y.removeMessages(4);
	                Message msg = BwbxUtil.Y.obtainMessage(4);
	                msg.arg2 = 1;
	                BwbxUtil.Y.sendMessageDelayed(msg, 8000);
	            }else{
	            	BwbxUtil.access$2100();
	            }
                return;
            }
        }


        boolean success = true;
        // R is checked before each file, so a cancel takes effect between files, never in the
        // middle of one.
        for (String f : (List<String>) BwbxUtil.k) {
            if (BwbxUtil.R) {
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
                    BwbxUtil.Y.removeMessages(4);
                    Message msg = BwbxUtil.Y.obtainMessage(4);
                    msg.arg2 = 2;
                    BwbxUtil.Y.sendMessageDelayed(msg, 0);
                    break;
                }
            }
			if (BwbxUtil.DEBUG) Log.d("lbplatform BwbxUtil", "f=" + f);
            // H is reset to x for each file and lowered on each failure while n is set. A file
            // therefore gets x attempts: x = 3 gives three tries with two waits.
            BwbxUtil.H = BwbxUtil.x;
            // For f = "abc" this is "<cache>abc.dload"; cutting at the last '.' below gives
            // "<cache>abc".
            String path = new StringBuffer(BwbxUtil.getCachePath(BwbxUtil.c)).append(f).append(".dload").toString();
            File file = new File(path);
            File file2 = new File(path.substring(0, path.lastIndexOf('.')));
            // A file already under its final name is skipped. A leftover partial .dload is deleted
            // so the download starts from zero.
            if (!file2.exists()) {
                if (file.exists()) {
                    file.delete();
                }

                StringBuffer sb;

                // The compare with g and the store into f happen under lock i, so no other holder
                // of i sees them half done. A match skips the file without changing success.
                synchronized (BwbxUtil.i) {
                    if (f.equals(BwbxUtil.g)) {
                        continue;
                    } else {
                        BwbxUtil.f = f;
                    }

                }

                sb = new StringBuffer(BwbxUtil.C()).append(BwbxUtil.d(f));

                String strUrl = sb.toString();

                retry:
                while (true) {
                    long length = BwbxUtil.d(path, strUrl);
                    boolean md5Check = BwbxUtil.e(f, path);
                    if (!md5Check) {
                        // An MD5 mismatch replaces the length with ERR_MD5_MIS, so the failure
                        // path reports that code even when bytes arrived.
                        length = BwbxUtil.ERR_MD5_MIS;
                    }
                    if (BwbxUtil.DEBUG)
                        Log.d("lbplatform BwbxUtil", "auto download " + f + " length=" + length + " md5Check:" + md5Check);
                    if (length > 0 && md5Check) {
                        file.renameTo(file2);
                        // The rename result is judged by whether the final file exists.
                        if (!file2.exists()) {
                            Log.d("lbplatform BwbxUtil", "rename file failed: " + file2.getPath());
                            success = false;
                            BwbxUtil.handleDownloadFailed(BwbxUtil.ERR_RENAME_FAIL, BwbxUtil.X, strUrl);
                        } else {
                            BwbxUtil.downloadedProgress();
                        }

                        synchronized (BwbxUtil.i) {
                            if (BwbxUtil.n) {
                                BwbxUtil.i.notify();
                            }
                        }

                        break retry;
                    } else {
                        BwbxUtil.handleDownloadFailed(length, BwbxUtil.X, strUrl);
                        if (!BwbxUtil.s) {
                            BwbxUtil.access$3600();
                            BwbxUtil.c.getSharedPreferences("excl_lb_domain", Build.VERSION.SDK_INT < 11 ? 0 : Context.MODE_MULTI_PROCESS).edit().putBoolean("usePathBk", true).commit();
                        }
                        synchronized (BwbxUtil.i) {
                            if (BwbxUtil.n) {
                                BwbxUtil.H--;
                                if (BwbxUtil.H > 0) {
                                    if (!BwbxUtil.s) {
                                        BwbxUtil.access$3600();
                                        BwbxUtil.c.getSharedPreferences("excl_lb_domain", Build.VERSION.SDK_INT < 11 ? 0 : Context.MODE_MULTI_PROCESS).edit().putBoolean("usePathBk", true).commit();
                                    }
                                    BwbxUtil.b(length);
                                } else {
                                    success = false;
                                    break retry;
                                }
                            } else {
                                Log.d("lbplatform BwbxUtil", "auto dload failed, skip " + f);
                                success = false;
                                break retry;
                            }
                        }
                        // Wait until a retry is signalled, then try the same file again. Every other way
                        // out of the block above breaks the loop; the wait is outside it, so i is free.
                        synchronized (BwbxUtil.h) {
                            try {
                                if (BwbxUtil.DEBUG)
                                    Log.d("lbplatform BwbxUtil", "downloadAll before retry...");
                                // Only a notify on h elsewhere ends this wait. The 3 s
                                // sleep follows before the same URL is tried again.
                                // Any exception here is only printed, and the retry
                                // still runs.
                                BwbxUtil.h.wait();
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
            spe1.edit().putBoolean("success", true).commit();
            GameUtilBuild.getIntance().bwbxDownloadStatistics(2);
            spe1.edit().putBoolean("downloadStartStatistics", false).commit();
        } else {
            BwbxUtil.access$2600();
        }
    }

}

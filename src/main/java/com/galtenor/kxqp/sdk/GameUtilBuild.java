/*
 * Provides a lazily created singleton that sends download statistics to the resource server, plus
 * a recursive file counter. The statistics call builds its URL from BwbxUtil's base URL and
 * context, so BwbxUtil.init must already have run; the request itself then goes out on a thread of
 * its own.
 */
package com.galtenor.kxqp.sdk;

import android.util.Log;

import com.galtenor.kxqp.sdk.bwbx.BwbxUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 资源下载的统计与文件工具
 */
public class GameUtilBuild {
    private static final String TAG = "lbplatform GameUtilBuild";
    private static final String COMMAND_STATISTICS = "statistics";
    private static final int TIME_OUT = 3000;

    private static GameUtilBuild instance;

    private GameUtilBuild() {
    }

    /**
     * The method is synchronized so that two first callers cannot each create an instance.
     */
    public static synchronized GameUtilBuild getIntance() {
        if (instance == null) {
            instance = new GameUtilBuild();
        }
        return instance;
    }

    /**
     * @return 目录下（含子目录）的文件数
     */
    public static int getFilesCount(File dir) {
        int count = 0;
        // listFiles returns null for a missing path or a plain file, and such a path counts as 0.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // A directory adds the count of its contents but not itself, so dir/a plus
                // dir/sub/b gives 2.
                count += file.isDirectory() ? getFilesCount(file) : 1;
            }
        }
        return count;
    }

    /**
     * 在工作线程上向资源服务器报告下载统计，失败只记录日志
     * @param type 1开始下载，2下载完成
     */
    public void bwbxDownloadStatistics(final int type) {
        // The URL is built on the caller's thread. With base URL <base> and type 1 it is
        // <base>statistics?type=1&packageName=<package>. A null BwbxUtil.context throws here
        // rather than inside the worker.
        final String url = String.format("%s%s?type=%d&packageName=%s", BwbxUtil.getBaseUrl(), COMMAND_STATISTICS, type,
                BwbxUtil.context.getPackageName());
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(TIME_OUT);
                    conn.setReadTimeout(TIME_OUT);
                    // getResponseCode sends the request and waits up to TIME_OUT for each phase.
                    // The body is never read, and any failure ends in the error log only.
                    Log.d(TAG, "statistics " + type + ": " + conn.getResponseCode());
                } catch (Exception e) {
                    Log.e(TAG, "statistics " + type + " failed: " + e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }
}

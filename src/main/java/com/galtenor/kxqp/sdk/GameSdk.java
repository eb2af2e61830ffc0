/*
 * Lets a game check for and start resource downloads. queryUpdate loads the resource list on a
 * worker thread, counts cached files that are missing or stale, reports that count, and can offer
 * a dialog whose confirm button calls downloadFullRes. Both entry points go through BwbxUtil,
 * whose shared static state is set up by its init.
 */
package com.galtenor.kxqp.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.galtenor.kxqp.sdk.bwbx.BwbxUtil;

/**
 * 游戏资源更新接口
 */
public class GameSdk {

    /**
     * 查询需要下载的资源文件数（缓存中缺少或MD5不同的列表文件），获取列表失败时为-1
     * @param showDialog 有需要下载的文件时，是否提示立即下载
     */
    public static void queryUpdate(final Activity activity, final IQueryUpdateCallback callback, final boolean showDialog) {
        // Runs on the caller's thread before the worker starts, so context and handler are set
        // before loadList reads them.
        BwbxUtil.init(activity);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int count = BwbxUtil.loadList() ? BwbxUtil.getUpdateCount() : -1;
                // The callback runs on the worker thread, not the UI thread. A value of -1 means
                // the list could not be fetched or parsed, and 0 means every listed file is cached
                // with a matching MD5.
                callback.onUpdateResult(count);
                // A count of 0 or -1 never shows the dialog, so the player is asked only when
                // something is actually missing or stale.
                if (showDialog && count > 0) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(activity).setTitle("资源更新")
                                    .setMessage(String.format("有%d个资源文件需要下载，是否立即下载？", count))
                                    .setPositiveButton("立即下载", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            downloadFullRes(activity);
                                        }
                                    }).setNegativeButton("稍后", null).create().show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 下载完整资源（仅在Wi-Fi下自动进行），已在下载时忽略
     */
    public static void downloadFullRes(Activity activity) {
        BwbxUtil.downloadFullRes(activity);
    }
}

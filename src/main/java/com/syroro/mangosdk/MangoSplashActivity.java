/*
 * Launch activity that shows a splash image from assets for three seconds and then opens
 * MangoMainActivity. If no image matches the current orientation, it hands the splash to
 * MangoSdk.splash instead and posts no timer. Each lifecycle callback first calls super and then
 * forwards to the MangoSdk singleton with this activity. The orientation is read and passed to the
 * SDK before the asset name is built, because that name depends on it.
 */
package com.syroro.mangosdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Mango启动界面
 */
public class MangoSplashActivity extends Activity {

    private Handler handler = new Handler();                            //处理器

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK's onCreate runs before the image check, so it runs on both the image path and
        // the plugin-splash path.
        MangoSdk.getInstance().onCreate(this);

        //设置横竖屏标识
        boolean orient = getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        // Only an exact SCREEN_ORIENTATION_LANDSCAPE counts as landscape. Any other requested
        // orientation, sensor-based ones included, is treated as portrait.
        MangoSdk.getInstance().setOrietation(orient);

        //获取启动图片，未配置则交由插件处理启动界面
        String splashName = "mango_splash_" + (orient ? "landscape" : "portrait");
        // For example, in landscape this looks for assets/mango_splash_landscape.png.
        Bitmap sp = getSplashBitmap(splashName);
        if(sp == null){
            // On this path no timer is posted, so leaving the splash depends entirely on the
            // plugin. Its splash must call onSplashFinish.
            MangoSdk.getInstance().splash(this);
            return;
        }

        //获取背景颜色
        int splashBkGndColor;
        String back = MangoUtil.getStringMetaData(this, "splashBackground");
        if(TextUtils.isEmpty(back))
            splashBkGndColor = Color.WHITE;
        else
            splashBkGndColor = Color.parseColor(back.replace("0x", "#"));

        //设置背景颜色
        View view = getWindow().getDecorView();
        view.setBackgroundColor(splashBkGndColor);

        //设置启动画面
        ImageView spView = new ImageView(this);
        spView.setImageBitmap(sp);
        addContentView(spView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        //是否缩放图片显示
        spView.setScaleType(MangoSdk.getInstance().isScaleSplashImage() ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.CENTER);

        // The splash stays up for 3000 ms before splashCallback runs.
        handler.postDelayed(splashCallback, 3000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MangoSdk.getInstance().onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MangoSdk.getInstance().onDestroy(this);
        // Removing the pending callback stops a destroyed splash from still starting the main
        // activity later.
        handler.removeCallbacks(splashCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MangoSdk.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MangoSdk.getInstance().onPause(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MangoSdk.getInstance().onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        MangoSdk.getInstance().onRestart(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MangoSdk.getInstance().onNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MangoSdk.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * 获取启动图片
     * @param imgName 图片文件名（需要先将图片放入assets目录中）
     * @return 图片Bitmap
     */
    private Bitmap getSplashBitmap(String imgName){
        Bitmap bitmap = null;
        // Try-with-resources closes the asset stream. A missing file throws, which is caught here,
        // and the method then returns null.
        try (InputStream inputStream = getApplication().getAssets().open(imgName + ".png")) {
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed decode also gives null, which makes onCreate fall back to the plugin splash.
        return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
    }

    /**
     * 计时器回调
     */
    private Runnable splashCallback = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(MangoSplashActivity.this, MangoMainActivity.class);
            startActivity(intent);
            // Finishing takes the splash off the back stack, so pressing Back from the main
            // activity does not return to it.
            finish();
        }
    };

}

/*
 * Pairs a plugin class name with whether the splash image is scaled to full screen. Both values
 * are set once by the constructor and never change.
 */
package com.syroro.mangosdk;

/**
 * mango_channel.xml中的渠道信息
 */
public class ChannelInfo {
    //插件类名
    private String name;
    //闪屏图片是否全屏
    private boolean scaleSplashImage;

    public ChannelInfo(String name, boolean scaleSplashImage) {
        this.name = name;
        this.scaleSplashImage = scaleSplashImage;
    }

    public String getName() {
        return name;
    }

    public boolean isScaleSplashImage() {
        return scaleSplashImage;
    }
}

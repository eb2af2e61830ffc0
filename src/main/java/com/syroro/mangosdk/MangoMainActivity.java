/*
 * Runs as the Unity player activity and forwards each lifecycle callback to MangoSdk, always after
 * the superclass has run its own version. The remaining public methods pass their arguments
 * straight to the matching MangoSdk call, most of them together with this activity.
 * callbackReceiver and callbackName are handed on unchanged for MangoSdk to report results with.
 */
package com.syroro.mangosdk;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class MangoMainActivity extends UnityPlayerActivity{
    /**
     * Taken once when the activity object is built, so every call below goes to the instance
     * obtained at that point.
     */
    private MangoSdk mangoSdk = MangoSdk.getInstance();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mangoSdk.onCreate(this);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        mangoSdk.onStop(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mangoSdk.onDestroy(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        mangoSdk.onResume(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        mangoSdk.onPause(this);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        mangoSdk.onStart(this);
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        mangoSdk.onRestart(this);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mangoSdk.onNewIntent(this,intent);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mangoSdk.onActivityResult(this, requestCode, resultCode, data);
    }
    
    //注册用户Sdk回调
    public void setUserCallback(String callbackReceiver,String callbackName){
        // Unlike the other calls, this one passes no activity to MangoSdk.
        mangoSdk.setUserCallback(callbackReceiver,callbackName);
    }
    
    //初始化Sdk
    public void init(String callbackReceiver,String callbackName){
        mangoSdk.init(this,callbackReceiver,callbackName);
    }
    
    //登录Sdk
    public void login(String customData) {
        mangoSdk.login(this,customData);
    }
    
    //登出Sdk
    public void logout(String customData) {
        mangoSdk.logout(this,customData);
    }
    
    //购买商品
    public void pay(String callbackReceiver,String callbackName,String param) {
        mangoSdk.pay(this,callbackReceiver,callbackName,param);
    }

    //提交数据
    public void submitData(String jsonData) {
        mangoSdk.submitData(this,jsonData);
    }

    //退出
    public void exit(String callbackReceiver,String callbackName){
        mangoSdk.exit(this,callbackReceiver,callbackName);
    }

    //释放资源
    public void releaseResource(){
        mangoSdk.releaseResource(this);
    }

    //查询更新
    public void queryUpdate(String callbackReceiver,String callbackName,boolean showDialog){
        mangoSdk.queryUpdate(this,callbackReceiver,callbackName,showDialog);
    }

    //下载完整资源
    public void downloadFullRes(){
        mangoSdk.downloadFullRes(this);
    }
}

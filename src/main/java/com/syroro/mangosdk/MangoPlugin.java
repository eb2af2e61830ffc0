package com.syroro.mangosdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.text.DecimalFormat;

import org.json.JSONObject;

/**
 * 插件抽象类，定义了插件接口和Mango SDK提供的接口。<br/>
 * 所有插件必须继承此类。
 *
 */
public abstract class MangoPlugin{

    protected final static String TAG = "MangoPlugin";                  //默认TAG

    /**
     * One UserInfo object is kept for the plugin's whole life. Each login overwrites its fields,
     * and the same object is handed to MangoSdk every time.
     */
    private UserInfo userInfo = new UserInfo();                         //用户数据
    /**
     * Null until setGameData() runs. The role getters below return "" or 0 while it stays null.
     */
    private MangoGameData gameData;                                     //游戏角色数据
    private boolean isInit = false;                                     //初始化状态
    private boolean isLogin = false;                                    //登录状态
    private boolean isLandscape = false;                                //横竖屏设置
    private boolean isGameReleased = false;                             //游戏发布状态
    /**
     * Set by onResume() and cleared by onStop(). It can be null between those calls, and callers
     * must allow for that.
     */
    private Activity currentActivity;                                   //当前Activity
    private String payCallbackUrl = "";                                 //支付回调地址

    /**
     * 设置插件初始化属性，插件在创建新实例时调用。<br/>
     * @param context 上下文
     */
    protected void onNewInstance(Application context){
        // 横竖屏设置
        isLandscape = MangoUtil.getIntMetaData(context, "landscape") == 1;
    }

    /**
     * (请在插件中实现，不可以主动调用)<br/>
     * 代替Application.onCreate()，做插件初始化工作<br/>
     * @param context 应用程序上下文
     */
    protected void onApplicationCreate(Application context){}

    /**
     * (如果渠道有自己的浮动窗口，请在插件中实现)<br/>
     * 显示悬浮窗口
     */
    protected void showFloatView(){}

    /**
     * (如果渠道有自己的浮动窗口，请在插件中实现)<br/>
     * 隐藏悬浮窗口
     */
    protected void hideFloatView(){}

    /**
     * (请在插件中实现)<br/>
     * 完成插件初始化工作。<br/>
     * 初始化成功时，请调用onPluginInitSucceed()，失败时调用onPluginInitFailed(String failedMsg);<br/>
     * 在以上两个回调方法中才实现真正的初始化完成。<br/>
     * @param activity Activity
     */
    protected abstract void init(Activity activity);

    /**
     * (请在插件中实现)<br/>
     * 游戏启动界面<br/>
     * 如果有渠道启动界面，可在此实现；如果渠道无启动界面要求，<br/>
     * 也可以直接回调onSplashFinish()，一定要回调，否则启动界面无法关闭。<br/>
     */
    protected abstract void splash(Activity activity);

    /**
     * 启动界面结束
     */
    protected void onSplashFinish(){
        MangoSdk.getInstance().onSplashFinish();
    }

    /**
     * (请在插件中实现)<br/>
     * 渠道登录<br/>
     * 登录成功时，请调用onPluginLoginSucceed()；<br/>
     * 登录失败时，请调用onPluginLoginFailed(String failedMsg)；<br/>
     * 在以上两个回调方法中才实现真正的登录完成。<br/>
     * @param activity Activity
     */
    protected abstract void login(Activity activity);

    /**
     * (请在插件中实现)<br/>
     * 渠道注销<br/>
     * @param activity Activity
     */
    protected abstract void logout(Activity activity);

    /**
     * (请在插件中实现)<br/>
     * 提交游戏角色数据
     * @param activity Activity
     * @param data 游戏角色数据
     */
    protected abstract void submitData(Activity activity, MangoGameData data);

    /**
     * (请在插件中实现)<br/>
     * 发起支付<br/>
     * 发起支付后，不表示支付真正完成。<br/>
     * @param activity Activity
     * @param payParams 支付所需要的数据
     */
    protected abstract void pay(Activity activity, MGPayParams payParams);

    /**
     * 分转换为元
     * @param fen 金额（分）
     * @return 金额（元）
     */
    protected float fenToYuan(int fen) {
        // This uses float division, so 1999 gives about 19.99f, which float cannot hold exactly.
        // Above 16,777,216 fen, some whole fen values cannot be represented either. Use
        // fenToYuanString() for display.
        return fen / 100f;
    }

    /**
     * 分转换为元的字符串，保留两位小数
     * @param fen 金额（分）
     * @return 金额（元）字符串
     */
    protected String fenToYuanString(int fen){
        // Widening to double keeps cents exact to two places across the whole int range. For
        // example, 5 gives "0.05" and -150 gives "-1.50".
        double d = fen;
        // The pattern forces at least one integer digit and exactly two decimals. The separator
        // follows the default locale's format symbols.
        DecimalFormat df = new DecimalFormat("######0.00");
        return df.format(d / 100d);
    }

    /**
     * (请在插件中实现)<br/>
     * 退出游戏。<br/>
     * 用户通过渠道退出界面确认退出，请调用onChannelExit()；<br/>
     * 渠道无退出界面，请调用onGameExit()。<br/>
     * @param activity Activity
     */
    protected abstract void exit(Activity activity);

    /**
     * (如果渠道对应用有生命周期管理要求，请在插件中实现)<br/>
     * Activity生命周期，创建Activity。
     */
    protected void onCreate(Activity activity){}

    /**
     * (请在插件中实现，必须调用父类方法)<br/>
     * Activity生命周期，释放Activity或和Activity相关的资源。
     * @param activity Activity
     */
    protected void onStop(Activity activity){
        // Only clears when the stopping activity is the one recorded. A late stop from an old
        // activity therefore cannot wipe the reference of one that has already resumed.
        if(currentActivity != null && currentActivity == activity)
            currentActivity = null;
    }

    /**
     * (请在插件中实现)<br/>
     * Activity生命周期，销毁Activity或和Activity相关的资源。
     * @param activity
     */
    protected void onDestroy(Activity activity){}

    /**
     * (请在插件中实现，必须调用父类方法)<br/>
     * Activity生命周期，设置当前Activity
     * @param activity Activity
     */
    protected void onResume(Activity activity){
        currentActivity = activity;
    }

    /**
     * (请在插件中实现)<br/>
     * Activity生命周期，失去焦点。
     * @param activity
     */
    protected void onPause(Activity activity){}

    /**
     * (请在插件中实现)<br/>
     * Activity生命周期，进入视野。
     * @param activity
     */
    protected void onStart(Activity activity){}

    /**
     * (请在插件中实现)<br/>
     * Activity生命周期，重新进入视野。
     * @param activity
     */
    protected void onRestart(Activity activity){}

    /**
     * (请在插件中实现)<br/>
     * Activity生命周期，重新激活Activity。
     * @param activity
     */
    protected void onNewIntent(Activity activity, Intent intent){}

    /**
     * (请在插件中实现)<br/>
     * 调用startActivityForResult()后的回调接口。
     * @param activity
     */
    protected void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data){}

    /**
     * 获取支付回调地址。
     * @return 支付回调地址，如果未设置地址，返回空字符串
     */
    protected String getPayCallbackUrl(){
        return payCallbackUrl;
    }

    /**
     * 玩家角色ID
     */
    protected String getRoleId() {
        // With no game data, every role getter returns "" or 0, so plugins can read them before
        // any data has been submitted.
        return gameData == null ? "" : MangoUtil.toValidString(gameData.getRoleId());
    }

    /**
     * 玩家角色名
     */
    protected String getRoleName() {
        return gameData == null ? "" : MangoUtil.toValidString(gameData.getRoleName());
    }

    /**
     * 玩家角色等级
     */
    protected int getRoleLevel() {
        return gameData == null ? 0 : gameData.getRoleLevel();
    }

    /**
     * 区服ID
     */
    protected int getZoneId() {
        return gameData == null ? 0 : gameData.getZoneId();
    }

    /**
     * 区服名称
     */
    protected String getZoneName() {
        return gameData == null ? "" : MangoUtil.toValidString(gameData.getZoneName());
    }

    /**
     * 游戏中用户剩余游戏币
     */
    protected int getBalance() {
        return gameData == null ? 0 : gameData.getBalance();
    }

    /**
     * vip等级
     */
    protected int getVipLevel() {
        return gameData == null ? 0 : gameData.getVipLevel();
    }

    /**
     * 工会/帮派 名称
     */
    protected String getPartyName() {
        return gameData == null ? "" : MangoUtil.toValidString(gameData.getPartyName());
    }

    /**
     * 角色创建时间
     */
    protected long getRoleCreateTime() {
        return gameData == null ? 0 : gameData.getRoleCreateTime();
    }

    /**
     * 角色等级变化时间(升级时间)
     */
    protected long getRoleLevelChangeTime() {
        return gameData == null ? 0 : gameData.getRoleLevelChangeTime();
    }

    /**
     * 横竖屏
     * @return true-横屏，false-竖屏
     */
    protected boolean isLandscape(){
        return isLandscape;
    }

    /**
     * 包名
     */
    protected String getPackageId(){
        return MangoSdk.getInstance().getPackageId();
    }

    /**
     * 插件初始化状态
     */
    protected boolean isInit(){
        return isInit;
    }

    /**
     * 插件登录状态
     */
    protected boolean isLogin(){
        return isLogin;
    }

    /**
     * 是否正式发布版
     * @return
     */
    protected boolean isGameReleased(){
        return isGameReleased;
    }

    /**
     * 获取当前Activity
     * @return
     */
    protected Activity getCurrentActivity(){
        return currentActivity;
    }

    /**
     * 释放插件资源
     * @param context Activity
     */
    protected abstract void releaseResource(Activity context);

    /**
     * (请在解析参数和初始化工作完成后，调用本方法)<br/>
     * 插件初始化成功，并把插件初始化状态标识设置为true<br/>
     */
    protected void onPluginInitSucceed(){
        // The flag is set before MangoSdk is notified, so isInit() already reads true inside that
        // callback.
        isInit = true;
        // The released flag is copied into userInfo only here. A later setIsGameReleased() does
        // not reach userInfo until init succeeds again.
        userInfo.setIsGameReleased(isGameReleased);
        MangoSdk.getInstance().onInitSucceed();
    }

    /**
     * (初始化失败时调用)<br/>
     * 插件初始化失败
     * @param failedMsg 异常信息
     */
    protected void onPluginInitFailed(final String failedMsg){
        MangoSdk.getInstance().onInitFailed(MangoUtil.toValidString(failedMsg));
    }

    /**
     * (登录成功后调用)<br/>
     * 把插件登录状态标识设置为true，并显示悬浮窗口
     * @param activity 当前Activity
     * @param token 渠道授权码
     * @param userId 渠道用户标识
     * @param userName 渠道用户名
     * @param  exInfo 其他字符串，如json等
     */
    protected void onPluginLoginSucceed(Activity activity, final String token, final String userId, final String userName, final String exInfo){
        // The login flag and user fields are updated before MangoSdk is notified, so the callback
        // sees the new user.
        isLogin = true;
        userInfo.setToken(MangoUtil.toValidString(token));
        userInfo.setUserId(MangoUtil.toValidString(userId));
        userInfo.setUserName(MangoUtil.toValidString(userName));
        userInfo.setExInfo(MangoUtil.toValidString(exInfo));
        // A null activity falls back to the last resumed one, which may itself be null after
        // onStop().
        if(activity == null)
            activity = currentActivity;
        MangoSdk.getInstance().onLoginSucceed(activity, userInfo);
        // The float view is shown only after MangoSdk has handled the login.
        showFloatView();
    }

    /**
     * (登录失败时调用)<br/>
     * 插件登录失败
     * @param activity 当前Activity
     * @param failedMsg 异常通知信息
     */
    protected void onPluginLoginFailed(Activity activity, final String failedMsg){
        if(activity == null)
            activity = currentActivity;
        MangoSdk.getInstance().onLoginFailed(activity, MangoUtil.toValidString(failedMsg));
    }

    /**
     * (注销成功后调用)<br/>
     * 插件注销成功，把插件登录状态标识设置为false，并隐藏悬浮窗口<br/>
     * @param activity 当前Activity
     */
    protected void onPluginLogout(Activity activity){
        // The flag is cleared before MangoSdk is notified, so isLogin() already reads false inside
        // the logout callback.
        isLogin = false;
        if(activity == null)
            activity = currentActivity;
        MangoSdk.getInstance().onLogout(activity);
        hideFloatView();
    }

    /**
     * (游戏支付完成后调用)<br/>
     * 游戏支付成功
     */
    protected void onPluginPaySucceed(){
        MangoSdk.getInstance().onPaySucceed();
    }

    /**
     * (游戏支付失败时调用)<br/>
     * 游戏支付失败
     * @param failedMsg 异常通知信息
     */
    protected void onPluginPayFailed(String failedMsg){
        MangoSdk.getInstance().onPayFailed(MangoUtil.toValidString(failedMsg));
    }

    /**
     * (渠道无退出窗口时调用)<br/>
     * 回调渠道退出接口
     */
    protected void onGameExit(){
        MangoSdk.getInstance().onGameExit();
    }

    /**
     * (渠道有退出窗口时调用)<br/>
     * 回调渠道退出接口
     */
    protected void onChannelExit(){
        MangoSdk.getInstance().onChannelExit();
    }

    /**
     * 输出调试信息
     * @param log 调试信息
     */
    protected void debugLog(String log){
        MangoSdk.getInstance().debugLog(TAG, log);
    }

    /**
     * 解析连接字符串
     * @param params 连接字符串
     * @return 是否解析成功
     */
    protected abstract boolean onGetParams(JSONObject params);

    /**
     * These setters are package-private, so only classes in com.syroro.mangosdk can change this
     * state. Plugins in other packages can only read it.
     */
    void setPayCallbackUrl(String url){
        payCallbackUrl = MangoUtil.toValidString(url);
    }

    /**
     * Stores the reference as given, not a copy. Passing null returns the role getters to their
     * defaults.
     */
    void setGameData(MangoGameData data){
        gameData = data;
    }

    void setIsInit(boolean b){
        isInit = b;
    }

    void setIsLogin(boolean b){
        isLogin = b;
    }

    void setOrietation(boolean b){
        isLandscape = b;
    }

    void setIsGameReleased(boolean b){
        isGameReleased = b;
    }

}

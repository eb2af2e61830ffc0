/*
 * Bridges a Unity game to one channel plugin and reports each outcome back to Unity game objects
 * as small JSON strings through UnityPlayer.UnitySendMessage. InitPlugin reads the manifest
 * meta-data and an asset XML, then creates the plugin class for the configured channel by
 * reflection; nearly every other call forwards to that plugin. Initialization is a chain of steps:
 * fetch login and pay server URLs from the status server, fetch the signing secret and channel
 * config from the login server, then run the plugin's init on the UI thread. Payment is also a
 * chain: post a signed order to the pay server, post a signed collection record to the status
 * server, then hand the order to the plugin. Callback targets, progress flags and the calling
 * activities live in fields of the single instance, and the request methods and the on* result
 * methods share them.
 */
package com.syroro.mangosdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.Xml;
import android.widget.Toast;

import com.galtenor.kxqp.sdk.GameSdk;
import com.galtenor.kxqp.sdk.IQueryUpdateCallback;
import com.syroro.mangosdk.callback.HttpCallback;
import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Single shared instance. Request methods store their callback target and start work; the on*
 * methods build the result JSON and send it to the matching stored target.
 */
public class MangoSdk {
    public static final String TAG = "MangoSdk";

    private static final String VERSION = "1.1";

    /**
     * Values of the "code" field in every result sent to Unity. LOG_OUT is used only by onLogout.
     */
    private static final int SUCCEED = 0;
    private static final int FAILED = 1;
    private static final int LOG_OUT = 2;

    private static final String MESSAGE = "message";
    private static final String DATA = "data";

    private static final String SDK_VERSION = "1.0.9";

    /**
     * Compared with the "code" field inside the server's JSON body, not with the HTTP status line.
     */
    private static final int HTTP_OK = 200;

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static MangoSdk instance;
    
    /**
     * Set from the debugMode meta-data in InitPlugin. It gates debugLog only, while showError
     * always logs.
     */
    private boolean debugMode = false;

    // app id
    private int appId;

    // 主渠道id
    private int channelId;

    // 应用扩展id
    private int exId;

    // 当前活动的插件
    private MangoPlugin plugin;

    /**
     * Maps the integer id attribute of each channel element to its ChannelInfo. A later element
     * with the same id replaces the earlier one.
     */
    private static SparseArray<ChannelInfo> pluginMap = new SparseArray<ChannelInfo>();

    // 是否获取到游戏状态
    private boolean hasGetGameStatus = false;

    // 是否已经从服务器获取到相关数据
    private boolean hasGetServerData = false;

    // 闪屏图片全屏
    private boolean scaleSplashImage = false;

    /**
     * Each pair is a game-object name and a method name for UnitySendMessage. The user pair is set
     * by setUserCallback; the init, pay and exit pairs are overwritten on every init, pay or exit
     * call.
     */
    private String userCallbackReceiver = "";
    private String initCallbackReceiver = "";
    private String payCallbackReceiver = "";
    private String exitCallbackReceiver = "";

    private String userCallbackName = "";
    private String initCallbackName = "";
    private String payCallbackName = "";
    private String exitCallbackName = "";

    /**
     * Holds the caller's customData from login or logout until the matching result echoes it back,
     * then is reset to an empty string.
     */
    private String customLoginData = "";
    private String customLogoutData = "";

    /**
     * Base address for the status check and the pay-data collection. The init and pay commands go
     * instead to the server URLs that the status response returns.
     */
    private static final String SDK_SERVER_URL = "https://portal.sdkserver.example:8080/sdk/";
    private static final String COMMADN_STATUS = "connect";
    private static final String COMMAND_INIT = "init";
    private static final String COMMAND_PAY_DATA = "clientBill";
    private static final String COMMAND_CUSTOM = "keepEx";
    private static final String COMMAND_NOTIFYURL_CUSTOM = "keepUrlEx";
    
    
    

    private static final String CODE = "code";
    private static final String DEBUG_MODE = "debugMode";
    private static final String CHANNEL = "channel";
    private static final String CUSTOM_DATA = "customData";

    /**
     * initUrl and payUrl stay empty until onGetGameStatus fills them, and appSecret stays empty
     * until onInitResponse does. Pay signing therefore depends on a completed init.
     */
    private String initUrl = "";
    private String payUrl = "";
    private String appSecret = "";

    /**
     * Kept so that network callbacks, which have no activity of their own, can post plugin calls
     * to the UI thread. splashActivity is also the activity that onSplashFinish replaces.
     */
    private Activity splashActivity;
    private Activity initActivity;
    private Activity payActivity;

    private MangoSdk() {
    }

    /**
     * The version strings are logged only on the call that creates the instance.
     */
    public static MangoSdk getInstance() {
        if (instance == null) {
            Log.i(TAG, String.format("version:%s", VERSION));
            Log.i(TAG, String.format("MangoSDK version:%s", SDK_VERSION));
            instance = new MangoSdk();
        }
        return instance;
    }

    /**
     * 设置用户回调函数（必须）
     * 
     * @param callbackReceiver
     *            回调目标游戏物体名
     * @param callbackName
     *            回调目标函数名
     */
    void setUserCallback(String callbackReceiver, String callbackName) {
        debugLog(TAG, String.format("setUserListener:%s,%s", callbackReceiver, callbackName));
        // Both names are required. On bad input the error is only logged and the previous pair is
        // kept, since no callback exists to report through.
        if (TextUtils.isEmpty(callbackReceiver) || TextUtils.isEmpty(callbackName)) {
            showError("无效的参数");
            return;
        }

        userCallbackReceiver = callbackReceiver;
        userCallbackName = callbackName;
    }

    /**
     * 初始化接口（必须）
     * 
     * @param activity
     *            调用发起的Activity
     * @param callbackReceiver
     *            回调目标游戏物体名
     * @param callbackName
     *            回调目标函数名
     */
    void init(Activity activity, String callbackReceiver, String callbackName) {
        debugLog(TAG, "init");
        if (TextUtils.isEmpty(callbackReceiver) || TextUtils.isEmpty(callbackName)) {
            showError("无效的参数");
            return;
        }

        initActivity = activity;
        initCallbackReceiver = callbackReceiver;
        initCallbackName = callbackName;

        // The first call fetches server addresses. Later calls skip to init(), which in turn skips
        // the login-server request once hasGetServerData is true, so a repeat init goes straight
        // to the plugin.
        if (!hasGetGameStatus) {
            String data = String.format("packageId=%s", getPackageId());
            MangoHttp.sendGetRequest(SDK_SERVER_URL + COMMADN_STATUS, data, onGetGameStatus, null);
        } else {
            init();
        }
    }

    /**
     * 登录接口（必须）
     * 
     * @param activity
     *            调用发起的Activity
     * @param customData
     *            自定义数据
     */
    void login(Activity activity, String customData) {
        // Normalized once here so the log line and the stored customLoginData use the same value.
        customData = MangoUtil.toValidString(customData);
        debugLog(TAG, String.format("login,%s", customData));

        // Checked before init because the failure report for the init check goes to the user
        // callback; without a target, nothing can be sent, so the error is only logged.
        if (!hasSetUserCallback()) {
            showError("尚未设置用户回调");
            return;
        }

        if (!isInit()) {
            onLoginFailed(activity, "尚未初始化");
            return;
        }

        // Stored only after both checks pass, so the result callback can echo it. The failure sent
        // just above echoes whatever the field held, normally empty after the last result.
        customLoginData = customData;

        // The plugin's login runs on the UI thread. An exception thrown there becomes a login
        // failure carrying the exception message.
        runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                try {
                    plugin.login(activity);
                } catch (Exception e) {
                    e.printStackTrace();
                    onLoginFailed(activity, MangoUtil.toValidString(e.getMessage()));
                }
            }
        });
    }

    /**
     * 注销、登出接口（必须）
     * 
     * @param activity
     *            调用发起的Activity
     * @param customData
     *            自定义数据
     */
    void logout(Activity activity, String customData) {
        // Unlike login, no init check is made here. customLogoutData is stored for onLogout to
        // echo.
        customData = MangoUtil.toValidString(customData);
        debugLog(TAG, String.format("logout,%s", customData));

        if (!hasSetUserCallback()) {
            showError("尚未设置用户回调");
            return;
        }

        customLogoutData = customData;

        runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                try {
                    plugin.logout(activity);
                } catch (Exception e) {
                    // Exceptions are only printed, so a failing logout sends nothing to Unity.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 支付接口（必须）
     * 
     * @param activity
     *            调用发起的Activity
     * @param callbackReceiver
     *            回调目标游戏物体名
     * @param callbackName
     *            回调目标函数名
     * @param payData
     *            支付数据
     */
    void pay(Activity activity, String callbackReceiver, String callbackName, String payData) {
        debugLog(TAG, String.format("pay,%s", MangoUtil.toValidString(payData)));

        if (TextUtils.isEmpty(callbackReceiver) || TextUtils.isEmpty(callbackName)) {
            showError("无效的参数");
            return;
        }

        // Stored before validation so that callChannelPay, which runs after two network round
        // trips, can reach the same activity.
        payActivity = activity;

        // Set before the login and data checks so that every onPayFailed below reaches this call's
        // target.
        payCallbackReceiver = callbackReceiver;
        payCallbackName = callbackName;

        if (!isLogin()) {
            onPayFailed("尚未登录");
            return;
        }

        // A null result from fromJson is reported as invalid parameters.
        final MGPayParams params = MGPayParams.fromJson(payData);
        if (params == null) {
            onPayFailed("无效的参数");
            return;
        }

        // A non-empty string is an error message and ends the pay call; an empty or null result
        // means the parameters passed.
        final String error = params.checkVaild();
        if (!TextUtils.isEmpty(error)) {
            onPayFailed(error);
            return;
        }

        try {
            String packageId = getPackageId();
            // This JSON becomes exInfo: the package id, amount, order id, product id and custom
            // data of the order.
            JSONObject jo = new JSONObject();
            jo.put("packageId", packageId);
            jo.put("amount", params.getTotalPrice());
            jo.put("orderId", params.getOrderId());
            jo.put("productId", params.getGoodsId());
            jo.put("appExInfo", params.getCustomData());

            String orderId = params.getOrderId();
            String exInfo = jo.toString();
            String notifyUrl = params.getNotifyUrl();
            // With a notify URL the request uses the keepUrlEx command and the signature also
            // covers notifyUrl. The keys are joined in alphabetical order and appSecret is
            // appended with no separator, then MD5 is taken, for example
            // "exInfo=...&notifyUrl=...&orderId=A1&packageId=510100" followed by the secret.
            if (!TextUtils.isEmpty(notifyUrl)) {
                // 有回调地址
                String sign = MangoUtil.getMd5(
                        String.format("exInfo=%s&notifyUrl=%s&orderId=%s&packageId=%s%s", exInfo, notifyUrl,
                                orderId, packageId, appSecret));

                // The signature covers the raw values; only the transmitted form is URL-encoded.
                exInfo = URLEncoder.encode(exInfo, "utf-8");
                String data = String.format("packageId=%s&notifyUrl=%s&orderId=%s&exInfo=%s&sign=%s", packageId,
                        URLEncoder.encode(notifyUrl, "utf-8"), URLEncoder.encode(orderId, "utf-8"), exInfo, sign);
                // params rides along as the callback data so onPayResponse can build the
                // collection record from it.
                MangoHttp.postPlainText(payUrl + COMMAND_NOTIFYURL_CUSTOM, data, onPayResponse, params);
            } else {
                // 没有回调地址
                String sign = MangoUtil.getMd5(
                        String.format("exInfo=%s&orderId=%s&packageId=%s%s", exInfo, orderId, packageId, appSecret));

                exInfo = URLEncoder.encode(exInfo, "utf-8");
                String data = String.format("packageId=%s&orderId=%s&exInfo=%s&sign=%s", packageId,
                        URLEncoder.encode(orderId, "utf-8"), exInfo, sign);
                MangoHttp.postPlainText(payUrl + COMMAND_CUSTOM, data, onPayResponse, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onPayFailed(MangoUtil.toValidString(e.getMessage()));
        }
    }

    /**
     * 提交游戏数据（必须）
     * 
     * @param activity
     *            调用发起的Activity
     * @param gameData
     *            游戏数据
     */
    void submitData(final Activity activity, String gameData) {
        debugLog(TAG, String.format("submitData,%s", MangoUtil.toValidString(gameData)));

        // Unlike pay, a bad gameData is only logged; no Unity callback exists for submitData.
        final MangoGameData data = MangoGameData.fromJson(gameData);
        if (data == null) {
            showError("无效的参数");
            return;
        }

        final String error = data.checkValid();
        if (!TextUtils.isEmpty(error)) {
            showError(error);
            // A toast is shown only for the plugin family that isFtxSDK detects; the UI thread is
            // required because Toast touches views.
            if (isFtxSDK()) {
                runOnUiThread(activity, new Runnable() {
                    public void run() {
                        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return;
        }

        runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                try {
                    // The plugin receives the data through setGameData before submitData, so it
                    // holds the latest values when submitting.
                    plugin.setGameData(data);
                    plugin.submitData(activity, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 退出接口（可选）
     * 
     * @param activity
     *            调用发起的Activity
     * @param callbackReceiver
     *            回调目标游戏物体名
     * @param callbackName
     *            回调目标函数名
     */
    void exit(final Activity activity, String callbackReceiver, String callbackName) {
        debugLog(TAG, "exit");
        if (TextUtils.isEmpty(callbackReceiver) || TextUtils.isEmpty(callbackName)) {
            showError("无效的参数");
            return;
        }

        exitCallbackReceiver = callbackReceiver;
        exitCallbackName = callbackName;

        runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                try {
                    // 调用渠道退出
                    if (plugin.isInit()) {
                        plugin.exit(activity);
                    } else {
                        onGameExit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onGameExit();
                }
            }
        });
    }

    /**
     * 释放资源（可选）
     * 
     * @param activity
     *            调用发起的Activity
     */
    void releaseResource(final Activity activity) {
        // Both server flags are cleared first, so the next init repeats the status and
        // login-server requests.
        debugLog(TAG, "releaseResource");

        // 重新初始化
        hasGetGameStatus = false;
        hasGetServerData = false;

        runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                try {
                    // Clearing the plugin's init and login flags makes login and pay fail their
                    // checks until a new init succeeds.
                    plugin.releaseResource(activity);
                    plugin.setIsInit(false);
                    plugin.setIsLogin(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The Unity target is captured in the callback rather than stored, so overlapping queries each
     * report to their own target. The result is the bare code as a string, not JSON.
     */
    void queryUpdate(Activity activity, final String callbackReceiver, final String callbackName, boolean tip) {
        debugLog(TAG, "queryUpdate," + tip);
        GameSdk.queryUpdate(activity, new IQueryUpdateCallback() {
            @Override
            public void onUpdateResult(int code) {
                onGetUpdateResult(callbackReceiver, callbackName, code);
            }
        }, tip);
    }

    /**
     * Passed straight through with no result callback.
     */
    void downloadFullRes(Activity activity) {
        debugLog(TAG, "downloadFullRes");
        GameSdk.downloadFullRes(activity);
    }

    /**
     * Each lifecycle forwarder below logs, then calls the plugin on the caller's thread. Any
     * exception is printed, including a NullPointerException when InitPlugin left plugin null.
     */
    void onCreate(Activity activity) {
        debugLog(TAG, String.format("%s onCreate", getActivityName(activity)));
        try {
            plugin.onCreate(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void onStop(Activity activity) {
        debugLog(TAG, String.format("%s onStop", getActivityName(activity)));
        try {
            plugin.onStop(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void onDestroy(Activity activity) {
        debugLog(TAG, String.format("%s onDestroy", getActivityName(activity)));
        try {
            plugin.onDestroy(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void onResume(Activity activity) {
        debugLog(TAG, String.format("%s onResume", getActivityName(activity)));
        try {
            plugin.onResume(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void onPause(Activity activity) {
        debugLog(TAG, String.format("%s onPause", getActivityName(activity)));
        try {
            plugin.onPause(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void onStart(Activity activity) {
        debugLog(TAG, String.format("%s onStart", getActivityName(activity)));
        try {
            plugin.onStart(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void onRestart(Activity activity) {
        debugLog(TAG, String.format("%s onRestart", getActivityName(activity)));
        try {
            plugin.onRestart(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void onNewIntent(Activity activity, Intent data) {
        debugLog(TAG, String.format("%s onNewIntent", getActivityName(activity)));
        try {
            plugin.onNewIntent(activity, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        debugLog(TAG, String.format("%s onActivityResult", getActivityName(activity)));
        try {
            plugin.onActivityResult(activity, requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before any plugin call. It reads the ids from meta-data, loads the channel table,
     * looks up this channel and instantiates the class named by its entry. The class needs a
     * public no-argument constructor and must be a MangoPlugin. Any failure, including an id
     * absent from the table, is logged and leaves plugin null.
     */
    void InitPlugin(Application app) {
        try {
            debugMode = MangoUtil.getIntMetaData(app, DEBUG_MODE) == 1;
            appId = MangoUtil.getIntMetaData(app, "appId");
            channelId = MangoUtil.getIntMetaData(app, "channelId");
            // A channelId of 0 is treated as channel 1.
            channelId = channelId == 0 ? 1 : channelId;
            exId = MangoUtil.getIntMetaData(app, "exId");

            // try-with-resources closes the asset stream even if parsing throws.
            try (InputStream is = app.getAssets().open("mango_channel.xml")) {
                getPluginMap(is);
            }

            ChannelInfo channelInfo = pluginMap.get(channelId);

            scaleSplashImage = channelInfo.isScaleSplashImage();
            String channelName = MangoUtil.toValidString(channelInfo.getName());

            // The plugin class lives under this class's package, so a channel named "Foo" resolves
            // to com.syroro.mangosdk.plugins.Foo.
            String className = String.format("%s.plugins.%s", this.getClass().getPackage().getName(), channelName);
            debugLog(TAG, String.format("plugin class name:%s", className));
            Class<?> c = Class.forName(className);
            plugin = (MangoPlugin) c.newInstance();
            plugin.onNewInstance(app);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, String.format("Init plugin exception:%s", MangoUtil.toValidString(e.getMessage())));
        }
    }

    /**
     * Does nothing when InitPlugin failed, because plugin is then null.
     */
    void onApplicationCreate(Application app) {
        if (plugin != null) {
            plugin.onApplicationCreate(app);
        }
    }

    /**
     * 通知SDK，显示闪屏
     * 
     * @param activity
     */
    void splash(final Activity activity) {
        // Remembering the activity lets onSplashFinish replace it later, since the plugin's splash
        // runs asynchronously on the UI thread.
        debugLog(TAG, "splash");
        splashActivity = activity;
        runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                try {
                    plugin.splash(activity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Starts MangoMainActivity, then finishes the splash screen so back navigation skips it.
     * Without a prior splash call this only logs.
     */
    void onSplashFinish() {
        debugLog(TAG, String.format("%s onSplashFinish", getActivityName(splashActivity)));
        if (splashActivity != null) {
            Intent intent = new Intent(splashActivity, MangoMainActivity.class);
            splashActivity.startActivity(intent);
            splashActivity.finish();
        }
    }

    /**
     * Sends a result of the form {"code":0,"message":"...","data":""}.
     */
    void onInitSucceed() {
        debugLog(TAG, "onInitSucceed");
        String message = createResult(SUCCEED, "初始化成功");
        debugLog(TAG, message);
        UnityPlayer.UnitySendMessage(initCallbackReceiver, initCallbackName, message);
    }

    void onInitFailed(String error) {
        showError("onInitFailed");

        // An empty or null error is replaced by a default failure text so the game always gets a
        // message.
        error = TextUtils.isEmpty(error) ? "初始化失败" : error;

        String message = createResult(FAILED, error);
        debugLog(TAG, message);
        UnityPlayer.UnitySendMessage(initCallbackReceiver, initCallbackName, message);
    }

    /**
     * Overwrites appId and packageId on userInfo with this SDK's values before serializing.
     * isGameReleased is sent as 1 or 0, and the login's customData is echoed.
     */
    void onLoginSucceed(Activity activity, UserInfo userInfo) {
        debugLog(TAG, "onLoginSucceed");

        JSONObject jo = new JSONObject();
        try {
            userInfo.setAppId(appId);
            userInfo.setPackageId(getPackageId());
            jo.put("packageId", userInfo.getPackageId());
            jo.put("appId", userInfo.getAppId());
            jo.put("token", userInfo.getToken());
            jo.put("userId", userInfo.getUserId());
            jo.put("userName", userInfo.getUserName());
            jo.put("customData", customLoginData);
            jo.put("exInfo", userInfo.getExInfo());
            jo.put("isGameReleased", userInfo.isGameReleased() ? 1 : 0);
            jo.put("channelId", channelId);

            String message = createResult(SUCCEED, "登录成功", jo);
            debugLog(TAG, String.format("%s,%s,%s", userCallbackReceiver, userCallbackName, message));
            UnityPlayer.UnitySendMessage(userCallbackReceiver, userCallbackName, message);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reset even when building the JSON failed, so the next login starts with an empty value.
        customLoginData = "";
    }

    /**
     * Failure reports also echo customLoginData inside data, then clear it.
     */
    void onLoginFailed(Activity activity, String error) {
        showError("onLoginFailed");

        error = TextUtils.isEmpty(error) ? "登录失败" : error;
        JSONObject jo = new JSONObject();
        try {
            jo.put("customData", customLoginData);
            String message = createResult(FAILED, error, jo);
            debugLog(TAG, String.format("%s,%s,%s", userCallbackReceiver, userCallbackName, message));
            UnityPlayer.UnitySendMessage(userCallbackReceiver, userCallbackName, message);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        customLoginData = "";
    }

    /**
     * Sends LOG_OUT with the stored logout customData, then clears it.
     */
    void onLogout(Activity activity) {
        debugLog(TAG, "onLogout");

        JSONObject jo = new JSONObject();
        try {
            jo.put("customData", customLogoutData);
            String message = createResult(LOG_OUT, "用户已注销", jo);
            debugLog(TAG, String.format("%s,%s,%s", userCallbackReceiver, userCallbackName, message));
            UnityPlayer.UnitySendMessage(userCallbackReceiver, userCallbackName, message);
        } catch (Exception e) {
            e.printStackTrace();
        }

        customLogoutData = "";
    }

    /**
     * SUCCEED here marks the point where the order has passed all checks and been handed to the
     * channel.
     */
    void onPaySucceed() {
        String message = createResult(SUCCEED, "已成功发起订单");

        debugLog(TAG, String.format("onPaySucceed:%s,%s,%s", payCallbackReceiver, payCallbackName, message));
        UnityPlayer.UnitySendMessage(payCallbackReceiver, payCallbackName, message);
    }

    /**
     * Logged through showError, so pay failures appear even with debugMode off.
     */
    void onPayFailed(String error) {
        error = TextUtils.isEmpty(error) ? "支付失败" : error;

        String message = createResult(FAILED, error);

        showError(String.format("onPayFailed:%s,%s,%s", payCallbackReceiver, payCallbackName, message));
        UnityPlayer.UnitySendMessage(payCallbackReceiver, payCallbackName, message);
    }

    /**
     * Sent when the channel shows no exit screen; the game is expected to handle exit itself.
     */
    void onGameExit() {
        String message = createResult(FAILED, "渠道无退出界面");

        debugLog(TAG, String.format("onGameExit:%s,%s,%s", exitCallbackReceiver, exitCallbackName, message));
        UnityPlayer.UnitySendMessage(exitCallbackReceiver, exitCallbackName, message);
    }

    void onChannelExit() {
        String message = createResult(SUCCEED, "用户已通过渠道退出界面确认退出");

        debugLog(TAG, String.format("onChannelExit:%s,%s,%s", exitCallbackReceiver, exitCallbackName, message));
        UnityPlayer.UnitySendMessage(exitCallbackReceiver, exitCallbackName, message);
    }

    /**
     * Unlike the other results, the payload is just the numeric code as a string.
     */
    void onGetUpdateResult(String callbackReceiver, String callbackName, int resultCode) {
        debugLog(TAG,
                String.format("onGetUpdateResult:%s,%s,%s", callbackReceiver, callbackName, resultCode));
        UnityPlayer.UnitySendMessage(callbackReceiver, callbackName, String.valueOf(resultCode));
    }

    void showError(String message) {
        Log.e(TAG, message);
    }

    /**
     * 调试日志输出
     * 
     * @param tag
     * @param message
     */
    void debugLog(String tag, String message) {
        if (debugMode) {
            Log.i(tag, message);
        }
    }

    void setOrietation(boolean isLandscape) {
        if (plugin != null) {
            plugin.setOrietation(isLandscape);
        }
    }

    /**
     * String concatenation, not addition: appId 5, channelId 1, exId 0 gives (1+100)*100+0 =
     * 10100, so the result is "510100".
     */
    String getPackageId() {
        return String.valueOf(appId) + ((channelId + 100) * 100 + exId);
    }

    boolean isScaleSplashImage() {
        return scaleSplashImage;
    }

    /**
     * The user callback counts as set only when both names are non-empty.
     */
    private boolean hasSetUserCallback() {
        return !TextUtils.isEmpty(userCallbackReceiver) && !TextUtils.isEmpty(userCallbackName);
    }

    /**
     * 调用渠道的初始化方法
     */
    private void callChannelInit() {
        // Uses initActivity from the last init call, because this runs from a network callback.
        debugLog(TAG, "callChannelInit");
        runOnUiThread(initActivity, new Runnable() {
            @Override
            public void run() {
                try {
                    plugin.init(initActivity);
                } catch (Exception e) {
                    e.printStackTrace();
                    onInitFailed(MangoUtil.toValidString(e.getMessage()));
                }
            }
        });
    }

    /**
     * 调用渠道的支付方法
     * 
     * @param payParams
     */
    private void callChannelPay(final MGPayParams payParams) {
        // Uses payActivity from the last pay call. An exception thrown by the plugin is reported
        // to the pay callback.
        debugLog(TAG, "callChannelPay");
        runOnUiThread(payActivity, new Runnable() {
            @Override
            public void run() {
                try {
                    plugin.pay(payActivity, payParams);
                } catch (Exception e) {
                    e.printStackTrace();
                    onPayFailed(MangoUtil.toValidString(e.getMessage()));
                }
            }
        });
    }

    /**
     * A null activity throws here; the exception is caught, so the Runnable never runs and no
     * callback is sent.
     */
    private void runOnUiThread(Activity activity, Runnable r) {
        try {
            activity.runOnUiThread(r);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化SDK
     */
    private void init() {
        // Second step of the init chain: it needs initUrl from the status response, and
        // hasGetServerData skips the request once channel config is loaded.
        if (!hasGetServerData) {
            String data = String.format("packageId=%s", getPackageId());
            MangoHttp.sendGetRequest(initUrl + COMMAND_INIT, data, onInitResponse, null);
        } else {
            callChannelInit();
        }
    }

    /**
     * 从assets目录下的mango_channel.xml文件中读出渠道信息
     * 
     * @param is
     */
    private void getPluginMap(InputStream is) {
        // Attributes are read by position, not by name. Position 0 is the id, 1 the plugin class
        // name, and an optional 2 is the splash-scale flag, for example <channel id="3" name="Foo"
        // scale="true"/> maps 3 to ("Foo", true).
        XmlPullParser parser;
        try {
            parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals(CHANNEL)) {
                            String id = parser.getAttributeValue(0);
                            String value = parser.getAttributeValue(1);
                            boolean scaleSplashImage = false;
                            if (parser.getAttributeCount() >= 3) {
                                // Only the exact text "true" enables scaling; any other value
                                // leaves it false.
                                scaleSplashImage = parser.getAttributeValue(2).equals("true");
                            }
                            ChannelInfo channelInfo = new ChannelInfo(value, scaleSplashImage);
                            // A non-numeric id throws and ends the whole parse, but entries
                            // already put stay in the map.
                            pluginMap.put(Integer.parseInt(id), channelInfo);
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, String.format("Parse channel exception:%s", MangoUtil.toValidString(e.getMessage())));
        }
    }

    /**
     * Returns the simple class name. With no dot, lastIndexOf gives -1 and substring(0) keeps the
     * whole name.
     */
    private String getActivityName(Activity a) {
        if (a == null) {
            return "null activity";
        } else {
            String className = a.getClass().getName();
            int dot = className.lastIndexOf(".");
            return className.substring(dot + 1);
        }
    }

    /**
     * True when the plugin's package id string ends in "10100": "510100" has length 6, and
     * lastIndexOf gives 1, which equals 6 - 5.
     */
    private boolean isFtxSDK() {
        boolean isFtxSDK = false;
        if (plugin != null) {
            String packageId = String.valueOf(plugin.getPackageId());
            if (packageId.lastIndexOf("10100") == packageId.length() - 5) {
                isFtxSDK = true;
            }
        }
        return isFtxSDK;
    }

    private boolean isInit() {
        return plugin != null && plugin.isInit();
    }

    private boolean isLogin() {
        return plugin != null && plugin.isLogin();
    }

    /**
     * 生成支付数据采集内容
     * 
     * @param payParams
     * @return 支付数据json，失败时为空字符串
     */
    private String getPayData(MGPayParams payParams) {
        // Builds the collection record posted after the pay server accepts the order. An empty
        // return makes onPayResponse report a failure.
        String payData = "";
        try {
            JSONObject jo = new JSONObject();
            jo.put("userid", payParams.getUserId());
            jo.put("type", 0);
            jo.put("channelId", channelId);
            jo.put("gameId", appId);
            // The zone id comes from the plugin and is stored as a string.
            jo.put("gameZoneId", String.valueOf(plugin.getZoneId()));
            jo.put("gameBillNum", payParams.getOrderId());
            jo.put("billFee", payParams.getTotalPrice());
            jo.put("currency", "人民币分");
            // exInfo is included only when the custom data is non-empty.
            if(!TextUtils.isEmpty(payParams.getCustomData())) {
                jo.put("exInfo", payParams.getCustomData());
            }
            // The signature is computed before the sign key is added, so it does not cover itself.
            jo.put("sign", createSign(jo));
            payData = jo.toString();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, String.format("get pay data collection exception:%s", MangoUtil.toValidString(e.getMessage())));
        }
        return payData;
    }

    /**
     * 生成签名
     * 
     * @param jo
     * @return sign
     */
    private String createSign(JSONObject jo) {
        // The TreeMap sorts keys, and empty values are dropped. The pairs are joined as key=value
        // with "&", the leading "&" is cut, appSecret is appended, then MD5 is taken. For example
        // {b:"2", a:"1", c:""} signs "a=1&b=2" followed by the secret.
        String sign = "";
        try {
            TreeMap<String, String> params = new TreeMap<String, String>();
            Iterator<String> i = jo.keys();
            while (i.hasNext()) {
                String key = i.next();
                String value = jo.get(key) == null ? "" : String.valueOf(jo.get(key));
                if (!TextUtils.isEmpty(value)) {
                    params.put(key, value);
                }
            }
            for (String key : params.keySet()) {
                sign += String.format("&%s=%s", key, params.get(key));
            }
            // The guard avoids substring on an empty string when every value was empty.
            if (sign.length() > 0) {
                sign = sign.substring(1);
            }
            sign += appSecret;
            sign = MangoUtil.getMd5(sign);
        } catch (Exception e) {
            Log.e("MangoSdk", String.format("create sign exception:%s", MangoUtil.toValidString(e.getMessage())));
        }
        return sign;
    }

    private String createResult(int code, String message) {
        return createResult(code, message, null);
    }

    /**
     * data is either a JSON object or an empty string, never JSON null.
     */
    private String createResult(int code, String message, JSONObject data) {
        JSONObject jo = new JSONObject();
        try {
            jo.put(CODE, code);
            jo.put(MESSAGE, message == null ? "" : message);
            jo.put(DATA, data == null ? "" : data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();
    }

    // ================================= 回调 =============================================

    private HttpCallback onGetGameStatus = new HttpCallback() {
        // First init step: the body is URL-decoded before parsing. A body code other than 200 ends
        // init with the server's message.
        @Override
        public void onResponse(String response, Object data) {
            if (TextUtils.isEmpty(response)) {
                onInitFailed("服务器无响应");
                return;
            }

            try {
                response = URLDecoder.decode(response, "utf-8");
                JSONObject jo = new JSONObject(response);
                final int code = jo.getInt(CODE);
                final String error = jo.getString(MESSAGE);
                if (code != HTTP_OK) {
                    onInitFailed(error);
                } else {
                    jo = jo.getJSONObject(DATA);
                    // Only a status of "1" marks the game as released.
                    boolean isGameReleased = jo.getString("status").equals("1");
                    plugin.setIsGameReleased(isGameReleased);
                    initUrl = jo.getString("loginServer");
                    payUrl = jo.getString("payServer");
                    // hasGetGameStatus is set only when both URLs are present, so a failed attempt
                    // repeats the status request on the next init.
                    if (TextUtils.isEmpty(initUrl) || TextUtils.isEmpty(payUrl)) {
                        onInitFailed("获取服务器地址失败");
                    } else {
                        hasGetGameStatus = true;
                        init();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                onInitFailed(MangoUtil.toValidString(e.getMessage()));
            }
        }
    };

    private HttpCallback onInitResponse = new HttpCallback() {
        // Second init step: DATA holds a JSON string that is parsed a second time. The plugin's
        // pay callback URL is payUrl plus the channel label.
        @Override
        public void onResponse(String response, Object data) {
            if (TextUtils.isEmpty(response)) {
                onInitFailed("服务器无响应");
                return;
            }

            try {
                response = URLDecoder.decode(response, "utf-8");
                JSONObject jo = new JSONObject(response);
                final int code = jo.getInt(CODE);
                final String error = jo.getString(MESSAGE);
                if (code != HTTP_OK) {
                    onInitFailed(error);
                } else {
                    response = jo.getString(DATA);
                    jo = new JSONObject(response);

                    appSecret = jo.getString("appSecret");
                    String channelLabel = jo.getString("channelLabel");
                    plugin.setPayCallbackUrl(payUrl + channelLabel);

                    jo = jo.getJSONObject("channelConfig");
                    // hasGetServerData is set only when the plugin accepts channelConfig, so a
                    // rejected config is refetched on the next init.
                    boolean hasGetParams = plugin.onGetParams(jo);
                    if (hasGetParams) {
                        hasGetServerData = true;
                        callChannelInit();
                    } else {
                        onInitFailed("获取渠道参数失败");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                onInitFailed(MangoUtil.toValidString(e.getMessage()));
            }
        }
    };

    private HttpCallback onPayResponse = new HttpCallback() {

        // Second pay step: after the pay server accepts the order, the signed collection record is
        // sent to the status server. The MGPayParams object is passed along again as callback
        // data.
        @Override
        public void onResponse(String response, Object obj) {
            if (TextUtils.isEmpty(response)) {
                onPayFailed("服务器无响应");
                return;
            }

            // Guards against callback data that is not the MGPayParams object passed by pay.
            if (obj == null || (!(obj instanceof MGPayParams))) {
                onPayFailed("Pay data is missing");
                return;
            }

            final MGPayParams payParams = (MGPayParams) obj;

            try {
                response = URLDecoder.decode(response, "utf-8");
                JSONObject jo = new JSONObject(response);
                final int code = jo.getInt(CODE);
                final String error = jo.getString(MESSAGE);
                if (code != HTTP_OK) {
                    onPayFailed(error);
                } else {
                    String payData = getPayData(payParams);
                    if (TextUtils.isEmpty(payData)) {
                        onPayFailed("创建支付数据失败");
                    } else {
                        // The record JSON travels URL-encoded in a single data form field.
                        String data = String.format("data=%s", URLEncoder.encode(payData, "utf-8"));
                        MangoHttp.postPlainText(SDK_SERVER_URL + COMMAND_PAY_DATA, data, onPayDataCollectResponse,
                                payParams);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                onPayFailed(MangoUtil.toValidString(e.getMessage()));
            }
        }
    };

    private HttpCallback onPayDataCollectResponse = new HttpCallback() {
        // Final pay step: code 200 hands the order to the plugin. Otherwise the server's message
        // is used, or, if the body has no message, a fixed text followed by the code.
        @Override
        public void onResponse(String response, Object obj) {
            if (TextUtils.isEmpty(response)) {
                onPayFailed("服务器无响应");
                return;
            }

            if (obj == null || (!(obj instanceof MGPayParams))) {
                onPayFailed("Pay data is missing");
                return;
            }

            final MGPayParams payParams = (MGPayParams) obj;

            try {
                response = URLDecoder.decode(response, "utf-8");
                JSONObject jo = new JSONObject(response);
                final int code = jo.getInt(CODE);
                String error = null;
                if (code == HTTP_OK) {
                    callChannelPay(payParams);
                } else {
                    if (jo.has(MESSAGE)) {
                        error = jo.getString(MESSAGE);
                    } else {
                        error = "未知错误" + code;
                    }
                    onPayFailed(error);
                }
            } catch (Exception e) {
                // Parse exceptions here are reported to the pay callback without a stack trace.
                onPayFailed(MangoUtil.toValidString(e.getMessage()));
            }
        }
    };
}

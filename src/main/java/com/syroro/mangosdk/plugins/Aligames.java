/*
 * Connects the MangoPlugin lifecycle to the UCGameSdk channel SDK. Each overridden step (init,
 * login, logout, pay, role data, exit) forwards to the SDK's default instance. Results come back
 * later through the annotated receiver, which turns them into the plugin's success and failure
 * callbacks. onGetParams has to run first, because it registers that receiver and stores the game
 * id and signing secret in static fields that init and pay read; releaseResource unregisters the
 * receiver. pay builds its parameter map, signs it with the static sign helper and then hands it
 * to the SDK.
 */
package com.syroro.mangosdk.plugins;

import android.app.Activity;

import cn.uc.gamesdk.UCGameSdk;
import cn.uc.gamesdk.even.SDKEventReceiver;
import cn.uc.gamesdk.even.Subscribe;
import cn.uc.gamesdk.exception.AliLackActivityException;
import cn.uc.gamesdk.exception.AliNotInitException;
import cn.uc.gamesdk.open.GameParamInfo;
import cn.uc.gamesdk.open.OrderInfo;
import cn.uc.gamesdk.open.UCLogLevel;
import cn.uc.gamesdk.open.UCOrientation;
import cn.uc.gamesdk.param.SDKParams;

import com.syroro.mangosdk.MGPayParams;
import com.syroro.mangosdk.MangoGameData;
import com.syroro.mangosdk.MangoPlugin;
import com.syroro.mangosdk.MangoUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Aligames extends MangoPlugin{
	
	/**
	 * Static, so every instance of this plugin shares the value last read in onGetParams; init
	 * passes it to GameParamInfo.
	 */
	private static int channelGameId; // 游戏ID
	/**
	 * Filled from the channelAppKey parameter; pay uses it as the key appended before hashing in
	 * sign.
	 */
	private static String channelAppSecret; 
	
	/**
	 * Each method is picked by the event number in its annotation, and each one maps an SDK
	 * outcome to the matching MangoPlugin callback.
	 */
	private SDKEventReceiver receiver = new SDKEventReceiver() {
		
		// 已经成功初始化SDK
	    @Subscribe(event = 1)
	    private void onInitSucc(){
	    	onPluginInitSucceed();
	    }

	    // 初始化SDK失败
	    @Subscribe(event = 2)
	    private void onInitFailed(String actionId){
	    	onPluginInitFailed("初始化失败:" + actionId);
	    }

	    // 登录成功，参数为sid
	    @Subscribe(event = 4)
	    private void onLoginSucc(String actionId){
	    	// The SDK hands over only the sid, so it fills the token slot and user id, name and
	    	// extra info are passed as empty strings.
	    	onPluginLoginSucceed(getCurrentActivity(), actionId, "", "", "");
	    }

	    // 登录失败
	    @Subscribe(event = 5)
	    private void onLoginFailed(String actionId){
	    	onPluginLoginFailed(getCurrentActivity(), actionId);
	    }

	    // 订单创建成功，按支付成功处理
	    @Subscribe(event = 7)
	    private void onCreateOrderSucc(OrderInfo orderInfo){
	        onPluginPaySucceed();
	    }

	    // 支付界面关闭
	    @Subscribe(event = 8)
	    private void onPayUserExit(OrderInfo orderInfo){
	        // Builds a quoted-field dump of the order for the failure message; with a null order
	        // the bare text is reported, so either way the game gets a pay failure.
	        if (orderInfo != null){
	        	StringBuilder sBuilder = new StringBuilder();
	        	sBuilder.append(String.format("'orderId':'%s'", orderInfo.getOrderId()));
	        	sBuilder.append(String.format("'orderAmount':'%s'", orderInfo.getOrderAmount()));
	        	sBuilder.append(String.format("'payWay':'%s'", orderInfo.getPayWay()));
	        	sBuilder.append(String.format("'payWayName':'%s'", orderInfo.getPayWayName()));
	            onPluginPayFailed("支付界面关闭: callback orderInfo = " + sBuilder);
	        } else {
	            onPluginPayFailed("支付界面关闭");
	        }
	    }

	    // 渠道确认退出
	    @Subscribe(event = 15)
	    private void onExitSucc(){
	    	onChannelExit();
	    }
	    
	    // 取消退出，继续留在游戏中
	    @Subscribe(event = 16)
	    private void onExitCanceled(){
	    }
	    
	    // 注销成功
	    @Subscribe(event = 13)
	    private void onLogoutSucc(){
	    	onPluginLogout(getCurrentActivity());
	    }
	    
	    // 注销失败，仅记录日志
	    @Subscribe(event = 14)
	    private void onLogoutFailed(){
	    	debugLog("阿里游戏退出账号，失败");
	    }
    };
	
	
	@Override
	protected boolean onGetParams(JSONObject channelParams) {
		// Registration happens before the JSON is parsed, so the receiver stays registered even
		// when this method returns false.
		UCGameSdk.defaultSdk().registeSDKEventReceiver(receiver);
		try {
			// getInt and getString throw JSONException when a key is missing or cannot be
			// converted, which turns into a false return here.
			channelGameId = channelParams.getInt("channelGameId");
			channelAppSecret = channelParams.getString("channelAppKey");
		} catch (JSONException e) {
			e.printStackTrace();
			debugLog("阿里游戏，获取参数异常:" + e.toString());
			return false;
		}
		
		return true;
	}
	
	@Override
	protected void init(Activity activity) {
		
		  GameParamInfo gpi = new GameParamInfo();
	      gpi.setGameId(channelGameId);
	      gpi.setEnablePayHistory(true);
	      gpi.setEnableUserChange(true);	      
	      // The SDK screen orientation follows the game's landscape setting, with portrait as the
	      // non-landscape case.
	      if (!isLandscape()) {
	    	  gpi.setOrientation(UCOrientation.PORTRAIT);
	      } else {
	    	  gpi.setOrientation(UCOrientation.LANDSCAPE);
	      }
	      
	      //需要初始化的SDK参数
	      SDKParams sdkParams = new SDKParams();
	      sdkParams.put("logLevel", UCLogLevel.DEBUG); // 开启SDK调试级别的日志
	      sdkParams.put("debugMode", !isGameReleased()); // 未发布时开启SDK调试模式
	      sdkParams.put("gameParams", gpi);
	      
	      try {
	    	  // The init outcome normally arrives as event 1 or 2 on the receiver. Only the
	    	  // missing-activity exception is caught, and it is reported as an init failure right
	    	  // here.
	    	  UCGameSdk.defaultSdk().initSdk(activity, sdkParams);  //初始化 
          } catch (AliLackActivityException e) {  
              onPluginInitFailed(e.toString());
          }
	}
	
	@Override
	protected void splash(Activity activity) {
		
		// There is no channel splash, so the splash step ends immediately and the main flow
		// continues.
		onSplashFinish();
	}

	@Override
	protected void login(Activity activity) {
		try {
			// Success or failure arrives later as event 4 or 5. Exceptions thrown at call time are
			// reported as a login failure instead.
			UCGameSdk.defaultSdk().login(activity, null);
		} catch (AliLackActivityException | AliNotInitException e) {
			e.printStackTrace();
			onPluginLoginFailed(activity, e.toString());
		}
	}

	@Override
	protected void logout(Activity activity) {
		try {
			// A thrown exception is only logged, so the game receives no logout callback in that
			// case. A successful logout comes back as event 13.
			UCGameSdk.defaultSdk().logout(activity, null);
		} catch (AliLackActivityException | AliNotInitException e) {
			e.printStackTrace();
			debugLog("阿里游戏退出账号异常:" +  e.toString());
		}
	}

	// 按key排序拼接 key=value（不含sign、signType及空值），末尾加签名密钥后取MD5
	public static String sign(Map<String, String> reqMap, String signKey) {
        // The TreeMap orders keys by natural String order, so the result does not depend on the
        // HashMap iteration order of the caller.
        TreeMap<String, String> signMap = new TreeMap<String, String>(reqMap);

        StringBuilder stringBuilder = new StringBuilder(1024);
        for (Map.Entry<String, String> entry : signMap.entrySet()) {
            // Pairs are joined with no separator. Only null values are skipped, so an empty value
            // such as callbackInfo still contributes "callbackInfo=".
            if (!"sign".equals(entry.getKey()) && !"signType".equals(entry.getKey()) && entry.getValue() != null) {
                stringBuilder.append(entry.getKey()).append("=").append(entry.getValue());
            }
        }
        stringBuilder.append(signKey);
        // Example with amount=1.00, cpOrderId=A1, signType=MD5 and key K: the pairs in key order
        // give "amount=1.00cpOrderId=A1", adding the key gives "amount=1.00cpOrderId=A1K", and
        // then every & anywhere in the string (keys, values or key) is removed before hashing.
        String signSrc = stringBuilder.toString().replaceAll("&", "");
        // The MD5 digest is lower-cased so the result always has one fixed letter case.
        return MangoUtil.getMd5(signSrc).toLowerCase();
    }
	
	@Override
	protected void pay(Activity activity, MGPayParams payInfo) {
		// Every value is stored as a String, so the same map can be signed and then copied entry
		// by entry into SDKParams.
		Map<String, String> payParams = new HashMap<String, String>();
        payParams.put("callbackInfo", ""); // 透传参数
        payParams.put("serverId", getZoneId() + ""); // 选服ID  
        payParams.put("roleId", getRoleId()); // 玩家角色ID
        payParams.put("roleName", getRoleName()); // 玩家角色名称
        payParams.put("grade", getRoleLevel() + ""); // 玩家角色等级
        payParams.put("notifyUrl", getPayCallbackUrl()); // SDK服务器充值结果回调地址
        debugLog("pay call back url:" + getPayCallbackUrl());
        
        // The total price is converted with fenToYuan and turned into a string for the amount
        // field.
        payParams.put("amount", fenToYuan(payInfo.getTotalPrice()) + ""); // 商品金额
        payParams.put("cpOrderId", payInfo.getOrderId()); // 游戏服务器订单号
        payParams.put("accountId", payInfo.getUserId()); // SDK帐号ID
        // signType is already in the map when sign runs, but sign leaves it out. The sign entry is
        // added only after the digest is computed, so it never feeds into its own value.
        payParams.put("signType", "MD5"); // 签名方式
        
        // 用签名专用appKey 来sign
        payParams.put("sign", sign(payParams, channelAppSecret));
        
        //put to SDKParams
        SDKParams sdkParams = new SDKParams();
        // All entries, including sign, are copied into the SDK's parameter object.
        for (String key : payParams.keySet()) {
            sdkParams.put(key, payParams.get(key));
        }
        
        try {
            // A call-time exception is reported as a pay failure. Otherwise the outcome arrives
            // later as event 7 or 8 on the receiver.
            UCGameSdk.defaultSdk().pay(activity, sdkParams); //发起支付
        } catch (IllegalArgumentException | AliLackActivityException
				| AliNotInitException e) {
			e.printStackTrace();
			debugLog("阿里游戏支付异常:" +  e.toString());
			onPluginPayFailed(e.toString());
		}
	}

	@Override
	protected void submitData(Activity activity, MangoGameData data) {
		
		// Only zoneId is converted to a String; the other role values keep the types their getters
		// return.
		SDKParams sdkParams = new SDKParams();
		sdkParams.put("roleId", data.getRoleId()); // 玩家角色ID
		sdkParams.put("roleName", data.getRoleName()); // 角色名称
		sdkParams.put("roleLevel", data.getRoleLevel()); // 等级
		sdkParams.put("roleCTime", data.getRoleCreateTime()); // 创建时间
		sdkParams.put("zoneId", data.getZoneId() + ""); //区服ID
		sdkParams.put("zoneName", data.getZoneName()); //区服名字
		
		try {
			// Failures here are only logged and produce no callback to the game.
			UCGameSdk.defaultSdk().submitRoleData(activity, sdkParams);
		} catch (IllegalArgumentException | AliNotInitException
				| AliLackActivityException e) {
			e.printStackTrace();
			debugLog("阿里游戏提交角色数据异常:" +  e.toString());
		}
	}

	@Override
	protected void exit(Activity activity) {
		try {
			// Whether the game really exits is decided later: event 15 calls onChannelExit, while
			// event 16 leaves the game running.
			UCGameSdk.defaultSdk().exit(activity, null);
		} catch (AliLackActivityException | AliNotInitException e) {
			e.printStackTrace();
			debugLog("阿里游戏  exit 异常:" +  e.toString());
		}
	}
	
	@Override
	protected void releaseResource(Activity activity) {
		
		// Undoes the registration done in onGetParams, so no further SDK events reach this plugin.
		UCGameSdk.defaultSdk().unregisterSDKEventReceiver(receiver); // 注销事件接收器
	}

}

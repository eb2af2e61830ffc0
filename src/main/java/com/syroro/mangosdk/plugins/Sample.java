/*
 * Simulates a channel SDK with dialogs, so the MangoPlugin flow can be run without a real channel.
 * init shows a full-screen image for three seconds and then asks whether init succeeded; login,
 * pay and exit likewise ask the tester, and each answer calls the matching plugin callback. Two
 * fake users are prepared in onGetParams. currentUserInfo records who is logged in and is shared
 * by login, logout, account switching and the pay check, which maps it to a server-side id. After
 * login a floating image is attached to each Activity through the WindowManager; it is removed on
 * pause or logout and added again on resume while logged in.
 */
package com.syroro.mangosdk.plugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.syroro.mangosdk.MGPayParams;
import com.syroro.mangosdk.MangoGameData;
import com.syroro.mangosdk.MangoHttp;
import com.syroro.mangosdk.MangoPlugin;
import com.syroro.mangosdk.MangoUtil;
import com.syroro.mangosdk.UserInfo;
import com.syroro.mangosdk.callback.HttpCallback;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Sample extends MangoPlugin {

	/*
	 * 模拟渠道插件示例：用对话框模拟初始化、登录、支付、退出等渠道流程，
	 * 并在合适的地方调用MangoPlugin的各个回调方法。
	 */
	
	// 模拟请求支付接口的url。
	private static final String PAY_URL = "http://pay.example:8080/sdk/charge/sample";
	
	private static final String USER_ID1 = "userId_123456";  // 模拟第1个登录用户userId
	private static final String USER_ID2 = "userId_654321";  // 模拟第2个登录用户userId
	/**
	 * Server-side ids that getCurrentUserId pairs with USER_ID1 and USER_ID2; pay accepts only the
	 * id that matches the logged-in user.
	 */
	private static final String SERVER_USER_ID1 = "ftx_123";  // 模拟第1个登录用户服务端id
	private static final String SERVER_USER_ID2 = "ftx_456";  // 模拟第2个登录用户服务端id
	
	
	// 模拟初始化回调接口
	interface InitImageCallback {
		
		/**
		 * Called once the init image has been removed, which lets init go on to its
		 * success/failure dialog.
		 */
		void showInitImageFinish();
	}
	
	
	// 模拟的用户信息
	private UserInfo userInfo1 = new UserInfo(); 
	/**
	 * The two fake accounts are compared by reference in getAnotherUserInfo; userInfo1 is the
	 * default for a first login.
	 */
	private UserInfo userInfo2 = new UserInfo();
	// 当前登录的用户信息
	private UserInfo currentUserInfo;
	
	@Override
	protected boolean onGetParams(JSONObject channelParams) {
		// 初始化两个模拟用户
		JSONObject exInfo = new JSONObject();
		try {
			exInfo.put("ex", "ex");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// userInfo1 gets a token with URL-reserved characters, an empty user name and JSON extra
		// info; userInfo2 gets a plain token and a name, with no extra info set.
		userInfo1.setToken("token_123456_特殊字符测试+ /?%#&=");
		userInfo1.setUserId(USER_ID1);
		userInfo1.setUserName("");
		userInfo1.setExInfo(exInfo.toString());
		
		userInfo2.setToken("token_654321");
		userInfo2.setUserId(USER_ID2);
		userInfo2.setUserName("测试用户名");
		
		// Channel parameters are not read, so this step always returns true.
		return true;
	}

	@Override
	protected void init(final Activity activity) {
		
		// The dialog is built only after the image callback, and it is not cancelable, so the
		// tester has to pick success or failure.
		showInitImage(activity, new InitImageCallback() {
			
			@Override
			public void showInitImageFinish() {
				Dialog dialog = new AlertDialog.Builder(activity)
				.setTitle("模拟用户初始化").setCancelable(false)
				.setMessage("模拟初始化成功?")
				.setPositiveButton("成功", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						onPluginInitSucceed();
					}
				}).setNegativeButton("失败", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						onPluginInitFailed("模拟初始化失败");
					}
				}).create();
				
				dialog.show();
			}
		});
	}

	@Override
	protected void splash(Activity activity) {
		
		// 没有启动界面，直接结束闪屏以继续主流程
	    onSplashFinish();
	}

	@Override
	protected void login(final Activity activity) {
		
		// 模拟登录，成功后回调onPluginLoginSucceed，失败回调onPluginLoginFailed

		Dialog dialog = new AlertDialog.Builder(activity).setTitle("模拟登录").setCancelable(true)
				.setMessage("模拟登录成功?").setPositiveButton("成功", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				
				// Reuses the current user if one is set. For example, after switchAccount picked
				// userInfo2, logging in again stays on userInfo2; after logout, currentUserInfo is
				// null and login falls back to userInfo1.
				UserInfo userInfo = (currentUserInfo == null) ? userInfo1 : currentUserInfo;
				onPluginLoginSucceed(activity, userInfo.getToken(), userInfo.getUserId(), userInfo.getUserName(), userInfo.getExInfo());
				
				currentUserInfo = userInfo;
				
				// 登录成功，添加浮动界面
				addFloatView(activity);
			}
		}).setNeutralButton("失败", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				
				onPluginLoginFailed(activity, "模拟登录失败");
			}
		}).create();

		// This dialog is cancelable, and dismissing it calls neither login callback.
		dialog.show();
	}
	
	@Override
	protected void logout(final Activity activity) {

			// 模拟注销当前会话
			currentUserInfo = null;
			// currentUserInfo is already cleared at this point, so getCurrentUserId returns "" and
			// later payments are rejected until the next login.
			onPluginLogout(activity);
			
			// 注销，移除浮动界面
			removeFloatView(activity);
	}
	
	@Override
	protected void pay(final Activity activity, final MGPayParams payInfo) {
		// 只允许当前登录用户支付
		if (!payInfo.getUserId().equals(getCurrentUserId())) {
			// Example: with userInfo1 logged in, getCurrentUserId gives "ftx_123", so
			// payInfo.getUserId() must be exactly that; with nobody logged in it is "", and any
			// other id fails.
			onPluginPayFailed("错误的userId");
		} else {
			showPayDialog(activity, payInfo);
		}
	}

	@Override
	protected void submitData(final Activity activity, MangoGameData data) {
		
		// 退出游戏时只打印日志，否则展示提交的角色数据
		if (data.isExit()) {
			// An exit submission only logs; every other submission shows the values for the tester
			// to check.
			Log.i("MangoPlugin", "退出游戏提交数据成功");
		} else {
			showGameDataDialog(activity, data);
		}
	}

	@Override
	protected void exit(final Activity activity) {
		// Answering "有" shows the simulated channel exit confirmation; answering "没有" calls
		// onGameExit instead of onChannelExit.
		Dialog dialog = new AlertDialog.Builder(activity).setTitle("退出游戏").setCancelable(false)
				.setMessage("渠道有退出界面?")
				.setPositiveButton("有", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						showChannelExitDialog(activity);
					}
				}).setNegativeButton("没有", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						onGameExit();
					}
				}).create();
		
		dialog.show();
	}
	
	@Override
	protected void releaseResource(Activity activity) {
		// Clearing the user means a later login starts again from userInfo1.
		currentUserInfo = null;
		
		Log.i("MangoPlugin", "已释放资源");
	}

	@Override
	protected void onPause(Activity activity) {
		// The parent handling runs first, then this Activity's float view is detached.
		super.onPause(activity);

		// 程序退到后台时，移除浮动界面
		removeFloatView(activity);
	}

	@Override
	protected void onResume(Activity activity) {
		// isLogin decides whether to re-attach; addFloatView ignores an Activity that already has
		// a float view.
		super.onResume(activity);

		// 程序显示出来时，如果已登录，显示浮动界面
		if (isLogin())
			addFloatView(activity);
	}
	
	
	// 请求支付服务端。
	private void requestPayServer(final Activity activity, final MGPayParams goods) {
		try {
			// 此处只做了orderid的参数演示
			final String param = String.format("orderid=%s", URLEncoder.encode(goods.getOrderId(), "utf-8"));		
			// The response is handled asynchronously, and only the exact string "success" counts
			// as a paid order.
			MangoHttp.postPlainText(PAY_URL, param, new HttpCallback() {

				@Override
				public void onResponse(String response, Object customData) {
					// 服务器返回success表示订单验证成功，其他都算失败，回调支付失败。
					if ("success".equals(response)) {
						onPluginPaySucceed();
					} else {
						onPluginPayFailed("还是失败了，服务器问题");
					}
				}
			}, null);
		} catch (Exception e) {
			e.printStackTrace();
			onPluginPayFailed("支付失败:" + MangoUtil.toValidString(e.getMessage()));
		}
	}
	
	// 展示支付弹框，模拟用户支付完成返回。
	private void showPayDialog(final Activity activity, final MGPayParams goods) {
		
		StringBuilder sb = new StringBuilder();
		sb.append("orderId:" + goods.getOrderId())
		.append("\ngoodsId:" + goods.getGoodsId())
		.append("\ngoodsName:" + goods.getGoodsName())
		.append("\ngoodsDes:" + goods.getGoodsDes())
		.append("\ntotalPrice:" + goods.getTotalPrice())
		.append("\namount:" + goods.getAmount())
		.append("\ncurrency:" + goods.getCurrency())
		.append("\nuserId:" + goods.getUserId())
		.append("\ncustomData:" + goods.getCustomData());
		
		Dialog dialog = new AlertDialog.Builder(activity).setTitle("请核对商品信息").setCancelable(false)
				.setMessage(sb.toString())
				.setPositiveButton("支付成功", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Confirming payment does not succeed directly: the result depends on the
						// server check in requestPayServer.
						requestPayServer(activity, goods);
					}
				}).setNegativeButton("支付失败", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						onPluginPayFailed("模拟支付失败");//支付失败回调
					}
				}).create();
		
		dialog.show();
	}
	
	private void showChannelExitDialog(final Activity activity) {
		Dialog dialog = new AlertDialog.Builder(activity)
		.setCancelable(false)
		.setMessage("是否通过渠道的退出界面退出游戏？").setPositiveButton("是", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				onChannelExit();
			}
		}).setNegativeButton("否", new DialogInterface.OnClickListener() {
			
			// Choosing "否" only closes the dialog, so the game keeps running and no exit callback
			// is made.
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		}).create();

		dialog.show();
	}
	
	// 展示数据
	private void showGameDataDialog(final Activity activity, MangoGameData data) {
		StringBuilder sb = new StringBuilder();
		sb.append("type:" + data.getType()).append("\nroleId:" + data.getRoleId()).append("\nroleName:" + data.getRoleName())
		.append("\nroleLevel:" + data.getRoleLevel()).append("\nzoneId:" + data.getZoneId()).append("\nzoneName:" + data.getZoneName())
		.append("\nbalance:" + data.getBalance()).append("\nvipLevel:" + data.getVipLevel()).append("\npartyName:" + data.getPartyName())
		.append("\nroleCreateTime:" + data.getRoleCreateTime()).append("\nroleLevelChangeTime:" + data.getRoleLevelChangeTime());

		Dialog dialog = new AlertDialog.Builder(activity).setTitle("请检查数据正确性").setCancelable(false).setMessage(sb.toString())
				.setNegativeButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();

		dialog.show();
	}
	
	
	// ***************************************
	// 以下为浮动界面等演示代码
	// ***************************************

	// 保存浮动界面信息类
	class FloatViewInfo {

		/**
		 * Keeps the WindowManager the view was added to, so removal goes through the same manager.
		 */
		private WindowManager windowManager;
		private ImageView imageView;

		public FloatViewInfo(WindowManager windowManager, ImageView imageView) {
			this.windowManager = windowManager;
			this.imageView = imageView;
		}

		public void removeFloatView() {
			windowManager.removeView(imageView);
		}
	}

	// 保存用户登录成功后添加的浮动界面。
	private HashMap<Activity, FloatViewInfo> floatViewMap = new HashMap<Activity, FloatViewInfo>();

	// 添加浮动界面
	private void addFloatView(final Activity activity) {
		// Allows one float view per Activity, so repeated logins or resumes on the same Activity
		// do not stack images.
		if (floatViewMap.containsKey(activity))
			return;

		// A missing or undecodable float_view.png gives null. Then nothing is attached or
		// recorded, and a later remove does nothing.
		Bitmap bitmap = getFloatViewBitmap(activity);

		if (bitmap != null) {

			// 加入界面
			ImageView floatView = new ImageView(activity);
			floatView.setImageBitmap(bitmap);
			floatView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showFloatViewDialog(activity);
				}
			});

			WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
			// TYPE_APPLICATION attaches the view to the Activity's window. NOT_FOCUSABLE together
			// with NOT_TOUCH_MODAL lets keys and touches outside the image still reach the game.
			WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
					PixelFormat.TRANSLUCENT);
			// Placed at the start edge, centred vertically.
			wmParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
			windowManager.addView(floatView, wmParams); // 将控件添加到窗口上

			FloatViewInfo floatViewInfo = new FloatViewInfo(windowManager, floatView);
			floatViewMap.put(activity, floatViewInfo);
		}
	}

	// 移除浮动界面
	private void removeFloatView(Activity activity) {
		FloatViewInfo floatViewInfo = floatViewMap.get(activity);
		if (floatViewInfo != null) {
			// The view is detached before the map entry is dropped, so addFloatView can add it
			// again afterwards.
			floatViewInfo.removeFloatView();
			floatViewMap.remove(activity);
		}
	}

	// 获取浮动界面图片
	private Bitmap getFloatViewBitmap(Activity activity) {
		Bitmap bitmap = null;

		// Try-with-resources closes the asset stream. Any failure while opening or decoding leaves
		// bitmap null.
		try (InputStream in = activity.getApplication().getAssets().open("float_view.png")) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (bitmap != null) {
			// The bitmap is rescaled to its own width and height with filtering on.
			return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
		} else {
			return null;
		}
	}

	// 显示用户浮动窗口控制
	private void showFloatViewDialog(final Activity activity) {

		Dialog dialog = new AlertDialog.Builder(activity).setMessage("模拟渠道用户中心")
				.setPositiveButton("注销", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Does the same as logout(): clears the user, notifies the plugin and
						// detaches this Activity's float view.
						currentUserInfo = null;
						onPluginLogout(null); // 注销
						removeFloatView(activity); // 移除浮动窗口
					}
				}).setNegativeButton("切换账号", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switchAccount();
					}
				})

				.setCancelable(true).create();

		dialog.show();
	}

	// 切换账号
	private void switchAccount() {
		UserInfo userInfo = getAnotherUserInfo();
		// Reports the other account as a new login without any dialog. The float view stays, since
		// the map still holds this Activity.
		onPluginLoginSucceed(null, userInfo.getToken(), userInfo.getUserId(), userInfo.getUserName(), userInfo.getExInfo());
		currentUserInfo = userInfo;
	}
	
	// 获取另一个测试用户信息
	private UserInfo getAnotherUserInfo() {
		// userInfo1 switches to userInfo2; userInfo2, or no user at all, switches to userInfo1.
		return (currentUserInfo == userInfo1) ? userInfo2 : userInfo1;
	}
	
	// 获取当前登录用户的服务端id
	private String getCurrentUserId() {
		// Maps by the local user id: USER_ID1 gives "ftx_123", any other id gives "ftx_456", and
		// no user gives "".
		return (currentUserInfo == null) ? "" : currentUserInfo.getUserId().equals(USER_ID1) ? SERVER_USER_ID1
				: SERVER_USER_ID2;
	}
	
	// 显示初始化图片界面，3秒后移除并回调
	private void showInitImage(final Activity activity, final InitImageCallback callback) {
		// For example, a landscape game loads the asset mango_init_landscape.png, and a portrait
		// game loads mango_init_portrait.png.
		String imageName = "mango_init_" + (isLandscape() ? "landscape" : "portrait");
		Bitmap initBitmap = getInitBitmap(activity, imageName);

		if (initBitmap == null) {
			// Without the image, init fails at once and the success/failure dialog is never shown.
			onPluginInitFailed("初始化图片缺失");
		} else {
			final ImageView image = new ImageView(activity);
			image.setImageBitmap(initBitmap);
			// Covers the whole content area; FIT_XY stretches the image to that size without
			// keeping its aspect ratio.
			activity.addContentView(image, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			// The Handler is bound to the calling thread's Looper, so the delayed removal runs on
			// that same thread 3000 ms later.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					ViewGroup viewGroup = (ViewGroup) image.getParent();
					// The image is detached from the parent it was added to before the callback
					// runs, so the dialog appears over the game and not over the image.
					viewGroup.removeView(image);
					callback.showInitImageFinish();
				}
			}, 3000);
		}

	}
	
	// 获取初始化图片
	private Bitmap getInitBitmap(Activity activity, String name) {

		Bitmap bitmap = null;
		// Uses the same load-and-rescale steps as getFloatViewBitmap, with the asset name built
		// from the argument plus ".png".
		try (InputStream in = activity.getApplication().getAssets().open(name + ".png")) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (bitmap != null) {
			return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
		} else {
			return null;
		}
	}
}

/*
 * Stand-in for the channel's game SDK (a sign-in and billing service, not rebuilt here).
 * It keeps the registered receivers and answers each call with the event that the channel would
 * send, to the receiver methods marked @Subscribe(event = N): 1 init, 4 login (a new session
 * id), 13 logout, 15 exit, 8 pay window closed (unpaid). 7 (order created) is sent only by a
 * test's own sendEvent call.
 */
package cn.uc.gamesdk;

import android.app.Activity;
import android.util.Log;

import cn.uc.gamesdk.even.SDKEventReceiver;
import cn.uc.gamesdk.even.Subscribe;
import cn.uc.gamesdk.exception.AliLackActivityException;
import cn.uc.gamesdk.exception.AliNotInitException;
import cn.uc.gamesdk.open.OrderInfo;
import cn.uc.gamesdk.param.SDKParams;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class UCGameSdk {
    private static final String TAG = "UCGameSdk";
    private static final UCGameSdk SDK = new UCGameSdk();

    private final List<SDKEventReceiver> receivers = new CopyOnWriteArrayList<SDKEventReceiver>();
    private boolean initialized = false;
    private SDKParams roleData;

    public static UCGameSdk defaultSdk() {
        return SDK;
    }

    public void registeSDKEventReceiver(SDKEventReceiver receiver) {
        if (!receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.remove(receiver);
    }

    public void initSdk(Activity activity, SDKParams params) throws AliLackActivityException {
        if (activity == null) {
            throw new AliLackActivityException();
        }
        initialized = true;
        sendEvent(1);
    }

    public void login(Activity activity, String params) throws AliLackActivityException, AliNotInitException {
        checkState(activity);
        sendEvent(4, UUID.randomUUID().toString());
    }

    public void logout(Activity activity, String params) throws AliLackActivityException, AliNotInitException {
        checkState(activity);
        sendEvent(13);
    }

    public void exit(Activity activity, String params) throws AliLackActivityException, AliNotInitException {
        checkState(activity);
        sendEvent(15);
    }

    public void submitRoleData(Activity activity, SDKParams params) throws AliNotInitException, AliLackActivityException {
        checkState(activity);
        roleData = params;
        Log.i(TAG, "submitRoleData " + params);
    }

    public void pay(Activity activity, SDKParams params) throws IllegalArgumentException, AliLackActivityException, AliNotInitException {
        checkState(activity);
        Log.i(TAG, "pay " + params);
        sendEvent(8, new OrderInfo(String.valueOf(params.get("cpOrderId")), Float.parseFloat(String.valueOf(params.get("amount")))));
    }

    /**
     * The role data of the last submitRoleData call.
     */
    public SDKParams getRoleData() {
        return roleData;
    }

    /**
     * Hands an event to every receiver method marked with it whose parameters match the arguments.
     */
    public void sendEvent(int event, Object... args) {
        for (SDKEventReceiver receiver : receivers) {
            for (Method method : receiver.getClass().getDeclaredMethods()) {
                Subscribe subscribe = method.getAnnotation(Subscribe.class);
                if (subscribe != null && subscribe.event() == event && method.getParameterTypes().length == args.length) {
                    try {
                        method.setAccessible(true);
                        method.invoke(receiver, args);
                    } catch (Exception e) {
                        Log.e(TAG, "event " + event + " failed", e);
                    }
                }
            }
        }
    }

    private void checkState(Activity activity) throws AliLackActivityException, AliNotInitException {
        if (activity == null) {
            throw new AliLackActivityException();
        }
        if (!initialized) {
            throw new AliNotInitException();
        }
    }
}

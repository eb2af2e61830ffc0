/* Stand-in for the channel SDK's parameter map (a sign-in and billing service, not rebuilt here). */
package cn.uc.gamesdk.param;

import java.util.HashMap;

public class SDKParams extends HashMap<String, Object> {
}

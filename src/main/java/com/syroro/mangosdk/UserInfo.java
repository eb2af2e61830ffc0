/*
 * Holds one user's login result and the package data that go with it, and can turn them into a
 * JSON string. The plugin fills the token, user ID, user name and extra info on login success,
 * sets the release flag on init success, and passes the object to MangoSdk.onLoginSucceed. Every
 * string field starts as an empty string. The login setters run their input through
 * MangoUtil.toValidString, but setPackageId stores its input as given.
 */
package com.syroro.mangosdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息
 */
public class UserInfo {

    private String packageId = "";                              //封装包ID
    private int appId = 0;                                      //应用ID
    private String token = "";                                  //授权码
    private String userId = "";                                 //用户ID
    private String userName = "";                               //用户名
    private String exInfo = "";                                 //额外信息
    private boolean isGameReleased = false;                     //是否正式发布游戏，true为正式发布，false为测试版。

    /**
     * 封装包ID
     * @return 封装包ID
     */
    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        // This setter does no conversion. Passing null here would drop packageId from toJson's
        // output, because JSONObject.put with a null value removes the key.
        this.packageId = packageId;
    }

    /**
     * 应用ID
     * @return 应用ID
     */
    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    /**
     * 授权码
     * @return 授权码
     */
    public String getToken() {
        return token;
    }

    /**
     * 用户成功登录后的授权码
     * @param token
     */
    public void setToken(String token) {
        this.token = MangoUtil.toValidString(token);
    }

    /**
     * 用户ID
     * @return 用户ID
     */
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = MangoUtil.toValidString(userId);
    }

    /**
     * 用户名
     * @return 用户名
     */
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = MangoUtil.toValidString(userName);
    }

    /**
     * 额外信息
     * @return 额外信息
     */
    public String getExInfo() {
        return exInfo;
    }

    public void setExInfo(String exInfo) {
        this.exInfo = MangoUtil.toValidString(exInfo);
    }

    /**
     * 游戏发布版
     * @return 正式发布游戏返回true，测试版返回false。
     */
    public boolean isGameReleased() {
        return isGameReleased;
    }

    public void setIsGameReleased(boolean released) {
        // MangoPlugin copies its own release flag here when its init succeeds.
        this.isGameReleased = released;
    }

    /**
     * 返回用户数据的json字符串
     * @return 用户数据的json字符串
     */
    public String toJson(){
        JSONObject jo = new JSONObject();
        // put declares JSONException. If one is thrown, it is printed and the keys already added
        // stay in the output.
        try {
            jo.put("packageId", packageId);
            jo.put("appId", appId);
            jo.put("token", token);
            jo.put("userId", userId);
            jo.put("userName", userName);
            jo.put("exInfo", exInfo);
            jo.put("isGameReleased", isGameReleased);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // For example, an object right after construction gives
        // {"packageId":"","appId":0,"token":"","userId":"","userName":"","exInfo":"","isGameReleased":false}.
        return MangoUtil.toValidString(jo.toString());
    }

}

/*
 * Holds one role report sent by the game. fromJson fills every field from a JSON object or yields
 * null, checkValid names the first rule that fails, and isExit picks out the report sent when
 * leaving the game. Only the type, role ID, role name and zone name are validated. Level, zone ID,
 * balance, VIP level, party name and both times pass through as parsed.
 */
package com.syroro.mangosdk;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏角色数据，由submitData的json解析而来
 */
public class MangoGameData {
    //无效的数据类型
    private static final String INVALID_TYPE ="无效的数据类型";
    //无效的角色ID
    private static final String INVALID_ROLE_ID ="无效的角色ID";
    //无效的角色名
    private static final String INVALID_ROLE_NAME ="无效的角色名";
    //无效的区服名称
    private static final String INVALID_ZONE_NAME ="无效的区服名称";

    //数据类型：创建角色
    private static final int TYPE_CREATE_ROLE =1;
    //数据类型：退出游戏
    private static final int TYPE_EXIT_GAME =4;

    //数据类型：1创建角色，2进入游戏，3角色升级，4退出游戏
    private int type =0;
    //角色ID
    private String roleId ="";
    //角色名
    private String roleName ="";
    //角色等级
    private int roleLevel =0;
    //区服ID
    private int zoneId =0;
    //区服名称
    private String zoneName ="";
    //游戏币余额
    private int balance =0;
    //vip等级
    private int vipLevel =0;
    //工会/帮派名称
    private String partyName ="";
    //角色创建时间
    private long roleCreateTime =0;
    //角色等级变化时间
    private long roleLevelChangeTime =0;

    /**
     * Every key must be present; a missing key or a non-numeric number makes this return null.
     */
    static MangoGameData fromJson(String json){
        // Every key is read with a getter that throws when the key is absent, so all eleven keys
        // must be present.
        MangoGameData data= new MangoGameData();
        try {
            JSONObject reader=new JSONObject(json);
            // org.json's getInt and getLong also accept numeric strings, so "5" becomes 5. A
            // non-numeric string throws instead.
            data.type= reader.getInt("type");
            data.roleId= reader.getString("roleId");
            data.roleName= reader.getString("roleName");
            data.roleLevel= reader.getInt("roleLevel");
            data.zoneId= reader.getInt("zoneId");
            data.zoneName= reader.getString("zoneName");
            data.balance= reader.getInt("balance");
            data.vipLevel= reader.getInt("vipLevel");
            data.partyName= reader.getString("partyName");
            data.roleCreateTime= reader.getLong("roleCreateTime");
            data.roleLevelChangeTime= reader.getLong("roleLevelChangeTime");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("MangoSdk", MangoUtil.toValidString(e.getMessage()));
            // Any parse error discards the half-filled object, so a caller must check for null
            // before calling checkValid.
            data =null;
        }
        return data;
    }

    public int getType() {
        return type;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    public int getZoneId() {
        return zoneId;
    }

    public String getZoneName() {
        return zoneName;
    }

    public int getBalance() {
        return balance;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public String getPartyName() {
        return partyName;
    }

    public long getRoleCreateTime() {
        return roleCreateTime;
    }

    public long getRoleLevelChangeTime() {
        return roleLevelChangeTime;
    }

    /**
     * 是否为退出游戏时提交的数据
     */
    public boolean isExit() {
        return type == TYPE_EXIT_GAME;
    }

    /**
     * 校验有效性
     * @return 字符串非空表示校验未通过
     */
    public String checkValid(){
        String message ="";
        // Types 1 through 4 pass, while 0 or 5 fail. The checks run in order and only the first
        // failure is reported, so type 9 with an empty roleId reports only the type.
        if (type < TYPE_CREATE_ROLE || type > TYPE_EXIT_GAME){
            message = INVALID_TYPE;
        }else if (TextUtils.isEmpty(roleId)){
            message = INVALID_ROLE_ID;
        }else if (TextUtils.isEmpty(roleName)){
            message = INVALID_ROLE_NAME;
        }else if (TextUtils.isEmpty(zoneName)){
            message = INVALID_ZONE_NAME;
        }

        return message;
    }
}

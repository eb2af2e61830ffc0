/*
 * Holds the parameters of one purchase order and checks them before a payment. Values come either
 * from fromJson, which fills the fields straight from a JSON string, or from the setters, which
 * pass strings through MangoUtil.toValidString and raise totalPrice and amount below 1 to 1.
 * checkVaild then returns an empty string when every required field passes, or the message for the
 * first field that fails.
 */
package com.syroro.mangosdk;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MGPayParams {
    //无效的订单ID
    private static final String INVALID_ORDER_ID ="无效的订单ID";
    //无效的商品ID
    private static final String INVALID_GOODS_ID ="无效的商品ID";
    //无效的物品名称
    private static final String INVALID_GOODS_NAME ="无效的物品名称";
    //无效的物品描述
    private static final String INVALID_GOODS_DES ="无效的物品描述";
    //无效的总价
    private static final String INVALID_TOTAL_PRICE ="无效的总价";
    //无效的商品数量
    private static final String INVALID_AMOUNT ="无效的商品数量";
    //无效的虚拟币名称
    private static final String INVALID_CURRENCY ="无效的虚拟币名称";
    //无效的用户ID
    private static final String INVALID_USER_ID ="无效的用户ID";

    /**
     * An orderId longer than this, for example 31 characters, fails checkVaild with the same
     * message as an empty orderId.
     */
    private static final int ORDER_ID_MAX_LENGTH =30;

    //订单ID
    private String orderId ="";
    //商品ID
    private String goodsId ="";
    //物品名称
    private String goodsName ="";
    //物品描述
    private String goodsDes ="";
    //总价
    private int totalPrice =1;
    //商品数量
    private int amount =1;
    //虚拟币名称
    private String currency ="";
    //用户ID
    private String userId ="";
    //支付回调地址
    private String notifyUrl= "";
    //额外信息
    private String customData= "";

    /**
     * Reads all ten keys with getString, so a missing key throws JSONException and the method
     * returns null instead of a partly filled object. The fields are set directly, not through the
     * setters, so a totalPrice of "0" stays 0 here and is only caught later by checkVaild.
     */
    static MGPayParams fromJson(String json){
        MGPayParams data= new MGPayParams();
        try {
            JSONObject reader=new JSONObject(json);
            data.orderId= reader.getString("orderId");
            data.goodsId= reader.getString("goodsId");
            data.goodsName= reader.getString("goodsName");
            data.goodsDes= reader.getString("goodsDes");
            data.totalPrice = Integer.parseInt(reader.getString("totalPrice"));
            data.amount = Integer.parseInt(reader.getString("amount"));
            data.currency= reader.getString("currency");
            data.userId= reader.getString("userId");
            data.notifyUrl= reader.getString("notifyUrl");
            data.customData= reader.getString("customData");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("MangoSdk", MangoUtil.toValidString(e.getMessage()));
            data =null;
        }
        return data;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = MangoUtil.toValidString(notifyUrl);
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = MangoUtil.toValidString(orderId);
    }

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = MangoUtil.toValidString(goodsId);
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = MangoUtil.toValidString(goodsName);
    }

    public String getGoodsDes() {
        return goodsDes;
    }

    public void setGoodsDes(String goodsDes) {
        this.goodsDes = MangoUtil.toValidString(goodsDes);
    }

    public int getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(int totalPrice) {
        // Any value below 1 is stored as 1, so setTotalPrice(0) or setTotalPrice(-5) leaves
        // totalPrice at 1; only fromJson can leave it at 0 or less.
        this.totalPrice = totalPrice <1? 1 : totalPrice;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        // Same clamp as totalPrice: amount never drops below 1 through this setter.
        this.amount = amount <1? 1 : amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = MangoUtil.toValidString(currency);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = MangoUtil.toValidString(userId);
    }

    public String getCustomData() {
        return customData;
    }

    public void setCustomData(String customData) {
        this.customData = MangoUtil.toValidString(customData);
    }

    /**
     * 校验有效性
     * @return 字符串非空表示校验未通过
     */
    public String checkVaild(){
        // The checks run in a fixed order and the first failing one decides the message; for
        // example an empty goodsId together with an empty userId reports only INVALID_GOODS_ID.
        // notifyUrl and customData are never checked, so they may stay empty.
        String message ="";
        if (TextUtils.isEmpty(orderId)){
            message = INVALID_ORDER_ID;
        }else if (orderId.length() > ORDER_ID_MAX_LENGTH){
            message = INVALID_ORDER_ID;
        }else if (TextUtils.isEmpty(goodsId)) {
            message = INVALID_GOODS_ID;
        }else if (TextUtils.isEmpty(goodsName)){
            message = INVALID_GOODS_NAME;
        }else if (TextUtils.isEmpty(goodsDes)) {
            message = INVALID_GOODS_DES;
        }else if (totalPrice<=0) {
            message = INVALID_TOTAL_PRICE;
        }else if (amount<=0) {
            message = INVALID_AMOUNT;
        }else if (TextUtils.isEmpty(currency)) {
            message = INVALID_CURRENCY;
        }else if (TextUtils.isEmpty(userId)) {
            message = INVALID_USER_ID;
        }

        return message;
    }
}

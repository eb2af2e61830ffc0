/*
 * Fixed Chinese message texts for each outcome the SDK can report: init, login, logout, payment,
 * exit, and errors such as bad parameters, a missing server response or a missing channel method.
 */
package com.syroro.mangosdk;

/**
 * Mango SDK输出信息定义
 */
public class MangoMessage {

    public final static String INIT_FAILED = "初始化失败";
    public final static String INIT_SUCCEED = "初始化成功";
    public final static String LOGIN_SUCCEED = "登录成功";
    public final static String LOGIN_FAILED = "登录失败";
    public final static String LOGOUT = "用户已注销";
    public final static String LOGOUT_FAILED = "注销失败";
    public final static String LOGIN_CANCELED = "登录取消";
    /**
     * The text means the order was started, not that payment finished, matching the plugin rule
     * that calling pay does not complete the payment.
     */
    public final static String PAY_SUCCEED = "已成功发起订单";
    public final static String PAY_FAILED = "支付失败";
    public final static String PAY_CANCELED = "支付取消";
    /**
     * This text goes with the case where the channel shows its own exit dialog, and GAME_EXIT goes
     * with the case where it has none, matching the plugin's onChannelExit and onGameExit.
     */
    public final static String CHANNEL_EXIT = "用户已通过渠道退出界面确认退出";
    public final static String GAME_EXIT = "渠道无退出界面";
    public final static String UNKNOWN_ERROR = "未知错误";
    public final static String INVALID_PARAM = "无效的参数";
    public final static String GET_URL_FAILED = "获取服务器地址失败";
    public final static String CREATE_PAY_DATA_FAILED = "创建支付数据失败";
    public final static String NO_USER_CALLBACK = "尚未设置用户回调";
    public final static String NOT_INIT = "尚未初始化";
    public final static String NOT_LOGIN = "尚未登录";
    public final static String NO_SERVER_RESPONSE = "服务器无响应";
    public final static String NO_METHOD = "渠道无此接口";
    public final static String GET_PARAMS_FAILED = "获取渠道参数失败";
}

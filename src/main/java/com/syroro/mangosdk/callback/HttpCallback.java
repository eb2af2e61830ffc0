package com.syroro.mangosdk.callback;

/**
 * MangoHttp请求回调
 */
public interface HttpCallback {

    /**
     * @param response 服务器返回内容，失败时为空字符串
     * @param customData 发起请求时传入的自定义数据
     */
    void onResponse(String response, Object customData);
}

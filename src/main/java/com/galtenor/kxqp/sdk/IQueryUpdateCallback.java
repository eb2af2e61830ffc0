package com.galtenor.kxqp.sdk;

/**
 * queryUpdate的结果回调
 */
public interface IQueryUpdateCallback {

    /**
     * @param code 需要下载的资源文件数，获取资源列表失败时为-1
     */
    void onUpdateResult(int code);
}

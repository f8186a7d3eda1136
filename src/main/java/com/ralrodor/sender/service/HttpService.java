package com.ralrodor.sender.service;

import java.util.Map;

/**
 * 请求服务
 */
public interface HttpService {
    /**
     * 发送post请求
     * @param postType post请求的方式，json或from
     * @param body 包体
     * @param url url地址
     * @return 返回给客户端的包体
     */
    String doPost(int postType, String body, String url);
    /**
     * postType is 0 for JSON and 1 for form. The implementation defines these as constants.
     */
    String doPost(int postType, String body, String url, Map<String, String> headers);
    String doPut(int postType, String body, String url);
    String doPut(int postType, String body, String url, Map<String, String> headers);

    String doGet(String url,Map paramObj);

    String doGet(String url,Map paramObj, Map<String, String> headers);

    /**
     * Builds "k=v&k=v" from the map with keys in sorted order. Returns null for an empty map.
     */
    String rawKey(Map paramsMap);
}

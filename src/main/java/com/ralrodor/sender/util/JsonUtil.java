/*
 * Thin wrappers over fastjson that parse JSON into a bean or a list of beans and serialize a map
 * into a JSON string.
 */
package com.ralrodor.sender.util;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

public class JsonUtil {

    public static <T> T toBean(String json, Class<T> clz) {
        return JSON.parseObject(json, clz);
    }

    public static <T> List<T> toList(String json, Class<T> clz) {
        return JSON.parseArray(json, clz);
    }

    public static String mapToJson(Map<String, ?> map) {
        return JSON.toJSONString(map);
    }
}

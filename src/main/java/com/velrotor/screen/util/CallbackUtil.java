package com.velrotor.screen.util;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * Sends {type, data} to a JS callback, as the module and ScreenShotManager answer; data is left out when
 * null, and a null callback is skipped.
 */
public class CallbackUtil {
    /**
     * 回调后释放JS回调
     */
    public static void onCallback(String type, Object data, UniJSCallback jsCallback) {
        if (jsCallback != null) {
            jsCallback.invoke(toJson(type, data));
        }
    }

    /**
     * 回调后保留JS回调，用于后面还有事件的情况（如onStart、onEnd）
     */
    public static void onKeepAliveCallback(String type, Object data, UniJSCallback jsCallback) {
        // Keep-alive lets the same callback fire again; the last event of a sequence goes through
        // onCallback, which releases it.
        if (jsCallback != null) {
            jsCallback.invokeAndKeepAlive(toJson(type, data));
        }
    }

    private static JSONObject toJson(String type, Object data) {
        JSONObject json = new JSONObject();
        json.put("type", type);
        if (data != null) {
            json.put("data", data);
        }
        return json;
    }
}

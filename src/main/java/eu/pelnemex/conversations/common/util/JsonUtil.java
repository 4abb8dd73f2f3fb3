/*
 * Thin Gson wrappers that turn server JSON into LoginInfo, lists or any class, and objects back
 * into JSON text. A new Gson is created on every call.
 */
package eu.pelnemex.conversations.common.util;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import eu.pelnemex.conversations.model.own.LoginInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Json处理工具类
 */
public class JsonUtil {
    private static final String TAG = "JsonUtil";

    /**
     * Returns null when parsing fails; the error is logged instead of thrown.
     */
    public static LoginInfo parseLoginInfo(String data) {
        LoginInfo loginInfo = null;
        try {
            Log.e(TAG, "login info received");
            loginInfo = new Gson().fromJson(data, LoginInfo.class);
        } catch (Exception e) {
            Log.e(TAG, "login error", e);
        }
        return loginInfo;
    }

    /**
     * The text "{}" gives an empty list; anything else must be a JSON array of objects, each
     * converted to clss. Syntax errors propagate.
     */
    public static <T> List<T> parseJsonArray(String json, Class<T> clss) throws JsonSyntaxException {
        if (json.equals("{}")) {
            return new ArrayList<T>();
        } else {
            Type t = new TypeToken<ArrayList<JsonObject>>() {
            }.getType();
            ArrayList<JsonObject> jos = new Gson().fromJson(json, t);
            List<T> result = new ArrayList<T>();

            for (JsonObject jo : jos) {
                result.add(new Gson().fromJson(jo, clss));
            }
            return result;
        }
    }

    /**
     * The whole input is logged at error level before parsing.
     */
    public static <T> T parseJsonObject(String json, Class<T> clss) {
        Log.e(TAG, "解析:" + json);
        return new Gson().fromJson(json, clss);
    }

    public static String packageJsonObject(Object jo) {
        return new Gson().toJson(jo);
    }
}

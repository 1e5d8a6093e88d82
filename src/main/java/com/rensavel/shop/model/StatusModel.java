/*
 * Parses a response's error_code, error_desc and session from JSON and keeps the cached session in
 * step. A 32-character session is stored in ACache under "session", while codes 1001 and 1002
 * blank it. IfSucceed then treats a status as successful only when the code is "0" and the session
 * has 32 characters.
 */
package com.rensavel.shop.model;

import android.content.Context;

import com.rensavel.shop.util.Tools;

import org.afinal.simplecache.ACache;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 作用：状态消息
 */
public class StatusModel
{
    /**
     * Fields start as empty strings, and optString yields an empty string for missing keys, so
     * getSession().length() below does not meet null from this parser.
     */
    private String error_code = "";
    private String error_desc = "";
    private String session = "";

    public String getError_code() {
        return error_code;
    }

    public void setError_code(String error_code) {
        this.error_code = error_code;
    }

    public String getError_desc() {
        return error_desc;
    }

    public void setError_desc(String error_desc) {
        this.error_desc = error_desc;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }


    /**
     *  获取Status状态
     * @param jsonObj
     * @param context
     * @return
     * @throws JSONException
     */
    public static StatusModel getStatusFromJson(JSONObject jsonObj, Context context) throws JSONException
    {
        StatusModel sm = null;

        if (jsonObj != null)
        {
            sm = new StatusModel();
            sm.setError_code(jsonObj.optString("error_code"));
            sm.setError_desc(jsonObj.optString("error_desc"));
            sm.setSession(jsonObj.optString("session"));
            Tools.log("ec:" + sm.getError_code() + " ed:" + sm.getError_desc());
            // The session-length test runs first, so a 1001 reply that still carries a
            // 32-character session stores that session instead of clearing it. A shorter or empty
            // session falls through to the code check.
            if(sm.getSession().length() == 32) //把Session保存起来
            {
                ACache mCache = ACache.get(context);
                mCache.put("session", sm.getSession());
            }
            else if("1001".equals(sm.getError_code()) || "1002".equals(sm.getError_code()))//没Session 或Session过期，先清空原来的Session
            {
                ACache mCache = ACache.get(context);
                mCache.put("session", "");
            }
        }

        return sm;
    }


    /**
     * 验证是否成功
     * @param sm
     * @return
     */
    public static boolean IfSucceed(StatusModel sm)
    {
        boolean b = false;
        if(sm != null && "0".equals(sm.getError_code()) && sm.getSession().length() == 32)
        {
            b = true;
        }
        return b;
    }

}

package com.rensavel.shop.model;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app version the server announces: the Version object of com_newdata, kept in ACache
 * "version" (keys "Version" and "Url").
 */
public class VersionModel {

    private String version = "";
    private String url = "";

    /**
     * Reads the cached Version object; returns null when there is none.
     */
    public static VersionModel getVersionFromJson(JSONObject jsonObj, Context context) throws JSONException
    {
        if (jsonObj == null)
        {
            return null;
        }
        VersionModel vm = new VersionModel();
        vm.version = jsonObj.optString("Version");
        vm.url = jsonObj.optString("Url");
        return vm;
    }
}

/*
 * Turns parallel key and value arrays into request data. The outputs are a query-style string with
 * a fixed tmp pair appended, an encrypted and Base64-encoded sign built from that string, or a
 * RequestParams object with platform=android added. The array-based builders ignore the arrays
 * unless both are non-null and equal in length.
 */
package com.rensavel.shop.urltools;

import android.text.TextUtils;
import android.util.Base64;

import com.loopj.android.http.RequestParams;
import com.rensavel.shop.security.MCrypt;
import com.rensavel.shop.util.Tools;

public class ParameterTools {

    /**
     * 获取key=value&key=value
     *
     * @param keys
     * @param values
     * @return
     */
    public static String getParameterString(String[] keys, String[] values) {
        // Example: keys {"a","b"} with values {"1","2"} give "a=1&b=2&tmp=000000000000". Null,
        // mismatched or empty arrays give null.
        String s = null;
        StringBuffer result = new StringBuffer();
        if (keys != null && values != null && keys.length == values.length) {
            for (int i = 0; i < values.length; i++) {
                Tools.log("----key:" + keys[i] + "  value:" + values[i]);
                if (i == 0) {
                    appendParameter(result, keys[i], values[i]);
                } else {
                    result.append("&");
                    appendParameter(result, keys[i], values[i]);
                }
            }
            Tools.log("----result:" + result.toString());
            if (!TextUtils.isEmpty(result.toString())) {
                result.append("&");
                appendParameter(result, "tmp", "000000000000");
                s = result.toString();
            }
        }
        return s;
    }

    /**
     * 加密关键字
     *
     * @param parameterStr
     * @return
     */
    public static String getEncryptString(String parameterStr) {
        String s;
        if (TextUtils.isEmpty(parameterStr)) {
            s = null;
        } else {
            MCrypt mc = new MCrypt();
            String result = "";
            try {
                // If encryption throws, result stays empty and that empty text is what gets
                // encoded. Base64.DEFAULT wraps long output and ends it with a newline.
                result = MCrypt.bytesToHex(mc.encrypt(parameterStr));
            } catch (Exception e) {
                e.printStackTrace();
            }
            //加密result
            s = Base64.encodeToString(result.getBytes(), Base64.DEFAULT);
        }
        return s;
    }


    public static String getSign(String[] key, String[] value) {
        // Null when the parameter string is null, which makes getEncryptString return null, or
        // when the encoding comes back empty.
        String s = getEncryptString(getParameterString(key, value));
        if (TextUtils.isEmpty(s)) {
            s = null;
        }
        return s;

    }

    public static void appendParameter(StringBuffer sb, String key, String value) {
        sb.append(key);
        sb.append("=");
        sb.append(value);
    }

    public static RequestParams getRequestParams(String[] keys, String[] values) {
        RequestParams rp = new RequestParams();
        if (keys != null && values != null && keys.length == values.length) {
            for (int i = 0; i < values.length; i++) {
                rp.put(keys[i], values[i]);
                Tools.log("---param key:" + keys[i] + "  value:" + values[i]);
            }
            // platform is added only when the arrays pass the check; otherwise an empty
            // RequestParams is returned.
            rp.put("platform", "android");
        }
        return rp;
    }

}

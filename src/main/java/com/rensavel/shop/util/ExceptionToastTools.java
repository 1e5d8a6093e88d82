/*
 * Validates login input and turns a StatusModel into user feedback. ifError and ifErrorNotAlert
 * both return true unless the error code is "0". For other codes they toast the server's
 * error_desc. For 1001 and 1002, ifError instead stops IMService and shows a non-cancelable
 * re-login dialog, while ifErrorNotAlert stays silent. errorInfoMap pairs error codes with message
 * texts and is rebuilt by getInstanceErrorCode when found null or empty.
 */
package com.rensavel.shop.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.rensavel.shop.R;
import com.rensavel.shop.activity.BaseActivity;
import com.rensavel.shop.activity.IMService;
import com.rensavel.shop.model.StatusModel;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.util.HashMap;
import java.util.Map;

public class ExceptionToastTools {

    /**
     * Filled through an anonymous HashMap subclass's initializer block. It is public and static,
     * so any caller can replace or clear it, which is the case ifError checks before use.
     */
    public static Map<String, String> errorInfoMap = new HashMap<String, String>() {
        {
            put("1", "没有此接口");
            put("2", "数据校验失败");
            put("3", "参数格式错误");
            put("4", "接口错误");
            put("5", "权限验证失败");
            put("6", "无此帐号");
            put("7", "密码错误");
            put("8", "支付密码错误");
            put("9", "无此商家");
            put("10", "请输入付款金额");
            put("11", "请输入消费次数");
            put("12", "消费类型错误");
            put("13", "没有此订单");
            put("601", "卡号验证错误");
            put("602", "无此会员");
            put("1001", "您的登陆授权已过期,请您重新登录");
            put("1002", "您的登陆授权已过期,请您重新登录");
        };
    };


    /**
     * 登录验证，确保已输入用户名密码，且长度在允许范围内
     *
     * @param account
     * @param password
     * @return
     */
    public static boolean loginValidate(String account, String password, Context context) {
        boolean b = false;
        String toastStr = "";
        // Checks run in order and stop at the first failure, so only one toast appears: empty
        // account, empty password, account length outside 4 to 18, then password length outside 6
        // to 18. Example: account "abc" with any non-empty password fails the account length check
        // and returns false.
        if (TextUtils.isEmpty(account)) {
            toastStr = context.getString(R.string.exception_no_account);
        } else if (TextUtils.isEmpty(password)) {
            toastStr = context.getString(R.string.exception_no_pwd);
        } else if (account.length() < 4 || account.length() > 18) {
            toastStr = context.getString(R.string.exception_account_len_warn);
        } else if (password.length() < 6 || password.length() > 18) {
            toastStr = context.getString(R.string.exception_pwd_len_warn);
        } else {
            b = true;
        }

        if (!b) {
            Tools.toastStr(context, toastStr);
        }

        return b;
    }

    /**
     * 获取相应的错误码
     */
    public static void getInstanceErrorCode() {
        // Replaces the map with a new one whose 1001 and 1002 texts name an expired and a missing
        // session separately, unlike the shared text in the initial map.
        errorInfoMap = new HashMap<String, String>() {
            {
                put("1", "没有此接口");
                put("2", "数据校验失败");
                put("3", "参数格式错误");
                put("4", "接口错误");
                put("5", "权限验证失败");
                put("6", "无此帐号");
                put("7", "密码错误");
                put("8", "支付密码错误");
                put("9", "无此商家");
                put("10", "请输入付款金额");
                put("11", "请输入消费次数");
                put("12", "消费类型错误");
                put("13", "没有此订单");
                put("601", "卡号验证错误");
                put("602", "无此会员");
                put("1001", "Session已过期,请重新登录");
                put("1002", "无此Session记录,请重新登录");
            };
        };
    }

    /**
     * 验证是否有错误，并toast相应错误文字
     *
     * @param sm
     * @return true(有错误)
     */
    public static boolean ifError(StatusModel sm, Context context) {
        // A null status or an empty code returns true without any toast or dialog.
        boolean b = true;
        if (sm != null && !TextUtils.isEmpty(sm.getError_code())) {
            if (errorInfoMap == null || errorInfoMap.size() == 0) {
                getInstanceErrorCode();
            }
            if ("0".equals(sm.getError_code())) {
                b = false;
            } else {
                // The dialog uses request code 1002 for both expired-session codes. context must
                // be a BaseActivity because the cast supplies the fragment manager; any other
                // Context throws ClassCastException.
                if ("1001".equals(sm.getError_code()) || "1002".equals(sm.getError_code())) {
                    /**停止IM服务*/
                    Intent intent = new Intent(context, IMService.class);
                    context.stopService(intent);
                    SimpleDialogFragment.createBuilder(context, ((BaseActivity) context).getSupportFragmentManager())
                            .setTitle("提示")
                            .setMessage("登陆状态已过期,是否重新登录？")
                            .setPositiveButtonText(R.string.button_ok)
                            .setNegativeButtonText(R.string.button_logout).setRequestCode(1002)
                            .setTag("custom-tag").setCancelable(false).show();
                } else {
                    Tools.toastStr(context, sm.getError_desc());
                }
            }
        }
        return b;
    }

    /**
     * 验证是否有错误，toast相应错误文字，登录过期时不弹出提示框
     *
     * @param sm
     * @return true(有错误)
     */
    public static boolean ifErrorNotAlert(StatusModel sm, Context context) {
        boolean b = true;
        if (sm != null && !TextUtils.isEmpty(sm.getError_code())) {
            if (errorInfoMap == null || errorInfoMap.size() == 0) {
                getInstanceErrorCode();
            }
            if ("0".equals(sm.getError_code())) {
                b = false;
            } else {
                // Expired-session codes still count as errors here, but they neither stop the
                // service nor show anything.
                if ("1001".equals(sm.getError_code()) || "1002".equals(sm.getError_code())) {
                } else {
                    Tools.toastStr(context, sm.getError_desc());
                }
            }
        }
        return b;
    }

}

/*
 * Carries four string values read from the JSON keys mem_id, msg_id, membill_id and paybill_id,
 * built by getNewMainMsgFromJson.
 */
package com.rensavel.shop.model;

import android.content.Context;

import com.rensavel.shop.util.Tools;

import org.json.JSONException;
import org.json.JSONObject;

public class NewMsgModel {

    private String memberNew;
    private String messageNew;
    private String memberBillNew;
    private String payBillNew;

    public String getMemberNew() {
        return memberNew;
    }

    public void setMemberNew(String memberNew) {
        this.memberNew = memberNew;
    }

    public String getMessageNew() {
        return messageNew;
    }

    public void setMessageNew(String messageNew) {
        this.messageNew = messageNew;
    }

    public String getMemberBillNew() {
        return memberBillNew;
    }

    public void setMemberBillNew(String memberBillNew) {
        this.memberBillNew = memberBillNew;
    }

    public String getPayBillNew() {
        return payBillNew;
    }

    public void setPayBillNew(String payBillNew) {
        this.payBillNew = payBillNew;
    }

    /**
     * Returns null for a null object, without logging. Otherwise it maps mem_id to memberNew,
     * msg_id to messageNew, membill_id to memberBillNew and paybill_id to payBillNew, each via
     * optString so a missing key yields an empty string. It then logs the whole JSON text through
     * Tools.log.
     */
    public static NewMsgModel getNewMainMsgFromJson(JSONObject jsonObj,
                                                    Context context) throws JSONException {
        NewMsgModel vm = null;
        if (jsonObj != null) {
            vm = new NewMsgModel();
            vm.setMemberNew(jsonObj.optString("mem_id"));
            vm.setMessageNew(jsonObj.optString("msg_id"));
            vm.setMemberBillNew(jsonObj.optString("membill_id"));
            vm.setPayBillNew(jsonObj.optString("paybill_id"));
            Tools.log("json:" + jsonObj.toString());
        }
        return vm;
    }
}

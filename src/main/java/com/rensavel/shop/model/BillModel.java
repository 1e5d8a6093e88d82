/*
 * Holds one bill record's card number, real name, money, avatar and pay time, all kept as strings,
 * and builds it from a JSON object with getBillModelFromJson.
 */
package com.rensavel.shop.model;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class BillModel {

    private String avatar;
    private String kahao;
    private String realname;
    private String money;
    private String paytime;

    public String getKahao() {
        return kahao;
    }

    public void setKahao(String kahao) {
        this.kahao = kahao;
    }

    public String getRealname() {
        return realname;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getPaytime() {
        return paytime;
    }

    public void setPaytime(String paytime) {
        this.paytime = paytime;
    }

    /**
     * Returns null for a null object. Otherwise each field is read with optString, so a missing
     * key becomes an empty string rather than an error, and a numeric value such as money arrives
     * as its text form.
     */
    public static BillModel getBillModelFromJson(JSONObject jsonObj,
                                              Context context) throws JSONException {
        BillModel bill = null;
        if (jsonObj != null) {
            bill = new BillModel();
            bill.setKahao(jsonObj.optString("kahao"));
            bill.setRealname(jsonObj.optString("realname"));
            bill.setMoney(jsonObj.optString("money"));
            bill.setAvatar(jsonObj.optString("avatar"));
            bill.setPaytime(jsonObj.optString("paytime"));
        }
        return bill;
    }


}

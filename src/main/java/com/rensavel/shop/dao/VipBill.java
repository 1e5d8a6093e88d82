/*
 * Holds one row's worth of VIP_BILL fields as a plain mutable bean: ten fields, each reached
 * through a getter and setter that do nothing but read or assign it. There is no validation
 * anywhere, so the Not-null note on kahao is not enforced by this class.
 */
package com.rensavel.shop.dao;

import java.util.Date;

/**
 * Entity mapped to table VIP_BILL.
 */
public class VipBill {

    private Long id;
    private String shopid;
    /** Not-null value. */
    private String kahao;
    private String billid;
    private String orderid;
    private String tradetype;
    private String money;
    private String tdate;
    private String ttime;
    /**
     * The getter and setter hand out and store the same Date reference, so mutating a returned
     * Date changes this entity as well.
     */
    private Date date;

    /**
     * Leaves every field null, including kahao, which must be set before the entity is saved.
     */
    public VipBill() {
    }

    /**
     * Sets only the id; every other field stays null.
     */
    public VipBill(Long id) {
        this.id = id;
    }

    /**
     * Assigns every field in declaration order; nothing here checks that kahao is non-null.
     */
    public VipBill(Long id, String shopid, String kahao, String billid, String orderid,
            String tradetype, String money, String tdate, String ttime, Date date) {
        this.id = id;
        this.shopid = shopid;
        this.kahao = kahao;
        this.billid = billid;
        this.orderid = orderid;
        this.tradetype = tradetype;
        this.money = money;
        this.tdate = tdate;
        this.ttime = ttime;
        this.date = date;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getShopid() {
        return shopid;
    }

    public void setShopid(String shopid) {
        this.shopid = shopid;
    }

    /** Not-null value. */
    public String getKahao() {
        return kahao;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setKahao(String kahao) {
        this.kahao = kahao;
    }

    public String getBillid() {
        return billid;
    }

    public void setBillid(String billid) {
        this.billid = billid;
    }

    public String getOrderid() {
        return orderid;
    }

    public void setOrderid(String orderid) {
        this.orderid = orderid;
    }

    public String getTradetype() {
        return tradetype;
    }

    public void setTradetype(String tradetype) {
        this.tradetype = tradetype;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getTdate() {
        return tdate;
    }

    public void setTdate(String tdate) {
        this.tdate = tdate;
    }

    public String getTtime() {
        return ttime;
    }

    public void setTtime(String ttime) {
        this.ttime = ttime;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}

/*
 * Holds one row of the ALL_VIPS_BILL table as read and written by AllVipsBillDao: a Long key,
 * string fields and one Date. The full constructor takes the values in column order, which is how
 * AllVipsBillDao.readEntity builds an entity from a cursor row.
 */
package com.rensavel.shop.dao;

import java.util.Date;

/**
 * Entity mapped to table ALL_VIPS_BILL.
 */
public class AllVipsBill {

    /**
     * This is null until the row is inserted. AllVipsBillDao.updateKeyAfterInsert then sets it to
     * the new row id.
     */
    private Long id;
    private String shopid;
    private String kahao;
    private String billid;
    private String orderid;
    private String realname;
    private String avatar;
    private String tradetype;
    private String money;
    private String tdate;
    private String ttime;
    private String isdatevisible;
    /**
     * Stored as milliseconds in an INTEGER column and turned back into a Date on read.
     */
    private Date date;

    /**
     * Used when an entity is built field by field; every field starts as null.
     */
    public AllVipsBill() {
    }

    public AllVipsBill(Long id) {
        this.id = id;
    }

    /**
     * The argument order matches columns 0 to 12, and readEntity relies on it. Adding a field
     * means changing both together.
     */
    public AllVipsBill(Long id, String shopid, String kahao, String billid, String orderid,
            String realname, String avatar, String tradetype, String money, String tdate,
            String ttime, String isdatevisible, Date date) {
        this.id = id;
        this.shopid = shopid;
        this.kahao = kahao;
        this.billid = billid;
        this.orderid = orderid;
        this.realname = realname;
        this.avatar = avatar;
        this.tradetype = tradetype;
        this.money = money;
        this.tdate = tdate;
        this.ttime = ttime;
        this.isdatevisible = isdatevisible;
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

    public String getKahao() {
        return kahao;
    }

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

    public String getRealname() {
        return realname;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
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

    public String getIsdatevisible() {
        return isdatevisible;
    }

    public void setIsdatevisible(String isdatevisible) {
        this.isdatevisible = isdatevisible;
    }

    /**
     * Returns the held Date itself, so changing that object changes this entity without any setter
     * call.
     */
    public Date getDate() {
        return date;
    }

    /**
     * Setting null leaves the DATE column NULL when the row is written.
     */
    public void setDate(Date date) {
        this.date = date;
    }
}

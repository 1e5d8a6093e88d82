/*
 * Holds one row of the HUODONG_INFO table as mutable fields. HuodongInfoDao fills these from a
 * cursor, through the full constructor or the setters, and reads them back when binding
 * statements. Every field except id and date is a String and goes to a TEXT column unchanged.
 */
package com.rensavel.shop.dao;

import java.util.Date;

/**
 * Entity mapped to table HUODONG_INFO.
 */
public class HuodongInfo {

    /**
     * Null for an object that has not been inserted; HuodongInfoDao sets it to the new row id
     * afterwards.
     */
    private Long id;
    private String shopid;
    private String huodongid;
    private String title;
    /**
     * Kept as a String with no parsing here, unlike date.
     */
    private String expiretime;
    private String defaulthuodong;
    private String orderover;
    private String checkover;
    private String checking;
    /**
     * Persisted as epoch milliseconds in the INTEGER DATE column.
     */
    private Date date;

    public HuodongInfo() {
    }

    public HuodongInfo(Long id) {
        this.id = id;
    }

    /**
     * Argument order is column order 0 to 9, and readEntity passes cursor values in exactly that
     * order, so reordering parameters swaps fields without any error.
     */
    public HuodongInfo(Long id, String shopid, String huodongid, String title, String expiretime,
            String defaulthuodong, String orderover, String checkover, String checking, Date date) {
        this.id = id;
        this.shopid = shopid;
        this.huodongid = huodongid;
        this.title = title;
        this.expiretime = expiretime;
        this.defaulthuodong = defaulthuodong;
        this.orderover = orderover;
        this.checkover = checkover;
        this.checking = checking;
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

    public String getHuodongid() {
        return huodongid;
    }

    public void setHuodongid(String huodongid) {
        this.huodongid = huodongid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getExpiretime() {
        return expiretime;
    }

    public void setExpiretime(String expiretime) {
        this.expiretime = expiretime;
    }

    public String getDefaulthuodong() {
        return defaulthuodong;
    }

    public void setDefaulthuodong(String defaulthuodong) {
        this.defaulthuodong = defaulthuodong;
    }

    public String getOrderover() {
        return orderover;
    }

    public void setOrderover(String orderover) {
        this.orderover = orderover;
    }

    public String getCheckover() {
        return checkover;
    }

    public void setCheckover(String checkover) {
        this.checkover = checkover;
    }

    public String getChecking() {
        return checking;
    }

    public void setChecking(String checking) {
        this.checking = checking;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}

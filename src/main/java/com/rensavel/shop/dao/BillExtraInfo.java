/*
 * Holds one row of the BILL_EXTRA_INFO table as plain mutable fields. BillExtraInfoDao fills it
 * from a cursor, through either the full constructor or the setters, and reads it back through the
 * getters when it binds an insert or update.
 */
package com.rensavel.shop.dao;

import java.util.Date;

/**
 * Entity mapped to table BILL_EXTRA_INFO.
 */
public class BillExtraInfo {

    /**
     * Primary key. It stays null on a new object until BillExtraInfoDao writes the inserted row id
     * back through setId.
     */
    private Long id;
    private String shopid;
    private String billid;
    private String extrainfoid;
    private String billtypeid;
    private String name;
    private String content;
    /**
     * Stored in the DATE column as milliseconds from getTime, so a value of 1000 ms reads back as
     * an equal Date.
     */
    private Date date;

    public BillExtraInfo() {
    }

    public BillExtraInfo(Long id) {
        this.id = id;
    }

    /**
     * Argument order matches column order 0 to 7, which readEntity relies on when it passes cursor
     * values by position.
     */
    public BillExtraInfo(Long id, String shopid, String billid, String extrainfoid,
            String billtypeid, String name, String content, Date date) {
        this.id = id;
        this.shopid = shopid;
        this.billid = billid;
        this.extrainfoid = extrainfoid;
        this.billtypeid = billtypeid;
        this.name = name;
        this.content = content;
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

    public String getBillid() {
        return billid;
    }

    public void setBillid(String billid) {
        this.billid = billid;
    }

    public String getExtrainfoid() {
        return extrainfoid;
    }

    public void setExtrainfoid(String extrainfoid) {
        this.extrainfoid = extrainfoid;
    }

    public String getBilltypeid() {
        return billtypeid;
    }

    public void setBilltypeid(String billtypeid) {
        this.billtypeid = billtypeid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}

/*
 * Plain holder for one VIP_TYPE row, filled and read by VipTypeDao through the full constructor
 * and the getters and setters; no field is checked or required.
 */
package com.rensavel.shop.dao;

import java.util.Date;

/**
 * Entity mapped to table VIP_TYPE.
 */
public class VipType {

    /**
     * Null until VipTypeDao inserts the row and sets the key SQLite chose.
     */
    private Long id;
    private String shopid;
    private String typeid;
    private String name;
    /**
     * Saved as epoch milliseconds in the DATE column.
     */
    private Date date;

    public VipType() {
    }

    public VipType(Long id) {
        this.id = id;
    }

    public VipType(Long id, String shopid, String typeid, String name, Date date) {
        this.id = id;
        this.shopid = shopid;
        this.typeid = typeid;
        this.name = name;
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

    public String getTypeid() {
        return typeid;
    }

    public void setTypeid(String typeid) {
        this.typeid = typeid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}

/*
 * Holds one row's worth of VIP_EXTRA_INFO fields as a plain mutable bean; every getter and setter
 * only reads or assigns its field, with no checks. VipExtraInfoDao reads and writes these fields
 * through the constructor and setters, in the order they are declared.
 */
package com.rensavel.shop.dao;

import java.util.Date;

/**
 * Entity mapped to table VIP_EXTRA_INFO.
 */
public class VipExtraInfo {

    private Long id;
    private String shopid;
    private String vipid;
    private String extrainfoid;
    private String viptypeid;
    private String name;
    private String content;
    /**
     * The getter and setter share the Date reference rather than copying it, so changing a
     * returned Date changes this entity.
     */
    private Date date;

    /**
     * Leaves every field null, so the id stays null until an insert assigns one.
     */
    public VipExtraInfo() {
    }

    public VipExtraInfo(Long id) {
        this.id = id;
    }

    /**
     * VipExtraInfoDao's readEntity calls this with cursor values in exactly this parameter order.
     */
    public VipExtraInfo(Long id, String shopid, String vipid, String extrainfoid, String viptypeid,
            String name, String content, Date date) {
        this.id = id;
        this.shopid = shopid;
        this.vipid = vipid;
        this.extrainfoid = extrainfoid;
        this.viptypeid = viptypeid;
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

    public String getVipid() {
        return vipid;
    }

    public void setVipid(String vipid) {
        this.vipid = vipid;
    }

    public String getExtrainfoid() {
        return extrainfoid;
    }

    public void setExtrainfoid(String extrainfoid) {
        this.extrainfoid = extrainfoid;
    }

    public String getViptypeid() {
        return viptypeid;
    }

    public void setViptypeid(String viptypeid) {
        this.viptypeid = viptypeid;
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

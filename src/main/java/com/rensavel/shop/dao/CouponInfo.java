/*
 * Holds one coupon row as string fields, a Date and a boxed Long id, each with a plain getter and
 * setter and no logic between them. DaoSession registers this class with CouponInfoDao, so session
 * calls keyed by CouponInfo go through that DAO.
 */
package com.rensavel.shop.dao;

import java.util.Date;

public class CouponInfo {
	
	private String couponid;//优惠券id
	private String shopid;//商铺id
	private String huodongid;//活动id
	private String orderid;//所买产品的订单id
	private String quanid;//本优惠券id
	private String customname;//优惠券所有者名称
	private String timestamp;//时间戳
	private String tdate;//日期
	private String ttime;//时间
	/**
	 * Kept apart from the tdate, ttime and timestamp strings; nothing here keeps them consistent
	 * with each other.
	 */
	private Date date;
	
	
	public CouponInfo(){}
	/**
	 * Sets only id; every other field stays null until a setter runs.
	 */
	public CouponInfo(Long id) {
		this.id = id;
	}
	/**
	 * Arguments come in a different order from the fields (shopid, huodongid, then couponid), and
	 * nine of them are Strings, so swapping two compiles without error and stores values in the
	 * wrong fields.
	 */
	public CouponInfo(Long id, String shopid, String huodongid, String couponid,
			String orderid, String quanid, String customname,
			String timestamp,  String tdate, String ttime, Date date) {
		super();
		this.id = id;
		this.shopid = shopid;
		this.huodongid = huodongid;
		this.couponid = couponid;
		this.orderid = orderid;
		this.quanid = quanid;
		this.customname = customname;
		this.timestamp = timestamp;
		this.tdate = tdate;
		this.ttime = ttime;
		this.date = date;
	}
	/**
	 * Boxed Long so that null can stand for an id not yet assigned.
	 */
	private Long id;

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
	public String getCouponid() {
		return couponid;
	}
	public void setCouponid(String couponid) {
		this.couponid = couponid;
	}
	public String getOrderid() {
		return orderid;
	}
	public void setOrderid(String orderid) {
		this.orderid = orderid;
	}
	public String getQuanid() {
		return quanid;
	}
	public void setQuanid(String quanid) {
		this.quanid = quanid;
	}
	public String getCustomname() {
		return customname;
	}
	public void setCustomname(String customname) {
		this.customname = customname;
	}
	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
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

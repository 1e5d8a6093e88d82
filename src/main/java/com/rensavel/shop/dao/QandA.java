/*
 * Holds one QandA record as string fields, an Integer flag, a Date and a boxed Long id, each
 * reached through a getter and setter with no logic. DaoSession registers it with QandADao.
 */
package com.rensavel.shop.dao;

import java.util.Date;

public class QandA {
	
	private String qaid;//问答id
	private String shopid;//商铺id
	private String msgcontent;//问题内容
	private String realname;//问题提出人的真实姓名
	private String msgtype;//问题类型（有图片、无图片）
	private String avatar;//提问人的头像
	private String datetime;//提问时间
	/**
	 * Text, not a boolean; nothing here ties it to whether recontent is set.
	 */
	private String isreply;//是否有回复内容
	private String recontent;//问题的回复内容
	
	/**
	 * Boxed Integer, so it can be null as well as any int value; only its getter and setter touch
	 * it.
	 */
	private Integer checkboxvisible;//图列表用于模拟多选列表
	
	
	
	/**
	 * Independent of the datetime string; nothing here keeps the two in agreement.
	 */
	private Date date;
	
	       
    public QandA() {}

	public QandA(Long id) {
		this.id = id;
	}
	/**
	 * Order here is shopid, qaid, msgcontent, realname, msgtype, then isreply and recontent before
	 * avatar and datetime, unlike the field order; with nine String parameters a swapped pair
	 * compiles silently.
	 */
	public QandA(Long id, String shopid, String qaid, String msgcontent,
			String realname,String msgtype,String isreply, String recontent,
			String avatar, String datetime, Integer checkboxvisible, Date date) {
		super();
		this.id = id;
		this.shopid = shopid;
		this.qaid = qaid;
		this.msgcontent = msgcontent;
		this.realname = realname;
		this.msgtype = msgtype;
		this.isreply = isreply;
		this.recontent = recontent;
		this.avatar = avatar;
		this.datetime = datetime;
		this.checkboxvisible = checkboxvisible;
		this.date = date;
	}


	/**
	 * Boxed Long, null until set.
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
	public String getQaid() {
		return qaid;
	}
	public void setQaid(String qaid) {
		this.qaid = qaid;
	}
	public String getMsgcontent() {
		return msgcontent;
	}
	public void setMsgcontent(String msgcontent) {
		this.msgcontent = msgcontent;
	}
	public String getRealname() {
		return realname;
	}
	public void setRealname(String realname) {
		this.realname = realname;
	}
	
	public String getMsgtype() {
		return msgtype;
	}
	public void setMsgtype(String msgtype) {
		this.msgtype = msgtype;
	}
	
	public String getIsreply() {
		return isreply;
	}

	public void setIsreply(String isreply) {
		this.isreply = isreply;
	}
	public String getRecontent() {
		return recontent;
	}
	public void setRecontent(String recontent) {
		this.recontent = recontent;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	
	public String getDatetime() {
		return datetime;
	}
	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}
	
	public Integer getCheckboxvisible() {
		return checkboxvisible;
	}

	public void setCheckboxvisible(Integer checkboxvisible) {
		this.checkboxvisible = checkboxvisible;
	}
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	
	
}

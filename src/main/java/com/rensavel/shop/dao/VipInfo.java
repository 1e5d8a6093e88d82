/*
 * Holds one VipInfo record as string fields, a Date and a boxed Long id, each with a getter and
 * setter and nothing else. DaoSession registers it with VipInfoDao.
 */
package com.rensavel.shop.dao;

import java.util.Date;

public class VipInfo {
	
	private String vipid;//会员id
	private String shopid;//所属商铺id
	private String kahao;//卡号
	private String name;//姓名
	private String nickname;//昵称
	private String avatar;//头像
	private String sex;//性别
	/**
	 * A String, so any total is stored as text and never summed or parsed here.
	 */
	private String allXiaoFei;//会员总消费
	private String usertype;//会员级别
	private String dengji;//该会员关注的平台
	private String addtime;//加入会员时间
	
	/**
	 * Not derived from addtime; the two are set independently.
	 */
	private Date date;
	

	/**
	 * Leaves every field null.
	 */
	public VipInfo(){}
	public VipInfo(Long id) {
		this.id = id;
	}
	/**
	 * Takes shopid before vipid, unlike the field order, and eleven String parameters in a row, so
	 * two swapped arguments compile and land in the wrong fields.
	 */
	public VipInfo(Long id, String shopid, String vipid, String kahao,
			String name,String nickname,String avatar,String sex, String allXiaoFei, String usertype,
			String dengji, String addtime, Date date) {
		super();
		this.id = id;
		this.shopid = shopid;
		this.vipid = vipid;
		this.kahao = kahao;
		this.name = name;
		this.nickname = nickname;
		this.avatar = avatar;
		this.sex = sex;
		this.allXiaoFei = allXiaoFei;
		this.usertype = usertype;
		this.dengji = dengji;
		this.addtime = addtime;
		this.date = date;
	}
	/**
	 * Boxed Long; null means no id has been set.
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






	public String getVipid() {
		return vipid;
	}






	public void setVipid(String vipid) {
		this.vipid = vipid;
	}






	public String getKahao() {
		return kahao;
	}






	public void setKahao(String kahao) {
		this.kahao = kahao;
	}






	public String getName() {
		return name;
	}






	public void setName(String name) {
		this.name = name;
	}






	public String getNickname() {
		return nickname;
	}






	public void setNickname(String nickname) {
		this.nickname = nickname;
	}






	public String getAvatar() {
		return avatar;
	}






	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}






	public String getSex() {
		return sex;
	}






	public void setSex(String sex) {
		this.sex = sex;
	}






	public String getAllXiaoFei() {
		return allXiaoFei;
	}






	public void setAllXiaoFei(String allXiaoFei) {
		this.allXiaoFei = allXiaoFei;
	}






	public String getUsertype() {
		return usertype;
	}






	public void setUsertype(String usertype) {
		this.usertype = usertype;
	}






	public String getDengji() {
		return dengji;
	}






	public void setDengji(String dengji) {
		this.dengji = dengji;
	}






	public String getAddtime() {
		return addtime;
	}






	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}






	public Date getDate() {
		return date;
	}






	/**
	 * Stores the caller's Date object itself, so changing that object later also changes what
	 * getDate returns.
	 */
	public void setDate(Date date) {
		this.date = date;
	}






	
	
	
	

}

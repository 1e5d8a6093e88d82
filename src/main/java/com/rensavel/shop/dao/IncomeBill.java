/*
 * Holds one income bill as string fields, a Date and a boxed Long id, with a getter and setter for
 * each and no checks. DaoSession registers it with IncomeBillDao.
 */
package com.rensavel.shop.dao;

import java.util.Date;

public class IncomeBill {
	
	private String billid;//账单id
	private String shopid;//商铺id
	private String kahao;//受益人卡号
	private String titledesc;//要显示的账单信息内容
	/**
	 * money is kept as text; nothing here parses or validates it as a number.
	 */
	private String money;//账单金额
	private String tdate;//消费日期
	private String ttime;//消费时间
	private String timestamp;//时间戳
	/**
	 * A String, not a boolean; the class does not constrain what it holds.
	 */
	private String isdatevisible;//是否显示日期字段
	
	/**
	 * Separate from the tdate, ttime and timestamp strings, which nothing here keeps in agreement
	 * with it.
	 */
	private Date date;
	

	    public IncomeBill() {}
	
		/**
		 * Sets only id; the rest stay null.
		 */
		public IncomeBill(Long id) {
		this.id = id;
	}
		/**
		 * Parameters run id, shopid, kahao, billid, titledesc, which differs from the field order,
		 * and nine of them are Strings, so a swapped pair still compiles.
		 */
		public IncomeBill(Long id, String shopid, String kahao, String billid,
				String titledesc,String money, String tdate, String ttime,String timestamp,
				 String isdatevisible, Date date) {
		super();
		this.id = id;
		this.shopid = shopid;
		this.kahao = kahao;
		this.billid = billid;
		this.titledesc = titledesc;
		this.money = money;
		this.tdate = tdate;
		this.ttime = ttime;
		this.timestamp = timestamp;
		this.isdatevisible = isdatevisible;
		this.date = date;
	}

		/**
		 * Boxed Long, so null is possible for a bill with no id yet.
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
		public String getTitledesc() {
			return titledesc;
		}
		public void setTitledesc(String titledesc) {
			this.titledesc = titledesc;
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
		public String getTimestamp() {
			return timestamp;
		}
		public void setTimestamp(String timestamp) {
			this.timestamp = timestamp;
		}
		public String getIsdatevisible() {
			return isdatevisible;
		}
		public void setIsdatevisible(String isdatevisible) {
			this.isdatevisible = isdatevisible;
		}
		public Date getDate() {
			return date;
		}
		public void setDate(Date date) {
			this.date = date;
		}

}

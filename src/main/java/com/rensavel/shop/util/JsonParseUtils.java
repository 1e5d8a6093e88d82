/*
 * Turns single JSON objects from the server into the app's dao entities, with one static method
 * per entity type. Each method builds a new entity. When the object is non-null, it copies fields
 * with optString, so values stay strings and missing keys become empty strings. parseVipInfo and
 * parseAllVipsBill also read a nested "beizhu" array into extra-info lists. Those lists go into a
 * map the caller passes in, not onto the returned entity, so the caller must supply the map and
 * read it after parsing. Only those two methods use the Context, to read the shop account.
 */
package com.rensavel.shop.util;

import android.content.Context;

import com.rensavel.shop.dao.AllVipsBill;
import com.rensavel.shop.dao.BillExtraInfo;
import com.rensavel.shop.dao.BillType;
import com.rensavel.shop.dao.CouponInfo;
import com.rensavel.shop.dao.HuodongInfo;
import com.rensavel.shop.dao.IncomeBill;
import com.rensavel.shop.dao.QandA;
import com.rensavel.shop.dao.VipBill;
import com.rensavel.shop.dao.VipExtraInfo;
import com.rensavel.shop.dao.VipInfo;
import com.rensavel.shop.dao.VipType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: JsonParse的自己的业务逻辑
 * 
 */
public class JsonParseUtils {

	
	//解析单个账单类型
	public static BillType parseBillType(JSONObject jObj,Context context){
		BillType billType = new BillType();
		// A null jObj skips every setter, so the method returns an empty BillType rather than
		// null; the other parsers follow the same pattern.
		if(jObj!=null){
			// optString yields an empty string for a missing key, so absent fields never throw.
			billType.setTypeid(jObj.optString("id"));
			billType.setName(jObj.optString("cname"));
			// The date is the moment of parsing, not a value from the JSON.
			billType.setDate(new Date());
		}
		return billType;
	}
	
	//解析单个VIP类型
	public static VipType parseVipType(JSONObject jObj,Context context){
		VipType vipType = new VipType();
		if(jObj!=null){
			vipType.setTypeid(jObj.optString("id"));
			vipType.setName(jObj.optString("cname"));
			vipType.setDate(new Date());
		}
		return vipType;
	}
	
	//解析单个VIP
	public static VipInfo parseVipInfo(JSONObject jObj,Context context,Map<String,List<VipExtraInfo>> extraInfoMap){
		VipInfo vipInfo = new VipInfo();
		if(jObj!=null){
			vipInfo.setKahao(jObj.optString("kahao"));
			vipInfo.setName(jObj.optString("realname"));
			vipInfo.setSex(jObj.optString("sex"));
			vipInfo.setAvatar(jObj.optString("avatar"));
			vipInfo.setAddtime(jObj.optString("addtime"));
			String s_car = jObj.optString("carNumber");
			// An empty car number becomes a single space so the joined string never ends in "_".
			// Java's String.split drops trailing empty strings, so "10_139_5_".split("_") would
			// give three parts, while "10_139_5_ " gives four: money 10, mobile 139, kabaoMoney 5,
			// car " ".
			if(s_car.equals("")){
				s_car = " ";
			}
			//money、mobile、kabaoMoney、carNumber 以 "_" 拼接保存
			vipInfo.setAllXiaoFei(jObj.optString("money")+"_"+jObj.optString("mobile")+"_"+jObj.optString("kabaoMoney")+"_"+s_car);
			vipInfo.setUsertype(jObj.optString("usertype"));
			vipInfo.setDengji(jObj.optString("dengji"));
			// The vipid comes from "id", while extra-info rows and the map key use the card number
			// from "kahao".
			vipInfo.setVipid(jObj.optString("id"));
			vipInfo.setDate(new Date());
			// An absent "beizhu" key adds nothing to extraInfoMap; an empty array adds an empty
			// list.
			if(jObj.has("beizhu")){
				JSONArray jArr;
				try {
					// This throws if "beizhu" is not an array. The catch then leaves extraInfoMap
					// without an entry, but the VIP is still returned.
					jArr = jObj.getJSONArray("beizhu");
					List<VipExtraInfo> list = new ArrayList<VipExtraInfo>();  
					int length = jArr.length();
					for(int i=0;i<length;i++){
						// Every array element must be an object. For any other element
						// optJSONObject returns null, and o.optString then throws a
						// NullPointerException, which the JSONException catch does not handle.
						JSONObject o = jArr.optJSONObject(i);
						VipExtraInfo vei = new VipExtraInfo();
						// The shop id is re-read through Tools.getValue for each entry.
						vei.setShopid(Tools.getValue(context, "account"));
						vei.setVipid(vipInfo.getKahao());
						vei.setViptypeid(o.optString("cid"));
						vei.setExtrainfoid(o.optString("id"));
						vei.setName(o.optString("cname"));
						vei.setContent(o.optString("beizhu"));
						vei.setDate(new Date());
						list.add(vei);
					}
					// Keyed by card number, so a repeated card number replaces the earlier list.
					// extraInfoMap must be non-null whenever "beizhu" is present.
					extraInfoMap.put(vipInfo.getKahao(), list);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return vipInfo;
	}
	
	//解析单个活动
	public static HuodongInfo parseHuodongInfo(JSONObject jObj,Context context){
		HuodongInfo huodongInfo = new HuodongInfo();
		if(jObj!=null){
			huodongInfo.setHuodongid(jObj.optString("id"));
			huodongInfo.setTitle(jObj.optString("title"));
			huodongInfo.setExpiretime(jObj.optString("expire_time"));
			huodongInfo.setDefaulthuodong(jObj.optString("default"));
			huodongInfo.setDate(new Date());
		}
		return huodongInfo;
	}
	//解析
	public static CouponInfo parseQuanInfo(JSONObject jObj,Context context){
		CouponInfo couponInfo = new CouponInfo();
		if(jObj!=null){
			couponInfo.setCouponid(jObj.optString("id"));
			couponInfo.setOrderid(jObj.optString("orderid"));
			couponInfo.setQuanid(jObj.optString("quanid"));
			couponInfo.setCustomname(jObj.optString("realname"));
			couponInfo.setTimestamp(jObj.optString("Timestamp"));
			couponInfo.setTdate(jObj.optString("Tdate"));
			couponInfo.setTtime(jObj.optString("Ttime"));
			couponInfo.setDate(new Date());
		}
		return couponInfo;
	}
	//解析
	public static QandA parseQandAInfo(JSONObject jObj,Context context){
		QandA qandA = new QandA();
		if(jObj!=null){
			qandA.setQaid(jObj.optString("id"));
			qandA.setMsgcontent(jObj.optString("msgcontent"));
			qandA.setMsgtype(jObj.optString("msgtype"));
			qandA.setIsreply(jObj.optString("isreply"));
			qandA.setRecontent(jObj.optString("recontent"));
			qandA.setRealname(jObj.optString("realname"));
			qandA.setAvatar(jObj.optString("avatar"));
			qandA.setDatetime(jObj.optString("datetime"));
			qandA.setDate(new Date());
		}
		return qandA;
	}
	//解析
	public static VipBill parseVipBill(JSONObject jObj,Context context){
		VipBill vipBill = new VipBill();
		if(jObj!=null){
			// This parser sets no date, unlike most in this class.
			vipBill.setBillid(jObj.optString("id"));
			vipBill.setTradetype(jObj.optString("tradetype"));
			vipBill.setMoney(jObj.optString("money"));
			vipBill.setTdate(jObj.optString("Tdate"));
			vipBill.setTtime(jObj.optString("Ttime"));
		}
		return vipBill;
	}
	
	//解析单个Allvip
	public static AllVipsBill parseAllVipsBill(JSONObject jObj,Context context,Map<String,List<BillExtraInfo>> extraInfoMap){
		AllVipsBill vipBill = new AllVipsBill();
		if(jObj!=null){
			vipBill.setBillid(jObj.optString("id"));
			vipBill.setRealname(jObj.optString("realname"));
			// The card number field is filled from "username", and the order id from "ordercode".
			vipBill.setKahao(jObj.optString("username"));
			vipBill.setOrderid(jObj.optString("ordercode"));
			vipBill.setAvatar(jObj.optString("avatar"));
			vipBill.setTradetype(jObj.optString("tradetype"));
			vipBill.setMoney(jObj.optString("money"));
			vipBill.setTdate(jObj.optString("Tdate"));
			vipBill.setTtime(jObj.optString("Ttime"));
			if(jObj.has("beizhu")){
				JSONArray jArr;
				try {
					// A non-array "beizhu" is logged and skipped as in parseVipInfo, leaving
					// extraInfoMap unchanged.
					jArr = jObj.getJSONArray("beizhu");
					List<BillExtraInfo> list = new ArrayList<BillExtraInfo>();  
					int length = jArr.length();
					for(int i=0;i<length;i++){
						JSONObject o = jArr.optJSONObject(i);
						BillExtraInfo bei = new BillExtraInfo();
						bei.setShopid(Tools.getValue(context, "account"));
						// Rows carry the bill id even though the map below is keyed by order code.
						bei.setBillid(vipBill.getBillid());
						bei.setBilltypeid(o.optString("cid"));
						bei.setExtrainfoid(o.optString("id"));
						bei.setName(o.optString("cname"));
						bei.setContent(o.optString("beizhu"));
						bei.setDate(new Date());
						list.add(bei);
					}
					// Keyed by order code, so a repeated order code replaces the earlier list.
					// extraInfoMap must be non-null whenever "beizhu" is present.
					extraInfoMap.put(vipBill.getOrderid(), list);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return vipBill;
	}
	
	//解析单个income
	public static IncomeBill parseIncomeBill(JSONObject jObj,Context context){
		IncomeBill incomeBill = new IncomeBill();
		if(jObj!=null){
			incomeBill.setBillid(jObj.optString("id"));
			// The card number is set to an empty string, not read from the JSON.
			incomeBill.setKahao("");
			incomeBill.setTitledesc(jObj.optString("titledesc"));
			incomeBill.setMoney(jObj.optString("money"));
			incomeBill.setTdate(jObj.optString("Tdate"));
			incomeBill.setTtime(jObj.optString("Ttime"));
			incomeBill.setTimestamp(jObj.optString("Timestamp"));
		}
		return incomeBill;
	}
	
}

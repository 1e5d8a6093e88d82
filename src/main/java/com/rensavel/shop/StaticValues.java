package com.rensavel.shop;

import java.util.ArrayList;
import java.util.HashMap;

/** State the screens share while the app runs. */
public class StaticValues {

	public static int screenW;
	public static int screenH;

	/** Note category names offered while typing a bill note, and a member note. */
	public static ArrayList<String> autoStrings = new ArrayList<String>();
	public static ArrayList<String> autoStringsVip = new ArrayList<String>();

	/** The member a sale is for, chosen on the member detail screen. */
	public static boolean global_card_open = false;
	public static String global_card_name = "";
	public static String global_card_phone = "";
	public static String global_member_id = "";

	/** Set when a member was added or topped up, so the list loads again. */
	public static boolean isRefreshMember = false;

	public static ArrayList<HashMap<String, String>> nomemberlist = new ArrayList<HashMap<String, String>>();
	public static boolean first_load_nomember = true;
	public static int page_nomember = 1;
}

package com.rensavel.shop;

public class AppConfig {

	/** Set when a registration step finishes: LoginActivity then logs in with the account below. */
	public static boolean auto_login = false;
	public static String auto_account = "";
	public static String auto_password = "";
	/** The comid com_login gives while a registration is unfinished. */
	public static String auto_comname = "";

	public static boolean service_connect = false;
	public static String service_companyid = "";
	/** The push server's address, from com_newdata. */
	public static String server_ip = "";
	public static String server_port = "";

	/** The least amount each pay type takes, from com_newdata. */
	public static float MONEY_ALIPAY = 0;
	public static float MONEY_WX = 0;
	public static float MONEY_RENSAVEL = 0;
}

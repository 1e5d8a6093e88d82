/*
 * Stand-in for the Umeng social SDK's UMServiceFactory (not served by any registry this build
 * reaches): hands out the plain share service below. No network, no SDK behaviour.
 */
package com.umeng.socialize.controller;

public class UMServiceFactory {

	/** The descriptor names the service in the SDK; this stand-in keeps nothing per descriptor. */
	public static UMSocialService getUMSocialService(String descriptor) {
		return new UMSocialService();
	}
}

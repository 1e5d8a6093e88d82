/*
 * Stand-in for the Umeng social SDK's share configuration (not served by any registry this build
 * reaches): no platform is set up for single sign-on, so there is no SSO handler for any request
 * code.
 */
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {

	public UMSsoHandler getSsoHandler(int requestCode) {
		return null;
	}
}

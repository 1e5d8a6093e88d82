/*
 * Stand-in for the Umeng social SDK's UMSsoHandler (not served by any registry this build
 * reaches): what a platform's single sign-on handler does with an activity result. The stand-in
 * config never hands one out.
 */
package com.umeng.socialize.sso;

import android.content.Intent;

public abstract class UMSsoHandler {

	public abstract void authorizeCallBack(int requestCode, int resultCode, Intent data);
}

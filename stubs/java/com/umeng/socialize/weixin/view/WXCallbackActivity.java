/*
 * Stand-in for the Umeng social SDK's WXCallbackActivity (not served by any registry this build
 * reaches): the activity WeChat returns share results to. Nothing shares through WeChat here, so
 * it has no UI and closes at once.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}

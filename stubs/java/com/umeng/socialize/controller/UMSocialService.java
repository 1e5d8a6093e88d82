/*
 * Stand-in for the Umeng social SDK's UMSocialService (not served by any registry this build
 * reaches): its config, which has no SSO handlers, and a share that hands the text on to the
 * system's ACTION_SEND chooser instead of the SDK's share panel.
 */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Intent;

import com.umeng.socialize.bean.SocializeConfig;

public class UMSocialService {

	private final SocializeConfig config = new SocializeConfig();

	UMSocialService() {
	}

	public SocializeConfig getConfig() {
		return config;
	}

	/** Opens the chooser, titled with subject, for a plain-text share of subject and text. */
	public void openShare(Activity activity, String subject, String text) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, subject);
		send.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(Intent.createChooser(send, subject));
	}
}

package com.rensavel.shop.activity;

import android.support.v4.app.FragmentActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rensavel.shop.dialog.IFavoriteCharacterDialogListener;
import com.rensavel.shop.template.Template;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

/**
 * Base of the app's screens: the http client and image loader they share, and the dialog
 * callbacks. Request code 1002 is ExceptionToastTools' "session expired" dialog.
 */
public class BaseActivity extends FragmentActivity implements ISimpleDialogListener,
		ISimpleDialogCancelListener, IFavoriteCharacterDialogListener {
	protected AsyncHttpClient mHttpc = new AsyncHttpClient();
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// 重新登录
		if (requestCode == 1002) {
			Template.logout(this);
			Template.goToActivity(this, LoginActivity.class);
		}
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
		// 退出
		if (requestCode == 1002) {
			((UILApplication) getApplication()).exit();
		}
	}

	@Override
	public void onCancelled(int requestCode) {
	}

	@Override
	public void onListItemSelected(String value, int type) {
	}
}

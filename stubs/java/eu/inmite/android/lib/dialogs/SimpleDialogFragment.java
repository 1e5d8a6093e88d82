/*
 * Stand-in for the android-styled-dialogs library's SimpleDialogFragment and its builder (not
 * served by any registry this build reaches): a support DialogFragment showing a plain AlertDialog
 * with a title, a message and up to two buttons. A button or a cancel calls back the activity, if
 * it implements ISimpleDialogListener / ISimpleDialogCancelListener, with the request code.
 */
package eu.inmite.android.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

public class SimpleDialogFragment extends DialogFragment {

	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_POSITIVE = "positive";
	private static final String ARG_NEGATIVE = "negative";
	private static final String ARG_REQUEST_CODE = "request_code";

	public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
		return new SimpleDialogBuilder(context, fragmentManager);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		final int requestCode = args.getInt(ARG_REQUEST_CODE);
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		if (args.getString(ARG_TITLE) != null) {
			b.setTitle(args.getString(ARG_TITLE));
		}
		b.setMessage(args.getString(ARG_MESSAGE));
		if (args.getString(ARG_POSITIVE) != null) {
			b.setPositiveButton(args.getString(ARG_POSITIVE), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The listener is looked up on the activity only. The library's dialog first
					// asks a target fragment, if one is set, so a fragment that sets itself as
					// target gets no button callback in this stub.
					FragmentActivity a = getActivity();
					if (a instanceof ISimpleDialogListener) {
						((ISimpleDialogListener) a).onPositiveButtonClicked(requestCode);
					}
				}
			});
		}
		if (args.getString(ARG_NEGATIVE) != null) {
			b.setNegativeButton(args.getString(ARG_NEGATIVE), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					FragmentActivity a = getActivity();
					if (a instanceof ISimpleDialogListener) {
						((ISimpleDialogListener) a).onNegativeButtonClicked(requestCode);
					}
				}
			});
		}
		return b.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// As with the buttons, only the activity is asked for the cancel listener. The library
		// checks a target fragment first.
		FragmentActivity a = getActivity();
		if (a instanceof ISimpleDialogCancelListener) {
			((ISimpleDialogCancelListener) a).onCancelled(getArguments().getInt(ARG_REQUEST_CODE));
		}
	}

	/**
	 * Collects the dialog's texts and request code; show() adds the fragment. A dialog without
	 * setRequestCode calls back with request code 0.
	 */
	public static class SimpleDialogBuilder {

		private final Context context;
		private final FragmentManager fragmentManager;
		private String title;
		private String message;
		private String positiveText;
		private String negativeText;
		private int requestCode;
		private String tag;
		private boolean cancelable = true;

		SimpleDialogBuilder(Context context, FragmentManager fragmentManager) {
			this.context = context;
			this.fragmentManager = fragmentManager;
		}

		public SimpleDialogBuilder setTitle(String title) {
			this.title = title;
			return this;
		}

		public SimpleDialogBuilder setMessage(String message) {
			this.message = message;
			return this;
		}

		public SimpleDialogBuilder setPositiveButtonText(int textResourceId) {
			positiveText = context.getString(textResourceId);
			return this;
		}

		public SimpleDialogBuilder setNegativeButtonText(int textResourceId) {
			negativeText = context.getString(textResourceId);
			return this;
		}

		public SimpleDialogBuilder setRequestCode(int requestCode) {
			this.requestCode = requestCode;
			return this;
		}

		public SimpleDialogBuilder setTag(String tag) {
			this.tag = tag;
			return this;
		}

		public SimpleDialogBuilder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public void show() {
			Bundle args = new Bundle();
			args.putString(ARG_TITLE, title);
			args.putString(ARG_MESSAGE, message);
			args.putString(ARG_POSITIVE, positiveText);
			args.putString(ARG_NEGATIVE, negativeText);
			args.putInt(ARG_REQUEST_CODE, requestCode);
			SimpleDialogFragment fragment = new SimpleDialogFragment();
			fragment.setArguments(args);
			fragment.setCancelable(cancelable);
			fragment.show(fragmentManager, tag);
		}
	}
}

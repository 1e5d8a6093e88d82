/*
 * Shows one customer message passed in through Intent extras, and lets the user send a text reply
 * or play the message when it is a voice message. onCreate finds the views, copies the extras into
 * fields and then fills the views, in that order, because setValues reads both the views and the
 * fields. Tapping tv_answer signs the reply and posts it, and a JSON response whose com_msgsend is
 * OK closes the screen. For voice messages the audio path is cut from the question text and cached
 * on external storage under an MD5-based name. The file is downloaded on first play and then
 * played through the one shared MediaPlayer, which is stopped in onStop and released in onDestroy.
 */
package com.rensavel.shop.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.rensavel.shop.R;
import com.rensavel.shop.model.StatusModel;
import com.rensavel.shop.template.Template;
import com.rensavel.shop.urltools.ParameterTools;
import com.rensavel.shop.util.ExceptionToastTools;
import com.rensavel.shop.util.StringUtils;
import com.rensavel.shop.util.Tools;
import com.rensavel.shop.view.MyProgressDialog;

import java.io.File;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class J1_MessageReplyActivity extends AbsListViewBaseActivity
		implements
			View.OnClickListener {
	ImageView iv_back, iv_search, iv_delete, iv_avatar, iv_voice_play;
	DisplayImageOptions options;
	/**
	 * Fades each avatar URI in only the first time it is shown, tracked in the listener class's
	 * static list.
	 */
	ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	TextView top_title, tv_name, tv_date, tv_question, tv_answer;

	/**
	 * getValues overwrites these defaults, and getStringExtra yields null for any missing extra;
	 * setValues resets a null or empty msgtype to 0, but msgid stays null if absent.
	 */
	String name = "", dateTime = "", avatar = "", question = "", answer = "",
			msgtype = "0", msgid = "0";
	EditText et_reply;
	/**
	 * Created with the activity and reused for every playback; playSound resets it before each new
	 * source.
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Template.initMe(this, R.layout.j1_message_reply_activity,
				J1_MessageReplyActivity.class);
		init();
		getValues();
		setValues();
	}

	@Override
	protected void onDestroy() {
		// onStop only stops playback so the player can be reset and reused on return; release here
		// ends it for good.
		mMediaPlayer.release();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Only stops the audio, and a stop does not fire the completion listener, so the play
		// icon's animation is not reset here.
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// Clearing the static list makes avatars fade in again on the next display; only the back
		// key clears it, and leaving through iv_back's finish keeps the list.
		AnimateFirstDisplayListener.displayedImages.clear();
		super.onBackPressed();
	}

	void init() {
		// The same default avatar is used while loading, for an empty URI and on failure; bitmaps
		// are cached in memory and on disk, and EXIF orientation is honoured.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_tx)
				.showImageForEmptyUri(R.drawable.default_tx)
				.showImageOnFail(R.drawable.default_tx).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();
		top_title = (TextView) findViewById(R.id.top_title);

		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_search = (ImageView) findViewById(R.id.iv_search);
		iv_delete = (ImageView) findViewById(R.id.iv_delete);
		// INVISIBLE hides the top bar's search and delete icons but keeps the space they take in
		// the layout.
		iv_delete.setVisibility(View.INVISIBLE);
		iv_search.setVisibility(View.INVISIBLE);
		top_title.setText(getString(R.string.j1_topbar_title_text));

		iv_avatar = (ImageView) findViewById(R.id.iv_avatar);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_date = (TextView) findViewById(R.id.tv_date);
		tv_question = (TextView) findViewById(R.id.tv_question);
		tv_answer = (TextView) findViewById(R.id.tv_answer);
		et_reply = (EditText) findViewById(R.id.et_reply);
		iv_voice_play = (ImageView) findViewById(R.id.iv_voice_play);

		// Tapping the answer text sends whatever is typed in et_reply.
		tv_answer.setOnClickListener(this);
		iv_back.setOnClickListener(this);
		iv_voice_play.setOnClickListener(this);
	}

	void getValues() {
		name = getIntent().getStringExtra("name");
		avatar = getIntent().getStringExtra("avatar");
		dateTime = getIntent().getStringExtra("datetime");
		question = getIntent().getStringExtra("question");
		answer = getIntent().getStringExtra("answer");
		msgtype = getIntent().getStringExtra("msgtype");
		msgid = getIntent().getStringExtra("msgid");
	}

	void setValues() {
		if (!TextUtils.isEmpty(name)) {
			tv_name.setText(name);
		}
		// The avatar extra is a path appended to the storage host; nothing is loaded if
		// imageLoader, options or the listener is null.
		if (!TextUtils.isEmpty(avatar)) {
			if (imageLoader != null && options != null
					&& animateFirstListener != null) {
				imageLoader.displayImage("http://storage.shop.example" + avatar,
						iv_avatar, options, animateFirstListener);
			}
		}
		if (!TextUtils.isEmpty(dateTime)) {
			tv_date.setText(dateTime);
		}
		if (!TextUtils.isEmpty(question)) {
			tv_question.setText(question);
		}
		if (!TextUtils.isEmpty(answer)) {
			// An existing answer pre-fills the reply box.
			et_reply.setText(answer);
		}
		// Message type "1" is a voice message: show the play button instead of the text
		if (!TextUtils.isEmpty(msgtype)) {

			if ("1".equals(msgtype)) {
				iv_voice_play.setVisibility(View.VISIBLE);
				tv_question.setVisibility(View.INVISIBLE);
			} else {
				iv_voice_play.setVisibility(View.INVISIBLE);
				tv_question.setVisibility(View.VISIBLE);
			}
		} else {
			// Normalises a missing type to text, so the play button stays hidden.
			msgtype = "0";
			iv_voice_play.setVisibility(View.INVISIBLE);
			tv_question.setVisibility(View.VISIBLE);
		}

	}

	void reply() {
		// Blank or whitespace-only input sends nothing, yet the untrimmed text is what gets
		// encoded.
		if (!TextUtils.isEmpty(et_reply.getText().toString().trim())) {

			// URL-encodes with the platform default charset, then passes the result through
			// StringUtils.replaceSymbol before signing.
			String urlencodeKeyStr = StringUtils.replaceSymbol(URLEncoder
					.encode(et_reply.getText().toString()));
			// The signature covers five fields in this fixed key order, with msgtype always signed
			// as 0 whatever the incoming message's type; only sign, act and session are posted.
			String signStr = ParameterTools.getSign(new String[] { "comname",
					"msgid", "recontent", "msgtype", "session" },
					new String[] { Tools.getValue(this, "companyid"), msgid,
							urlencodeKeyStr, "0", Tools.getSession(this) });
			RequestParams rp = ParameterTools.getRequestParams(new String[] {
					"sign", "act", "session" }, new String[] { signStr,
					"com_msgsend", Tools.getSession(this) });
			requestReply("https://api.shop.example", "/app_com.php", rp);
		}
	}

	public void requestReply(String urlHead, String urlBody, RequestParams rp) {
		// The dialog is dismissed on both the success and the failure path.
		final MyProgressDialog dialog = new MyProgressDialog(this);
		dialog.show();
		String url = urlHead + urlBody;
		mHttpc.post(url, rp, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				dialog.dismiss();
				String jsonStr = new String(responseBody);
				Tools.log("-----responseBody " + jsonStr);
				try {
					JSONObject jObj = new JSONObject(jsonStr);
					// sm stays null when the response has no status object, and
					// ExceptionToastTools.ifError then decides how null is treated.
					StatusModel sm = null;
					if (jObj.has("status")) {
						JSONObject statusJsonObj = jObj.getJSONObject("status");
						sm = StatusModel.getStatusFromJson(statusJsonObj,
								J1_MessageReplyActivity.this);
					}

					if (!ExceptionToastTools.ifError(sm,
							J1_MessageReplyActivity.this)) {
						// getJSONObject throws when data is missing, which lands in the catch and
						// its failure toast.
						JSONObject dataJsonObj = jObj.getJSONObject("data");
						String str = dataJsonObj.optString("com_msgsend");
						// Only the exact string OK counts as success: it toasts and closes the
						// screen, while anything else toasts failure and keeps the typed text.
						if ("OK".equals(str)) {
							Tools.toastStr(J1_MessageReplyActivity.this,
									"回复成功！");
							finish();
						} else {
							Tools.toastStr(J1_MessageReplyActivity.this,
									"回复失败！");
						}
					} else {
						Tools.toastStr(J1_MessageReplyActivity.this, "回复失败！");
					}

				} catch (JSONException e) {

					e.printStackTrace();
					Tools.toastStr(J1_MessageReplyActivity.this, "回复失败！");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Tools.toastStr(
						J1_MessageReplyActivity.this,
						J1_MessageReplyActivity.this
								.getString(R.string.exception_connect_faile));
				dialog.dismiss();
			}
		});
	}

	/**
	 * Toggles playback. A tap while playing stops the audio and resets the icon to the static
	 * voice3 image; otherwise the animation starts and the file at name plays from the start, with
	 * prepare blocking until it is ready. The completion listener restores the icon when playback
	 * ends on its own, and any exception, such as a missing file, is only printed. The
	 * mMediaPlayer parameter shadows the field.
	 */
	public void playSound(MediaPlayer mMediaPlayer, String name,
			final AnimationDrawable ad, final ImageView iv) {
		try {

			if (mMediaPlayer.isPlaying()) {
				if (ad != null) {
					ad.stop();
					iv.clearAnimation();
					iv.setImageResource(R.drawable.voice3);
				}
				mMediaPlayer.stop();
			} else {
				ad.start();
				// reset returns the player to idle, so setDataSource is allowed after an earlier
				// play or stop.
				mMediaPlayer.reset();
				mMediaPlayer.setDataSource(name);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
				mMediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
								if (ad != null) {
									ad.stop();
									iv.clearAnimation();
									iv.setImageResource(R.drawable.voice3);
								}
							}
						});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts to url and streams the response into file; on success it plays getVoicePath, the same
	 * path onClick built the file from.
	 */
	void downloadFile(String url, File file) {
		mHttpc.post(url, new FileAsyncHttpResponseHandler(file) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				playSound(mMediaPlayer, getVoicePath(), soundAnimation,
						iv_voice_play);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, File file) {

			}
		});
	}

	/**
	 * A voice message's question holds the audio path before the first ":", e.g. "/v/1.amr:12"
	 * gives "/v/1.amr". With no ":" (or no question) it is empty, and nothing plays.
	 */
	String getVoiceUrl() {
		String url = "";
		if (!TextUtils.isEmpty(question) && question.contains(":")) {
			url = question.split(":")[0];
		}
		return url;
	}

	// Local cache file for the voice message, named by the MD5 of its URL
	String getVoicePath() {
		String path = "";
		if (!TextUtils.isEmpty(question) && question.contains(":")) {
			// For example, the question "/v/1.amr:12" gives <external storage>/shopapp/voice/<MD5
			// of /v/1.amr>.amr, so the same audio path always maps to the same cache file.
			path = Environment.getExternalStorageDirectory()
					+ "/shopapp/voice/" + Tools.MD5(question.split(":")[0])
					+ ".amr";
		}
		return path;
	}

	/**
	 * Set on each play tap from iv_voice_play's drawable and read later by the download success
	 * callback.
	 */
	AnimationDrawable soundAnimation;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back :
				finish();
				break;
			case R.id.tv_answer :
				reply();
				break;
			case R.id.iv_voice_play :
				Tools.log("-----:play");
				// Plays only for type 1 messages whose question has a path before the colon.
				if ("1".equals(msgtype) && !TextUtils.isEmpty(getVoiceUrl())) {
					// Swapping in the animation resource makes getDrawable return an
					// AnimationDrawable, which the cast below needs.
					iv_voice_play.setImageResource(R.anim.voice_playing);
					soundAnimation = (AnimationDrawable) iv_voice_play
							.getDrawable();

					String url = "http://storage.shop.example" + getVoiceUrl();
					String path = getVoicePath();
					File f = new File(path);
					// A cached file plays at once; otherwise it is downloaded first and played
					// from downloadFile's success callback.
					if (f.exists()) {
						playSound(mMediaPlayer, getVoicePath(), soundAnimation,
								iv_voice_play);
					} else {
						downloadFile(url, f);
					}
				}
				break;
			default :
				break;
		}
	}

	private static class AnimateFirstDisplayListener
			extends
				SimpleImageLoadingListener {

		/**
		 * Static, so the list is kept across instances of this activity; it is a synchronized
		 * LinkedList, so contains is a linear scan.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Each URI fades in over 500 ms the first time only; later displays of it appear
				// at once.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}

/*
 * Binds a list of QandA messages to list rows, showing each as a text question or, when msgtype is
 * "1", as a voice clip with a play icon and duration, plus an answer line styled by reply state
 * and an optional selection checkbox. initMe supplies the context and the caller's list and must
 * run before the list is drawn, while setVisibleFlag and setMediaManager set checkbox mode and
 * playback. A tap on a play icon parses the content as "url:seconds" and calls playOrStopSound,
 * which toggles the MediaManager. It plays a cached file when one exists, and otherwise streams
 * from the storage host while downloadVoice fetches the clip in the background. soundAnimation,
 * voiceImage and nowPlayUrl are shared by all rows, so only one clip's animation and play state is
 * tracked at a time.
 */
package com.rensavel.shop.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rensavel.shop.R;
import com.rensavel.shop.dao.QandA;
import com.rensavel.shop.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ItemForQAListAdapter extends BaseAdapter implements SectionIndexer {
    Context context;
    /**
     * After initMe this is the caller's list itself, not a copy: checkbox taps write into its
     * QandA objects, and a null list makes getCount return 0.
     */
    private List<QandA> msgCells = new ArrayList<QandA>();
    ImageLoader imageLoader = null;
    DisplayImageOptions options = null;
    private ImageLoadingListener animateFirstListener = null;
    /**
     * Checkbox mode: 1 shows the checkbox on every row and restores its checked state from the
     * model, and any other value hides it. Rows only reflect a change when they are bound again.
     */
    private int visibleFlag = 0;

    /**
     * Without a manager, a tap on a play icon still swaps in the animation drawable and records
     * nowPlayUrl, but nothing starts, stops or downloads.
     */
    public void setMediaManager(MediaManager mediaManager) {
        this.mediaManager = mediaManager;
    }

    MediaManager mediaManager = null;

    /**
     * Playback backend supplied by the host. The adapter asks isPlaying to choose between stopping
     * and starting, and passes startPlay either a local file path or a full storage URL, together
     * with the animation and icon to drive.
     */
    public interface MediaManager {
        public void getFileAndPlay(String url, File file);

        public boolean isPlaying();

        public void stopPlay();

        void startPlay(String absPath, AnimationDrawable animation,
                       ImageView iv_voice_play);
    }

    public int getVisibleFlag() {
        return visibleFlag;
    }

    public void setVisibleFlag(int visibleFlag) {
        this.visibleFlag = visibleFlag;
    }

    /**
     * Must be called before the adapter is attached, since getView inflates rows with this
     * context.
     */
    public void initMe(Context context, List<QandA> cells,
                ImageLoader imageLoader, DisplayImageOptions options,
                ImageLoadingListener animateFirstListener) {
        this.context = context;
        this.msgCells = cells;

        this.imageLoader = imageLoader;
        this.options = options;
        this.animateFirstListener = animateFirstListener;
    }

    public int getCount() {
        return msgCells != null ? msgCells.size() : 0;
    }

    /**
     * Always null, so code reading rows from the adapter must index the list itself by position.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses convertView when given and reads its ViewHolder from the view tag; a holder is
     * created only for a newly inflated row.
     */
    @SuppressLint("ResourceAsColor") public View getView(final int position, View convertView, ViewGroup parent) {
        Tools.log("----getView    --  "+position);

        ViewHolder viewHolder = null;
        QandA msgCm = msgCells.get(position);
        View view;
        if (convertView == null) {
            view = View.inflate(context, R.layout.h1_message_list_cell, null);
            viewHolder = new ViewHolder(view, 0);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
        // The listener is replaced on every bind, before updateView restores the check state, so
        // neither that nor a later tap writes to the position this view showed before.
        if (viewHolder.ck_checkbox != null) {
            viewHolder.ck_checkbox
                    .setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            // Writing 1 or 0 into the model lets updateView restore the state
                            // after the row is recycled.
                            if (isChecked) {

                                msgCells.get(position).setCheckboxvisible(1);
                            } else {

                                msgCells.get(position).setCheckboxvisible(0);
                            }

                        }
                    });
        }
        // update data
        viewHolder.updateView(msgCm);

        return view;
    }

    /**
     * Section indexing is empty: no sections are returned, and both lookups map every input to 0.
     */
    public Object[] getSections() {
        return null;
    }

    public int getPositionForSection(int sectionIndex) {
        return 0;
    }

    public int getSectionForPosition(int position) {
        return 0;
    }

    /**
     * Caches the row's widgets once per inflated view; findViewById yields null for ids absent
     * from the layout, hence the null checks in updateView.
     */
    public final class ViewHolder {
        public ViewHolder(View v, int viewid) {
            this.ck_checkbox = (CheckBox) v.findViewById(R.id.ck_checkbox);

            this.tv_question = (TextView) v.findViewById(R.id.tv_question);
            this.tv_a = (TextView) v.findViewById(R.id.tv_a);
            this.tv_q = (TextView) v.findViewById(R.id.tv_q);
            this.tv_answer = (TextView) v.findViewById(R.id.tv_answer);
            this.tv_time = (TextView) v.findViewById(R.id.tv_time);
            this.iv_voice_play = (ImageView) v.findViewById(R.id.iv_voice_play);
        }

        public final CheckBox ck_checkbox;

        public final TextView tv_question, tv_a, tv_answer, tv_q, tv_time;
        public final ImageView iv_voice_play;

        /**
         * Message kind and reply styling are set on both branches of each test, so a recycled row
         * keeps nothing of its previous item for those widgets.
         */
        public void updateView(final QandA vcModel) {
            // A voice message blanks the question text and hides it while keeping its space, and
            // shows the play icon and duration.
            if ("1".equals(vcModel.getMsgtype())) {

                if (tv_question != null) {
                    this.tv_question.setText(" ");
                    this.tv_question.setVisibility(View.INVISIBLE);
                }
                if (iv_voice_play != null) {
                    this.iv_voice_play.setVisibility(View.VISIBLE);
                }

                if (tv_time != null) {
                    String[] strArr = getUrlAndTime(vcModel);
                    Tools.log("--------onClick:" + vcModel.getMsgcontent()+" len:"+(strArr != null ? strArr.length : 0));
                    this.tv_time.setVisibility(View.VISIBLE);

                    // For content "clip.amr:12" the label reads 12", while anything that splits
                    // otherwise, such as "a:b:c", leaves it empty.
                    if (strArr != null && strArr.length == 2) {
                        this.tv_time.setText(strArr[1] + "\"");
                    } else {
                        this.tv_time.setText("");
                    }

                }

                // The listener is set again on each bind and captures this bind's model, so a
                // recycled icon plays the clip of the row it now shows.
                iv_voice_play.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String[] strArr = getUrlAndTime(vcModel);
                        Tools.log("--------onClick:" + vcModel.getMsgcontent()+" len:"+(strArr != null ? strArr.length : 0));

                        // Content that does not split into exactly two parts makes the tap do
                        // nothing.
                        if (strArr == null || strArr.length != 2) {
                            return;
                        }
                        Tools.log("--------strArr[0]: " + strArr[0]);
                        // soundAnimation belongs to the adapter, not the row, so this stops
                        // whichever clip animation was started last and resets, through
                        // resetVoiceImage, the icon that started it.
                        if (soundAnimation != null) {
                            soundAnimation.stop();
                            iv_voice_play.clearAnimation();
                            iv_voice_play
                                    .setImageResource(R.drawable.voice3);

                            resetVoiceImage();
                        }

                        // The cast relies on R.anim.voice_playing being an animation-list
                        // drawable. Its AnimationDrawable is kept so the next tap or the stop
                        // branch can halt it.
                        voiceImage = iv_voice_play;
                        iv_voice_play
                                .setImageResource(R.anim.voice_playing);
                        soundAnimation = (AnimationDrawable) iv_voice_play
                                .getDrawable();
                        playOrStopSound(strArr[0], soundAnimation, iv_voice_play);
                    }

                });

            } else {
                if (tv_question != null) {
                    this.tv_question.setVisibility(View.VISIBLE);
                    this.tv_question.setText(vcModel.getMsgcontent());
                }

                if (iv_voice_play != null) {
                    this.iv_voice_play.setVisibility(View.INVISIBLE);
                }

                if (tv_time != null) {
                    this.tv_time.setVisibility(View.INVISIBLE);
                }

            }

            // isreply "1" shows the answer and grays every label; otherwise the answer and its
            // label leave the layout and the labels turn red. Each color resource is read as text
            // and parsed by Color.parseColor, so it must resolve to a hex string that method
            // accepts.
            if ("1".equals(vcModel.getIsreply())) {
                this.tv_a.setVisibility(View.VISIBLE);
                this.tv_answer.setVisibility(View.VISIBLE);
                this.tv_answer.setText(vcModel.getRecontent());

                this.tv_answer.setTextColor(Color.parseColor(context
                        .getString(R.color.gray_808080)));
                this.tv_question.setTextColor(Color.parseColor(context
                        .getString(R.color.gray_808080)));
                this.tv_q.setTextColor(Color.parseColor(context
                        .getString(R.color.gray_808080)));
                this.tv_a.setTextColor(Color.parseColor(context
                        .getString(R.color.gray_808080)));
                this.tv_time.setTextColor(Color.parseColor(context
                        .getString(R.color.gray_808080)));

            } else {
                this.tv_a.setVisibility(View.GONE);
                this.tv_answer.setVisibility(View.GONE);

                this.tv_answer.setTextColor(Color.parseColor(context
                        .getString(R.color.text_red)));

                this.tv_question.setTextColor(Color.parseColor(context
                        .getString(R.color.text_red)));
                this.tv_a.setTextColor(Color.parseColor(context
                        .getString(R.color.text_red)));

                this.tv_q.setTextColor(Color.parseColor(context.getString(R.color.text_red)));
                this.tv_time.setTextColor(Color.parseColor(context.getString(R.color.text_red)));


            }

            // visible flag
            if (visibleFlag == 1) {

                if (this.ck_checkbox != null) {

                    this.ck_checkbox.setVisibility(View.VISIBLE);
                }

                // A null checkboxvisible counts as unchecked. setChecked also fires the listener
                // bound in getView, which writes the same value back to this row's model.
                if (vcModel.getCheckboxvisible() != null
                        && 1 == vcModel.getCheckboxvisible()) {

                    this.ck_checkbox.setChecked(true);
                } else {

                    this.ck_checkbox.setChecked(false);
                }

            } else {

                // Hidden mode keeps the checkbox's space and leaves the check states stored in the
                // models untouched.
                if (this.ck_checkbox != null) {

                    this.ck_checkbox.setVisibility(View.INVISIBLE);
                }
            }

        }

    }

    /**
     * Returns null for null or empty content and for content without a colon. Otherwise
     * String.split drops trailing empty parts, so "clip.amr:" gives one part and "clip.amr:12"
     * gives two.
     */
    public String[] getUrlAndTime(QandA vcModel) {
        String msgContent = vcModel.getMsgcontent();
        String[] strArr = null;
        if (msgContent!= null&& !TextUtils.isEmpty(msgContent) && msgContent.contains(":")) {
            strArr = msgContent.split(":");
        }

        return strArr;
    }

    /**
     * Animation and icon of the last tapped voice row, shared across all rows; each tap replaces
     * them and nothing clears them.
     */
    AnimationDrawable soundAnimation;
    ImageView voiceImage;

    /**
     * Only restores the static icon on the last tapped view; stopping its animation is left to the
     * caller.
     */
    public void resetVoiceImage() {
        if (voiceImage != null) {
            voiceImage
                    .setImageResource(R.drawable.voice3);
        }
    }

    /**
     * URL of the clip now playing, with "" meaning none. Matching against it while the player plays
     * turns a second tap on the same clip into a stop.
     */
    private String nowPlayUrl = "";

    /**
     * Toggles playback. A url equal to the one still playing stops and clears it. Any other url,
     * or the same one after its clip ended by itself, starts from the cached file if it exists,
     * otherwise from the storage host.
     */
    public void playOrStopSound(String url, AnimationDrawable ad, ImageView iv) {
        if (nowPlayUrl != null && nowPlayUrl.equals(url) && mediaManager != null && mediaManager.isPlaying()) {
            // Clearing the url first makes the next tap on this clip count as a new start.
            nowPlayUrl = "";

            if (mediaManager != null) {
                mediaManager.stopPlay();
                ad.stop();
                iv.clearAnimation();
                iv.setImageResource(R.drawable.voice3);
            }
            return;
        }
        // An empty url returns without touching nowPlayUrl, so the earlier clip's url stays
        // recorded.
        if (url == null || "".equals(url)) {
            return;
        } else {
            nowPlayUrl = url;
        }

        // The file name is the MD5 of the url, so each url maps to one fixed .amr path under
        // external storage.
        String fullPath = Environment.getExternalStorageDirectory()
                + "/snlianshop/voice/" + Tools.MD5(nowPlayUrl)
                + ".amr";

        File file = new File(fullPath);
        // On a cache miss the download is only started, not awaited: playback streams from the
        // full storage URL at the same time, and ad.start runs right after startPlay returns.
        if (!file.exists()) {

            if (mediaManager != null) {
                Tools.log("-------url:"+nowPlayUrl);
                downloadVoice(nowPlayUrl);
                mediaManager.startPlay("http://storage.shop.example" + nowPlayUrl, ad, iv);
                ad.start();
            }
        } else {
            if (mediaManager != null) {
                mediaManager.startPlay(fullPath, ad, iv);
                ad.start();

            }
        }
    }


    /**
     * Runs Tools.downloadFileMethod on an AsyncTask worker and returns at once. The url is joined
     * to the storage host there, and the caller's playback does not depend on the outcome.
     */
    public void downloadVoice(String url) {
        AsyncTask as = new AsyncTask() {
            boolean downloaded = false;

            @Override
            protected Object doInBackground(Object... params) {
                downloaded = Tools
                        .downloadFileMethod("http://storage.shop.example" + url);
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {

                super.onPostExecute(result);
            }

        };
        as.execute("");
    }
}

/*
 * Binds VipInfo members to c1_viplist_cell rows: name, level icon, avatar, figures unpacked from
 * one underscore-separated field, and extra note lines looked up by card number. initMe stores the
 * list, a map from kahao to VipExtraInfo lists and the image loader parts, and reads from a stored
 * setting how many note lines to show. getView recycles rows through a ViewHolder kept in the view
 * tag, calls updateView for text and icons, then asks the ImageLoader for the avatar.
 */
package com.rensavel.shop.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rensavel.shop.R;
import com.rensavel.shop.dao.VipExtraInfo;
import com.rensavel.shop.dao.VipInfo;
import com.rensavel.shop.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemForVipListAdapter extends BaseAdapter implements SectionIndexer {
    Context context;
    private List<VipInfo> vipCells = new ArrayList<VipInfo>();
    /**
     * Keyed by a member's kahao; a member without a key gets no note line.
     */
    private Map<String, List<VipExtraInfo>> vipExtraInfoMap = new HashMap<String, List<VipExtraInfo>>();
    ImageLoader imageLoader = null;
    DisplayImageOptions options = null;
    /**
     * Maximum number of note lines per row: 1 unless the beizhu_mem_list_max setting holds a
     * number.
     */
    int limitBeizhuSize = 1;
    private ImageLoadingListener animateFirstListener = null;


    public void initMe(Context context, List<VipInfo> cells, Map<String, List<VipExtraInfo>> map,
                       ImageLoader imageLoader, DisplayImageOptions options,
                       ImageLoadingListener animateFirstListener) {
        this.context = context;
        this.vipCells = cells;
        this.vipExtraInfoMap = map;

        this.imageLoader = imageLoader;
        this.options = options;
        this.animateFirstListener = animateFirstListener;
        String beizhu_mem_list_max = Tools.getValue(context,
                "beizhu_mem_list_max");

        // A non-numeric setting makes Integer.parseInt throw NumberFormatException out of initMe.
        if (!TextUtils.isEmpty(beizhu_mem_list_max)) {
            limitBeizhuSize = Integer.parseInt(beizhu_mem_list_max);
        }

    }

    public int getCount() {
        return vipCells != null ? vipCells.size() : 0;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("ResourceAsColor")
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        VipInfo vipCm = vipCells.get(position);
        View view;
        if (convertView == null) {
            view = View.inflate(context, R.layout.c1_viplist_cell, null);
            viewHolder = new ViewHolder(view, 0);
            view.setTag(viewHolder);
        } else {
            view = convertView;

            viewHolder = (ViewHolder) view.getTag();
        }

        // update data
        viewHolder.updateView(vipCm);

        // The avatar is requested only when all three image-loader parts were passed to initMe.
        // Its URL is the storage host followed by the member's avatar path.
        if (imageLoader != null && options != null && animateFirstListener != null) {
            imageLoader.displayImage(
                    "http://storage.shop.example" + vipCells.get(position).getAvatar(),
                    viewHolder.iv_head, options, animateFirstListener);
        }
        return view;
    }

    public Object[] getSections() {
        return null;
    }

    public int getPositionForSection(int sectionIndex) {
        return 0;
    }

    public int getSectionForPosition(int position) {
        return 0;
    }

    public final class ViewHolder {
        public ViewHolder(View v, int viewid) {
            this.iv_head = (ImageView) v.findViewById(R.id.iv_head);
            this.iv_level = (ImageView) v.findViewById(R.id.iv_level);
            this.tv_name = (TextView) v.findViewById(R.id.tv_name);
            this.tv_account = (TextView) v.findViewById(R.id.tv_account);
            this.tv_balance = (TextView) v.findViewById(R.id.tv_balance);
            this.tv_beizhu = (TextView) v.findViewById(R.id.tv_beizhu);
            this.tv_car = (TextView) v.findViewById(R.id.tv_car);
        }

        public final ImageView iv_head, iv_level;
        public final TextView tv_name, tv_account, tv_balance, tv_beizhu, tv_car;

        public void updateView(final VipInfo vcModel) {

            // getAllXiaoFei must not be null. A four-part value such as "x_12_30.5_A" shows 12 as
            // account, 30.5元 as balance and A as car, and part 0 is not shown. Any other part
            // count keeps the defaults set below.
            String[] ary_total = vcModel.getAllXiaoFei().split("_");
            if (tv_name != null) {
                this.tv_name.setText(vcModel.getName());
            }

            if (iv_level != null) {
                this.iv_level.setImageResource(Tools.getLevelResourceID(
                        vcModel.getUsertype(), vcModel.getDengji()));
            }

            // Defaults are written first so that a recycled row does not keep the previous
            // member's figures when the value does not split into four parts.
            if (tv_account != null) {
                this.tv_account.setText("无");
            }
            if (tv_balance != null) {
                this.tv_balance.setText("无");
            }
            if (tv_car != null) {
                this.tv_car.setText("");
            }

            if (ary_total != null && ary_total.length == 4) {
                if (tv_account != null) {
                    this.tv_account.setText(ary_total[1]);
                }
                if (tv_balance != null) {
                    this.tv_balance.setText(ary_total[2] + "元");
                }
                if (tv_car != null) {
                    this.tv_car.setText(ary_total[3]);
                }
            }

            if (tv_beizhu != null) {
                if (vipExtraInfoMap.containsKey(vcModel.getKahao())) {
                    List<VipExtraInfo> list = vipExtraInfoMap
                            .get(vcModel.getKahao());
                    String finalStr = "";
                    // Lines are joined with newlines, and the loop stops once limitBeizhuSize
                    // lines are built: with a limit of 2 and three entries, two lines show. A
                    // limit of 0 or below never equals i + 1, so every entry is shown.
                    for (int i = 0; i < list.size(); i++) {
                        VipExtraInfo vei = list.get(i);
                        if (i > 0) {
                            finalStr += "\n";
                        }

                        finalStr += vei.getName() + " : " + vei.getContent();
                        if (limitBeizhuSize == i + 1) {
                            break;
                        }
                    }
                    this.tv_beizhu.setText(finalStr);

                    this.tv_beizhu.setVisibility(View.VISIBLE);


                    // Only an empty list leaves finalStr blank, since every entry adds " : ". That
                    // case hides the notes again after the VISIBLE above.
                    if (TextUtils.isEmpty(finalStr.trim().toString())) {
                        this.tv_beizhu.setVisibility(View.GONE);
                    }
                } else {
                    tv_beizhu.setVisibility(View.GONE);
                }

            }
        }

    }

}

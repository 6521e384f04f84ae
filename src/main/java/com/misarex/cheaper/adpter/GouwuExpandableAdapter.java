/*
 * Drives a two-level shopping cart list: each group row shows a heading string, and each child row
 * shows one cart item with its picture, its name with the kouwei and guige fields, its prices and
 * quantity controls. Data arrives through setData and is read by the expandable-list callbacks,
 * which bind rows and attach the checkbox, add and reduce listeners. A quantity change is sent to
 * set_user_cart and, on success, updates the item, its count text and a JSON list cached under
 * GPOWU_CAR_ID. Reducing at quantity one asks for confirmation, then calls del_user_cart and drops
 * the item from the lists, the selection map and the cache. Every selection or cart change posts
 * the EVENT_BUS_GOUWUCCAR_TOTAL tag so a subscriber can recompute totals.
 */
package com.misarex.cheaper.adpter;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.http.RequestParams;
import com.misarex.cheaper.R;
import com.misarex.cheaper.common.Bean.GouwuCarBean;
import com.misarex.cheaper.common.Bean.GouwuCarIdBean;
import com.misarex.cheaper.common.Bean.UserBaseInfo;
import com.misarex.cheaper.common.dialog.AlertDialog;
import com.misarex.cheaper.common.tools.ACache;
import com.misarex.cheaper.common.tools.DialogUtil;
import com.misarex.cheaper.common.tools.HttpMethodUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.simple.eventbus.EventBus;

public class GouwuExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * Group headings; getGroupCount reads its size, and index i here is read together with index i
     * of mchildArray.
     */
    List<String> mgroupArray = new ArrayList<>();
    /**
     * Cart items per group; getChildrenCount, getChild and getChildView all index into it with the
     * same groupPosition used for mgroupArray.
     */
    List<List<GouwuCarBean.DataEntity>> mchildArray = new ArrayList<>();
    /**
     * Ids of checked cart items, stored with the id as both key and value. The checkbox listener
     * adds and removes entries, getChildView restores checkbox state from it, and remove_cart
     * drops the id of a deleted item. It is public, so code outside the adapter can read the
     * current selection.
     */
    public HashMap<String, String> hashMap=new HashMap<>();
    private Context context;
    private LayoutInflater mInflater;
    private int mScreentWidth;

    public GouwuExpandableAdapter(Context context) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the given lists themselves rather than copies, so the removals done in remove_cart
     * also change the caller's lists; notifyDataSetChanged makes the list redraw from the new
     * data.
     */
    public void setData(List<String> mgroupArray, List<List<GouwuCarBean.DataEntity>> mchildArray ) {
        this.mgroupArray = mgroupArray;
        this.mchildArray = mchildArray;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mgroupArray.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Throws if groupPosition has no matching child list, so mchildArray must hold at least as
        // many lists as mgroupArray has entries.
        return mchildArray.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mgroupArray.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mchildArray.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions, so after a removal the item that moves into a slot takes over
        // that slot's id.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Recycles the row: a fresh view is inflated and its TextView cached in the tag only when
        // convertView is null; otherwise the cached holder is reused.
        ViewGroupHolder holder = null;
        if (convertView == null) {
            holder = new ViewGroupHolder();
            convertView = mInflater.inflate(R.layout.item_gouwu_group_layout, null);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewGroupHolder) convertView.getTag();
        }
        holder.tv_name.setText(mgroupArray.get(groupPosition).toString());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewChildHolder holder = null;
        if (convertView == null) {
            holder = new ViewChildHolder();
            convertView = mInflater.inflate(R.layout.item_gouwu_layout, null);
            holder.gouwu_adpter_two_title_img = (ImageView) convertView.findViewById(R.id.gouwu_adpter_two_title_img);
            holder.gouwu_checkbox = (CheckBox) convertView.findViewById(R.id.gouwu_checkbox);
            holder.tv_reduce = (TextView) convertView.findViewById(R.id.tv_reduce);
            holder.tv_yuanjia = (TextView) convertView.findViewById(R.id.tv_yuanjia);
            holder.tv_youhui = (TextView) convertView.findViewById(R.id.tv_youhui);
            holder.rl_youhui = (RelativeLayout) convertView.findViewById(R.id.rl_youhui);
            holder.gouwu_adpter_two_title_txt = (TextView) convertView.findViewById(R.id.gouwu_adpter_two_title_txt);
            holder.tv_add = (TextView) convertView.findViewById(R.id.tv_add);
            holder.tv_count = (TextView) convertView.findViewById(R.id.tv_count);
            holder.fenge_line = convertView.findViewById(R.id.fenge_line);
            convertView.setTag(holder);
        } else {
            holder = (ViewChildHolder) convertView.getTag();
        }

        // Hides the divider under the last row of each child list.
        if(childPosition==mchildArray.get(groupPosition).size()-1){
            holder.fenge_line.setVisibility(View.GONE);
        }else {
            holder.fenge_line.setVisibility(View.VISIBLE);
        }
        // Every bound value is rewritten on each call because a recycled row still shows the
        // previous item's data.
        HttpMethodUtil.showImage(holder.gouwu_adpter_two_title_img, mchildArray.get(groupPosition).get(childPosition).picurl);
        holder.tv_count.setText("" + mchildArray.get(groupPosition).get(childPosition).number);
        holder.gouwu_adpter_two_title_txt.setText(mchildArray.get(groupPosition).get(childPosition).name + " " + mchildArray.get(groupPosition).get(childPosition).kouwei + " " + mchildArray.get(groupPosition).get(childPosition).guige);
        holder.tv_youhui.setText(context.getString(R.string.yuan,"" +mchildArray.get(groupPosition).get(childPosition).current_price));
        // Both prices are strings that must parse as numbers, or parseDouble throws while binding.
        // Example: market "12.5" and current "9.9" give 12.5 > 9.9, so the original-price row is
        // shown with 12.5; equal prices such as "9.9" and "9.9" hide it.
        double market_price=Double.parseDouble(mchildArray.get(groupPosition).get(childPosition).market_price);
        double current_price=Double.parseDouble(mchildArray.get(groupPosition).get(childPosition).current_price);
        if(market_price>current_price){
               holder.tv_yuanjia.setText(context.getString(R.string.yuan,"" +mchildArray.get(groupPosition).get(childPosition).market_price));
            holder.rl_youhui.setVisibility(View.VISIBLE);
        }else{
               holder.rl_youhui.setVisibility(View.GONE);
        }
        // The listener is replaced before setChecked runs below, so a state change caused by
        // restoring the checkbox reaches a listener bound to this row's item rather than the item
        // the recycled view showed before. Since the restored state matches hashMap, the put or
        // remove it triggers leaves the map unchanged.
        holder.gouwu_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    hashMap.put(mchildArray.get(groupPosition).get(childPosition).id,mchildArray.get(groupPosition).get(childPosition).id);
                    EventBus.getDefault().post(new UserBaseInfo(),"EVENT_BUS_GOUWUCCAR_TOTAL");
                }else{
                    hashMap.remove(mchildArray.get(groupPosition).get(childPosition).id);
                    EventBus.getDefault().post(new UserBaseInfo(),"EVENT_BUS_GOUWUCCAR_TOTAL");
                }
            }
        });
        // containsValue works here because keys and values hold the same id; an id absent from the
        // map leaves the box unchecked, which also clears a box left checked on a recycled row.
        if (hashMap.containsValue(mchildArray.get(groupPosition).get(childPosition).id)){
            holder.gouwu_checkbox.setChecked(true);
        }else {
            holder.gouwu_checkbox.setChecked(false);
        }
        final ViewChildHolder finalHolder = holder;
        holder.tv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The add tag is posted as soon as the button is tapped, before the server
                // replies. Example: a stored number of "3" sends number 4.
                EventBus.getDefault().post(new UserBaseInfo(),"EVENT_BUS_GOUWUADD");
                int num = Integer.parseInt(mchildArray.get(groupPosition).get(childPosition).number);
                add_cart(context, finalHolder.tv_count, mchildArray.get(groupPosition).get(childPosition).id, ++num, groupPosition, childPosition,true);
            }
        });
        holder.tv_reduce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int num = Integer.parseInt(mchildArray.get(groupPosition).get(childPosition).number);
                // At quantity one a reduce would reach zero, so the row instead asks to remove the
                // item; above one the request sends num - 1, for example "3" becomes 2.
                if (num == 1) {
                    tips_remove(context, mchildArray.get(groupPosition).get(childPosition).id, groupPosition, childPosition);
                } else {
                    num = num - 1;
                    add_cart(context, finalHolder.tv_count, mchildArray.get(groupPosition).get(childPosition).id, num, groupPosition, childPosition,false);
                    EventBus.getDefault().post(new UserBaseInfo(),"EVENT_BUS_GOUWUREDUCE");
                }
            }
        });
        return convertView;
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

     /**
      * Builds a cancelable confirm dialog whose negative button handler is empty; only the
      * positive button starts remove_cart.
      */
     private void tips_remove(final  Context context, final String id, final int groupPosition, final int position) {
        new AlertDialog(context).builder().setCancelable(true).setTitle(context.getString(R.string.tips))
                .setMsg(context.getString(R.string.remove_chart))
                .setNegativeButton("\u5426", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }).setPositiveButton("\u662f", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        remove_cart(context, id, groupPosition, position);
                    }
                }).show();
    }

    /**
     * Sends the cart item id and the cached user token as form fields. The lists are only changed
     * inside the success callback, so a failed request leaves the row in place.
     */
    private void remove_cart(final Context context, String id , final int groupPosition, final int position) {
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("id", id);
        requestParams.addBodyParameter("token", UserBaseInfo.instance(context).data.token);
        final Dialog progressDialog = DialogUtil.loadingDialog(context, null, false);
        new HttpMethodUtil(1, context, "/userapi/del_user_cart", requestParams, progressDialog, new HttpMethodUtil.DataCallBack() {
            @Override
            public void fail(boolean fail) {
                // A failed request only dismisses the loading dialog.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
            @Override
            public void returnMessage(String data) {
                // The selection entry and the cached id list are updated while the item is still
                // in the list, because both read it by position before the remove two lines below.
                hashMap.remove( mchildArray.get(groupPosition).get(position).id);
                removeId(mchildArray.get(groupPosition).get(position));
                mchildArray.get(groupPosition).remove(position);
                // When the last item of a group goes, its heading is removed from mgroupArray as
                // well.
                if(mchildArray.get(groupPosition).size()==0){
                    mgroupArray.remove(groupPosition);
                }
                // Rebinding after the removal shifts later rows up, and the total event lets the
                // subscriber recount with the item gone.
                GouwuExpandableAdapter.this.notifyDataSetChanged();
                EventBus.getDefault().post(new UserBaseInfo(),"EVENT_BUS_GOUWUCCAR_TOTAL");
                Toast.makeText(context, context.getString(R.string.remove_success), Toast.LENGTH_SHORT).show();
            }
        });
    }

   /**
    * num is the new absolute quantity, not a step; add only decides whether a success toast is
    * shown.
    */
   private void add_cart(final Context context, final TextView textView, final String id, final int num, final int groupPosition, final int position,final boolean add) {
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("id", id);
        requestParams.addBodyParameter("number", ""+ num);
        requestParams.addBodyParameter("token", UserBaseInfo.instance(context).data.token);
        final Dialog progressDialog = DialogUtil.loadingDialog(context, null, false);
        // The fail callback is empty, so on failure the stored number and the count text keep
        // their old values.
        new HttpMethodUtil(1, context, "/userapi/set_user_cart", requestParams, progressDialog, new HttpMethodUtil.DataCallBack() {
            @Override
            public void fail(boolean fail) {

            }

            @Override
            public void returnMessage(String data) {
                if(add){
                    Toast.makeText(context, context.getString(R.string.add_success), Toast.LENGTH_SHORT).show();
                }
                // The entity keeps number as a string, so the next add or reduce parses this
                // updated value; the textView captured at bind time is then set from it.
                mchildArray.get(groupPosition).get(position).setNumber(""+ num);
                textView.setText(mchildArray.get(groupPosition).get(position).getNumber());
                EventBus.getDefault().post(new UserBaseInfo(),"EVENT_BUS_GOUWUCCAR_TOTAL");
                // Mirrors the new quantity into the cached id list.
                saveId(mchildArray.get(groupPosition).get(position));
            }
        });
    }
    /**
     * Holds the heading view of a group row so getGroupView avoids repeated findViewById calls.
     */
    class ViewGroupHolder {
        TextView tv_name;
    }

    /**
     * View cache for a child row, filled once per inflated view and stored in its tag.
     */
    class ViewChildHolder {
        ImageView gouwu_adpter_two_title_img;
        CheckBox gouwu_checkbox;
        TextView tv_reduce;
        TextView tv_add;
        TextView tv_youhui;
        TextView tv_yuanjia;
        RelativeLayout rl_youhui;
        TextView gouwu_adpter_two_title_txt;
        TextView tv_count;
        View fenge_line;
    }

    /**
     * Reads the JSON list under GPOWU_CAR_ID, finds the entry whose id equals the item's goods_id,
     * refreshes its car_id and num, and writes the list back; with no match the cache is left as
     * it was.
     */
    private void saveId(GouwuCarBean.DataEntity gouwuCarBean) {
        ACache mCache = ACache.get(context);
        String id = mCache.getAsString("GPOWU_CAR_ID");
        Type listType = new TypeToken<ArrayList<GouwuCarIdBean>>() {
        }.getType();
        List<GouwuCarIdBean> list = new Gson().fromJson(id, listType);
        if (list.size() > 0) {
            for (GouwuCarIdBean stu : list) {
                if (stu.getId().equals(gouwuCarBean.goods_id)) {
                    // The entry is taken out and appended again, so an updated entry moves to the
                    // end of the list.
                    list.remove(stu);
                    new GouwuCarIdBean();
                    stu.setId(gouwuCarBean.goods_id);
                    stu.setCar_id(gouwuCarBean.id);
                    stu.setNum(gouwuCarBean.number);
                    list.add(stu);
                    if (list.size() > 0) {
                        mCache.remove("GPOWU_CAR_ID");
                        mCache.put("GPOWU_CAR_ID", new Gson().toJson(list));
                    }
                    // Leaving the loop right after changing the list is required: continuing the
                    // for-each over a modified ArrayList would throw
                    // ConcurrentModificationException.
                    break;
                }
            }
        }
    }
    /**
     * Same lookup by goods_id as saveId, but deletes the matching entry instead of updating it.
     */
    private void removeId(GouwuCarBean.DataEntity gouwuCarBean) {
        ACache mCache = ACache.get(context);
        String id = mCache.getAsString("GPOWU_CAR_ID");
        Type listType = new TypeToken<ArrayList<GouwuCarIdBean>>() {
        }.getType();
        List<GouwuCarIdBean> list = new Gson().fromJson(id, listType);
        if (list.size() > 0) {
            for (GouwuCarIdBean stu : list) {
                if (stu.getId().equals(gouwuCarBean.goods_id)) {
                    list.remove(stu);
                    // An emptied list removes the key outright instead of storing an empty JSON
                    // array.
                    if (list.size() > 0) {
                        mCache.remove("GPOWU_CAR_ID");
                        mCache.put("GPOWU_CAR_ID", new Gson().toJson(list));
                    }else {
                        mCache.remove("GPOWU_CAR_ID");
                    }
                    break;
                }
            }
        }
    }
}

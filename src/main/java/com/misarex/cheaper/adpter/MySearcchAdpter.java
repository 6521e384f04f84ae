/*
 * Shows search results as rows of store goods; tapping a row opens the merchant screen and tapping
 * its buy icon adds the goods to the cart. The buy path first checks a cached string under key
 * "0". If that string is present it posts an add-to-cart request; otherwise it asks the user to
 * log in and, on yes, posts a login event on the EventBus. The quantity sent is read from a cart
 * list cached as JSON, and a successful add posts "GET_USER_CAR2" so subscribers can reload the
 * cart.
 */
package com.misarex.cheaper.adpter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.misarex.cheaper.R;
import com.misarex.cheaper.common.Bean.GouwuCarIdBean;
import com.misarex.cheaper.common.Bean.UserBaseInfo;
import com.misarex.cheaper.common.base.StoresGoodsBean;
import com.misarex.cheaper.common.dialog.AlertDialog;
import com.misarex.cheaper.common.tools.ACache;
import com.misarex.cheaper.common.tools.DialogUtil;
import com.misarex.cheaper.common.tools.HttpMethodUtil;
import com.misarex.cheaper.view.merchant.MerchantActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;

public class MySearcchAdpter extends BaseAdapter {


    /**
     * setData replaces this reference with the caller's list, while setAllData appends into
     * whatever list is held, so after setData the caller's own list is changed by later pages.
     */
    private List<StoresGoodsBean.DataEntity> data = new ArrayList<>();
    private LayoutInflater mInflater;
    private Context context;

    protected ACache mCache;


    public MySearcchAdpter(Context context) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        mCache = ACache.get(context);
    }

    public void setData(List<StoresGoodsBean.DataEntity> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Appends a further page of results; an empty or null page still triggers a refresh but adds
     * nothing.
     */
    public void setAllData(List<StoresGoodsBean.DataEntity> data) {
        if (data != null && data.size() > 0) {
            this.data.addAll(data);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;

        if (convertView == null) {
            holder = new Holder();
            convertView = mInflater.inflate(R.layout.item_search_layout, null);
            ViewUtils.inject(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }


        holder.setData(context, data.get(position));


        // Set on every bind rather than only on inflate, so a recycled row opens the item now at
        // its position instead of the one it first showed.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(context, MerchantActivity.class);
                it.putExtra(MerchantActivity.merchant, data.get(position));
                context.startActivity(it);
            }
        });


        return convertView;
    }

    class Holder {
        @ViewInject(R.id.img_shop)
        ImageView img_shop;
        @ViewInject(R.id.tv_name)
        TextView tv_name;
        @ViewInject(R.id.tv_youhui)
        TextView tv_youhui;
        @ViewInject(R.id.tv_yuanjia)
        TextView tv_yuanjia;
        @ViewInject(R.id.rl_youhui)
        RelativeLayout rl_youhui;
        @ViewInject(R.id.img_buy)
        ImageView img_buy;

        /**
         * Re-creates the buy listener on each bind so that it captures this row's goods entry, not
         * the one a recycled row held before.
         */
        public void setData(final Context context, final StoresGoodsBean.DataEntity data) {
            HttpMethodUtil.showImage(img_shop, data.picurl);
            tv_name.setText(data.name + " " + data.kouwei + " " +
                    data.guige);
            tv_youhui.setText(context.getString(R.string.yuan, data.current_price));
            double market_price = Double.parseDouble(data.market_price);
            double current_price = Double.parseDouble(data.current_price);
            // The original-price block appears only when the parsed market price is above the
            // current price, otherwise it is hidden.
            if (market_price > current_price) {
                tv_yuanjia.setText(context.getString(R.string.yuan, data.market_price));
                rl_youhui.setVisibility(View.VISIBLE);
            } else {
                rl_youhui.setVisibility(View.GONE);
            }

            img_buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A fresh cache handle is fetched for the lookup; only a non-null value under
                    // key "0" lets the add go ahead.
                    if (ACache.get(context).getAsString("0") != null) {
                        add_cart(context, data);

                    } else {
                        login(context);
                    }

                }
            });
        }
    }

    private void login(Context context) {
        new AlertDialog(context)
                .builder()
                .setCancelable(true)
                .setTitle(context.getString(R.string.tips))
                .setMsg(context.getString(R.string.is_login))
                .setNegativeButton("否", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                })
                .setPositiveButton("是", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only posts the event tagged "EVENT_BUS_GOLOGIN" for a subscriber to act
                        // on; the negative button's handler is empty.
                        EventBus.getDefault().post(new UserBaseInfo(), "EVENT_BUS_GOLOGIN");
                    }
                }).show();
    }


    private void add_cart(final Context context, StoresGoodsBean.DataEntity dataEntity) {
        UserBaseInfo userBaseInfo = UserBaseInfo.instance(context);
        RequestParams requestParams = new RequestParams();

        requestParams.addBodyParameter("id", dataEntity.id);
        requestParams.addBodyParameter("stores_id", dataEntity.stores_id);


        // The quantity defaults to 1 for goods not in the cached cart. For a cached entry whose id
        // matches goods_id with num "2", the request sends 3. The loop does not stop at a match,
        // so a later matching entry wins.
        String json = mCache.getAsString("GPOWU_CAR_ID");
        int num = 1;
        if (json != null) {
            Type listType = new TypeToken<ArrayList<GouwuCarIdBean>>() {
            }.getType();
            List<GouwuCarIdBean> gouwuCarIdBeanList = new Gson().fromJson(json, listType);
            if (gouwuCarIdBeanList.size() > 0) {
                for (GouwuCarIdBean gouwuCarIdBean : gouwuCarIdBeanList) {
                    if (gouwuCarIdBean.getId().equals(dataEntity.goods_id)) {
                        num = Integer.parseInt(gouwuCarIdBean.getNum());
                        num++;

                    }
                }
            }
        }

        requestParams.addBodyParameter("number", num + "");
        requestParams.addBodyParameter("token", userBaseInfo.data.token);
        // A non-cancelable loading dialog is handed to the request; the fail callback dismisses
        // it.
        final Dialog progressDialog = DialogUtil.loadingDialog(context, null, false);

        new HttpMethodUtil(1, context, "/userapi/add_user_cart", requestParams,
                progressDialog, new HttpMethodUtil.DataCallBack() {

            @Override
            public void returnMessage(String data) {
                Toast.makeText(context, context.getString(R.string.add_success), Toast.LENGTH_SHORT).show();
                EventBus.getDefault().post(new UserBaseInfo(), "GET_USER_CAR2");

            }

            @Override
            public void fail(boolean fail) {
                if (progressDialog != null)
                    progressDialog.dismiss();

            }
        });

    }
}

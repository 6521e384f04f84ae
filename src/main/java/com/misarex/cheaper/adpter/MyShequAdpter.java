/*
 * Shows VillageListBean entries as rows with each entry's name and address. setData replaces the
 * list and refreshes the view. getView recycles rows through a Holder that xUtils fills from
 * annotations and that is stored in the row tag, so a reused row needs no new lookups.
 */
package com.misarex.cheaper.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.misarex.cheaper.R;
import com.misarex.cheaper.common.Bean.VillageListBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 小区列表：名称和地址
 */
public class MyShequAdpter extends BaseAdapter {
    /**
     * Empty until setData is called. The list passed in is kept as is and must not be null, since
     * getCount calls size on it.
     */
    private List<VillageListBean.DataEntity> mdata = new ArrayList<>();
    private LayoutInflater mInflater;

    public MyShequAdpter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    /**
     * The list is not copied, so changes the caller makes to it later only show after another
     * notifyDataSetChanged.
     */
    public void setData(List<VillageListBean.DataEntity> data) {
        this.mdata = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mdata.size();
    }

    @Override
    public VillageListBean.DataEntity getItem(int position) {
        return mdata.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            convertView = mInflater.inflate(R.layout.item_shequ_layout, null);
            // Runs only when the list has no row to recycle. Otherwise the else branch takes the
            // Holder from the tag.
            ViewUtils.inject(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        VillageListBean.DataEntity data = mdata.get(position);
        holder.tv_name.setText(data.name);
        holder.tv_address.setText(data.address);
        return convertView;
    }

    class Holder {
        @ViewInject(R.id.tv_name)
        TextView tv_name;
        @ViewInject(R.id.tv_address)
        TextView tv_address;
    }
}

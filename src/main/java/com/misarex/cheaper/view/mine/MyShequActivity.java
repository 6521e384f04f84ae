/*
 * Lets the user pick a village entry from a nearby list or from keyword search results, and hands
 * the chosen entry back through EventBus. On start the nearby list comes from the cached "VILLAGE"
 * reply if one exists; otherwise it is fetched by location and the reply is cached. A search runs
 * when typed text grows past two characters, on the keyboard search action, or from tv_cancel when
 * its text is not the cancel string. Tapping an item in either list posts that entry under the
 * "EVENT_BUS_SHEQU" tag and closes the screen.
 */
package com.misarex.cheaper.view.mine;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.misarex.cheaper.R;
import com.misarex.cheaper.adpter.MyShequAdpter;
import com.misarex.cheaper.common.Bean.VillageListBean;
import com.misarex.cheaper.common.base.BaseActivity;
import com.misarex.cheaper.common.define_widget.SrcoListview;
import com.misarex.cheaper.common.tools.HttpMethodUtil;

import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;

public class MyShequActivity extends BaseActivity {
    @ViewInject(R.id.tv_cancel)
    TextView tv_cancel;

    @ViewInject(R.id.ly_search)
    LinearLayout ly_search;
    @ViewInject(R.id.listview_search)
    SrcoListview listview_search;
    @ViewInject(R.id.tv_nofound)
    TextView tv_nofound;
    @ViewInject(R.id.lynearby)
    LinearLayout lynearby;
    @ViewInject(R.id.listview_nearby)
    SrcoListview listview_nearby;

    @ViewInject(R.id.ed_content)
    EditText ed_content;
    /**
     * myShequAdpter backs the nearby list and myShequAdpter_find backs the search results, so a
     * search never disturbs the nearby entries.
     */
    MyShequAdpter myShequAdpter,myShequAdpter_find;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_shequ);
        ViewUtils.inject(this);
        intial();
    }

    private void intial() {

        listview_search.setOnItemClickListener(new
                                                    AdapterView.OnItemClickListener() {
                                                        @Override
                                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                            // The cast relies on the adapter's items being
                                                            // VillageListBean.DataEntity objects, which is what
                                                            // setData receives in this class.
                                                            VillageListBean.DataEntity dataEntity= (VillageListBean.DataEntity) parent.getAdapter().getItem(position);
                                                            // Subscribers registered for the "EVENT_BUS_SHEQU"
                                                            // tag receive the picked entry, and finish() then
                                                            // returns to the screen that opened this one.
                                                            EventBus.getDefault().post(dataEntity,"EVENT_BUS_SHEQU");
                                                            finish();
                                                        }
                                                    }

        );listview_nearby.setOnItemClickListener(new
                                                    AdapterView.OnItemClickListener() {
                                                        @Override
                                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                            VillageListBean.DataEntity dataEntity= (VillageListBean.DataEntity) parent.getAdapter().getItem(position);
                                                            EventBus.getDefault().post(dataEntity,"EVENT_BUS_SHEQU");
                                                            finish();
                                                        }
                                                    }

        );
        ed_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only text longer than two characters searches: "ab" sends nothing, while "abc"
                // and each later keystroke send a request. Shortening the text below three
                // characters leaves the last results on screen.
                if(s.toString().length()>2){
                    search(ed_content.getText().toString());
                }
            }
        });
        ed_content.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    // Only the search action is handled, but true is returned for every action id,
                    // so the keyboard action is always consumed.
                    case EditorInfo.IME_ACTION_SEARCH:
                        if(TextUtils.isEmpty(ed_content.getText())){
                            showToast(R.string.empty_data);
                        }else{
                            search(ed_content.getText().toString());
                        }
                        break;
                }
                return true;
            }
        });
        // Kept hidden until a search comes back empty or fails.
        tv_nofound.setVisibility(View.GONE);
        myShequAdpter = new MyShequAdpter(this);
        myShequAdpter_find = new MyShequAdpter(this);
        List<VillageListBean.DataEntity> ls=new ArrayList<>();
        listview_search.setAdapter(myShequAdpter_find);
        listview_nearby.setAdapter(myShequAdpter);
        // A cached reply is used whenever present, so once a list has been fetched this screen
        // stops asking the server for nearby villages.
        if(mCache.getAsString("VILLAGE")!=null){
            String s=mCache.getAsString("VILLAGE");
            VillageListBean villageListBean=new Gson().fromJson(s,VillageListBean.class);
            // The nearby section is shown only when the list has at least one entry; an empty list
            // leaves its visibility as the layout sets it.
            if(villageListBean.data.size()>0){
                myShequAdpter.setData(villageListBean.data);
                lynearby.setVisibility(View.VISIBLE);
            }
        }else {
            getVillageList();
        }
    }

    private void getVillageList() {
        RequestParams requestParams=new RequestParams();
        // Coordinates come from BaseActivity.getLocation(), and the range is always sent as "10".
        requestParams.addBodyParameter("lat",getLocation().getLat());
        requestParams.addBodyParameter("lng",getLocation().getLng());
        requestParams.addBodyParameter("range","10");
        new HttpMethodUtil(1,MyShequActivity.this, "/commonapi/get_village_list",requestParams, null, new HttpMethodUtil.DataCallBack() {
            @Override
            public void returnMessage(String result) {
                // The raw response string replaces the old cache entry before parsing, and this is
                // what a later opening of the screen reads in place of a new request.
                mCache.remove("VILLAGE");
                mCache.put("VILLAGE",result);
                VillageListBean vBase= new Gson().fromJson(result, VillageListBean.class);
                if(vBase.data.size()>0){
                    myShequAdpter.setData(vBase.data);
                    lynearby.setVisibility(View.VISIBLE);
                }
            }

            // A failure leaves the nearby section untouched and does not retry.
            @Override
            public void fail(boolean flag) {

            }
        });
    }

    @OnClick({R.id.tv_cancel})
    public void onmClick( View view){
        switch (view.getId()){
            case R.id.tv_cancel:
                // The button closes the screen only when its label matches R.string.cancel. With
                // any other label it works like the keyboard search action, including the toast
                // for empty text.
                if(tv_cancel.getText().toString().equals(getString(R.string.cancel))){
                    finish();
                }else {
                    if(TextUtils.isEmpty(ed_content.getText())){
                        showToast(R.string.empty_data);
                    }else{
                        search(ed_content.getText().toString());
                    }
                }
                break;
        }
    }

    private void search(String content){
        // Asks the HTTP client's connection manager to drop expired connections before the request
        // is sent.
        new HttpUtils().getHttpClient().getConnectionManager().closeExpiredConnections();
        RequestParams requestParams=new RequestParams();
        requestParams.addBodyParameter("keyword",content);
        requestParams.addBodyParameter("count","10");
        // content is captured by both callbacks and compared with the live text, so several
        // keystroke searches in flight cannot overwrite one another's results.
        new HttpMethodUtil(1,MyShequActivity.this, "/commonapi/get_village_list_by_keyword",requestParams, null, new HttpMethodUtil.DataCallBack() {
            @Override
            public void returnMessage(String result) {
                // The search section is always shown after a search. Either the results list is
                // visible or the "not found" view is, never both. A reply for text that has
                // changed since is dropped.
                if (!content.equals(ed_content.getText().toString())) {
                    return;
                }
                VillageListBean vBase= new Gson().fromJson(result, VillageListBean.class);
                if(vBase.data.size()>0){
                    myShequAdpter_find.setData(vBase.data);
                    listview_search.setVisibility(View.VISIBLE);
                    ly_search.setVisibility(View.VISIBLE);
                    tv_nofound.setVisibility(View.GONE);
                }else {
                    ly_search.setVisibility(View.VISIBLE);
                    tv_nofound.setVisibility(View.VISIBLE);
                    listview_search.setVisibility(View.GONE);
                }
            }

            @Override
            public void fail(boolean flag) {
                // A failure for the current text is shown the same way as an empty reply: the
                // search section appears with the not-found view and no list.
                if (!content.equals(ed_content.getText().toString())) {
                    return;
                }
                ly_search.setVisibility(View.VISIBLE);
                tv_nofound.setVisibility(View.VISIBLE);
                listview_search.setVisibility(View.GONE);
            }
        });
    }
}

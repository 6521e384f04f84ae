/*
 * Lists the cart goods handed over in the intent, in a pull-to-refresh list with pulling turned
 * off, and closes when the title bar's right text is tapped.
 */
package com.misarex.cheaper.view.merchant;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.misarex.cheaper.R;
import com.misarex.cheaper.adpter.MyOderlistAdpter;
import com.misarex.cheaper.common.Bean.GouwuCarBean;
import com.misarex.cheaper.common.base.BaseActivity;
import com.misarex.cheaper.common.tools.ViewTool;

public class OderListActivity extends BaseActivity
{
	/**
	 * Intent extra key for the GouwuCarBean whose data fills the list.
	 */
	public static final String search_seller = "search_seller";
	@ViewInject(R.id.bar_title)
	TextView					bar_title;

	@ViewInject(R.id.bar_right_button)
	Button						bar_right_button;

	@ViewInject(R.id.tv_bar_tight)
	TextView					tv_bar_tight;

	@ViewInject(R.id.pull_refresh_list)
	PullToRefreshListView		pullToRefreshListView;

	ListView					listView;

	MyOderlistAdpter						myOderlistAdpter;

	private GouwuCarBean					gouwuCarBean;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_srachresult_layout);
		ViewUtils.inject(this);
		intial();
	}
	private void intial()
	{
		bar_right_button.setVisibility(View.GONE);
		ViewTool.setListView(pullToRefreshListView, this);
		listView = pullToRefreshListView.getRefreshableView();
		// The mode is set after ViewTool.setListView, so DISABLED replaces any mode set there and
		// no pull gesture starts a refresh.
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		myOderlistAdpter = new MyOderlistAdpter(this);
		bar_title.setText(getString(R.string.ordr_list));
		tv_bar_tight.setText(getString(R.string.sure_oder));
		// The adapter is attached empty and filled by setData below.
		listView.setAdapter(myOderlistAdpter);
		
		gouwuCarBean = (GouwuCarBean) getIntent().getSerializableExtra(search_seller);
		// The extra is cast and its data read directly; when data is null the list stays empty.
		if (gouwuCarBean.data != null)//获取购物车订单
		{
			if(gouwuCarBean.data!=null){
				myOderlistAdpter.setData(gouwuCarBean.data);
			}
		}
	}
	@OnClick({ R.id.tv_bar_tight })
	public void onmClick(View v)
	{
		switch (v.getId())
		{
			// The right bar text, labelled sure_oder, just finishes the screen; no order is
			// submitted here.
			case R.id.tv_bar_tight:
				finish();
				break;
			default:
				break;
		}
	}
}

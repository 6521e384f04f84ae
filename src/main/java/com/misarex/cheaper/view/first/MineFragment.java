/*
 * Builds the account tab page. It inflates a layout, binds its views by annotation, and switches
 * the header between two states: logged in, showing the stored user's mobile and name, and logged
 * out, showing a login button. Login is judged each time by whether the cache holds a string under
 * key "0". One click handler routes the profile, order, share, suggestion and about rows, and the
 * order rows ask to log in first when that key is missing. Event bus subscribers keep the header
 * and three order-status badges in step with login, logout and status events, matched by tag.
 */
package com.misarex.cheaper.view.first;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.misarex.cheaper.R;
import com.misarex.cheaper.common.Bean.UserBaseInfo;
import com.misarex.cheaper.common.base.BaseFragment;
import com.misarex.cheaper.common.dialog.AlertDialog;
import com.misarex.cheaper.common.dialog.ShareDialog;
import com.misarex.cheaper.common.tools.ViewTool;
import com.misarex.cheaper.view.mine.AboutUsActivity;
import com.misarex.cheaper.view.mine.LoginActivity;
import com.misarex.cheaper.view.mine.MycountActivity;
import com.misarex.cheaper.view.mine.MyorderActivity;
import com.misarex.cheaper.view.mine.SuggestionActivity;

import org.simple.eventbus.Subscriber;

public class MineFragment extends BaseFragment
{

	@ViewInject(R.id.bar_title)
	TextView					bar_title;

	@ViewInject(R.id.lv_pro)
	RelativeLayout				lv_pro;

	@ViewInject(R.id.tv_bar_tight)
	TextView					tv_bar_tight;

	@ViewInject(R.id.bar_right_button)
	Button						bar_right_button;

	@ViewInject(R.id.btn_login)
	Button						btn_login;

	@ViewInject(R.id.tv_tel)
	TextView					tv_tel;
	@ViewInject(R.id.img_head)
	ImageView					img_head;

	@ViewInject(R.id.tv_one)
	TextView					tv_one;

	@ViewInject(R.id.tv_two)
	TextView					tv_two;
	@ViewInject(R.id.tv_three)
	TextView					tv_three;
	@ViewInject(R.id.tv_fankuan)
	TextView					tv_fankuan;
	@ViewInject(R.id.tv_souhuo)
	TextView					tv_souhuo;
	@ViewInject(R.id.tv_comment)
	TextView					tv_comment;

	@ViewInject(R.id.tv_name)
	TextView					tv_name;


	/**
	 * Factory returning a new fragment with no arguments; all page state is read from the cache in
	 * intial, not from a bundle.
	 */
	public static MineFragment instance()
	{
		MineFragment mineFragment = new MineFragment();
		return mineFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflates with a null parent, so the container's layout params are not applied to the
		// root here; the fragment manager attaches the returned view.
		View view = inflater.inflate(R.layout.fragment_mine, null);
		// Fills every @ViewInject field and wires the @OnClick ids from this view; it must run
		// before intial or any subscriber touches a view field.
		ViewUtils.inject(this, view);
		return view;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so the injected views exist and getActivity() is available when
		// the cache and strings are read.
		intial();
	}

	private void intial()
	{
		bar_title.setText(getString(R.string.home_mine));
		lv_pro.setOnTouchListener(new ViewTool.OnTouchListener_view_transparency());
		tv_bar_tight.setVisibility(View.GONE);
		bar_right_button.setVisibility(View.GONE);

		// Any non-null string under key "0" counts as logged in; the name and mobile shown come
		// from UserBaseInfo, not from that string.
		if (mCache.getAsString("0") != null)
		{// 表示已经登陆过了
			btn_login.setVisibility(View.GONE);
			tv_tel.setVisibility(View.VISIBLE);
			// Stores into the inherited userBaseInfo field; data is dereferenced directly, so the
			// logged-in state needs a stored user with data present.
			userBaseInfo= UserBaseInfo.instance(getActivity());
			tv_tel.setText(userBaseInfo.data.mobile);
			tv_name.setText(userBaseInfo.data.name);
		}
		else
		{
			btn_login.setVisibility(View.VISIBLE);
			tv_tel.setVisibility(View.GONE);
			// In the logged-out state only the login button and welcome text show; tv_tel is
			// hidden but keeps any earlier text.
			tv_name.setText(getString(R.string.welcome_use));
		}
	}
	@OnClick({R.id.btn_login, R.id.ly_share, R.id.lv_pro, R.id.rl_myorder, R.id.tv_fankuan1, R.id.tv_souhuo1, R.id.tv_comment1,R.id.rv_jianyi,R.id.rv_about})
	public void onmClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_login:
				startActivity(new Intent(getActivity(), LoginActivity.class));
				break;
			// The profile row opens the account screen when logged in and goes straight to login
			// otherwise, with no confirmation dialog, unlike the order rows.
			case R.id.lv_pro:
				if (mCache.getAsString("0") != null)
				{// 表示已经登陆过了
					startActivity(new Intent(getActivity(), MycountActivity.class));
					
				}
				else
				{
					startActivity(new Intent(getActivity(), LoginActivity.class));
				}
				break;
			case R.id.rl_myorder:
				if (mCache.getAsString("0") == null)
				{// 未登录
					login();
				}
				else
				{
					Intent intent = new Intent(getActivity(), MyorderActivity.class);
					// ccurent_page is the page index passed to MyorderActivity: 0 for this order
					// row, and 1, 2 and 3 for the three rows below.
					intent.putExtra("ccurent_page", 0);
					startActivity(intent);
				}
				break;
			case R.id.tv_fankuan1:
				if (mCache.getAsString("0") == null)
				{// 未登录
					login();
				}
				else
				{
					Intent intent = new Intent(getActivity(), MyorderActivity.class);
					intent.putExtra("ccurent_page", 1);
					startActivity(intent);
				}
				break;
			case R.id.tv_souhuo1:
				if (mCache.getAsString("0") == null)
				{// 未登录
					login();
				}
				else
				{
					Intent intent = new Intent(getActivity(), MyorderActivity.class);
					intent.putExtra("ccurent_page", 2);
					startActivity(intent);
				}
				break;
			case R.id.tv_comment1:
				if (mCache.getAsString("0") == null)
				{// 未登录
					login();
				}
				else
				{
					Intent intent = new Intent(getActivity(), MyorderActivity.class);
					intent.putExtra("ccurent_page", 3);
					startActivity(intent);
				}
				break;
			case R.id.ly_share:
				// The dialog instance is not kept; nothing else is done with it here.
				new ShareDialog(getActivity());
				break;
			case R.id.rv_jianyi://意见反馈
				startActivity(new Intent(getActivity(),SuggestionActivity.class));
				break;
			case R.id.rv_about://关于我们
				startActivity(new Intent(getActivity(),AboutUsActivity.class));
				break;

			default:
				break;
		}
	}

	/**
	 * The posted user is ignored and the header reloads from UserBaseInfo.instance, so the stored
	 * user must already be updated when this tag arrives.
	 */
	@Subscriber(tag = "EVENT_BUS_LOGINREFRESH")
	public void login_refresh(UserBaseInfo user)
	{
		btn_login.setVisibility(View.GONE);
		tv_tel.setVisibility(View.VISIBLE);
		userBaseInfo= UserBaseInfo.instance(getActivity());
		tv_tel.setText(userBaseInfo.data.mobile);
		tv_name.setText(userBaseInfo.data.name);
	}
	/**
	 * Configures a one-key share with a fixed title, text, links, comment and local image path,
	 * then shows it; ShareSDK.initSDK runs first so OnekeyShare can use the SDK.
	 */
	private void showShare()
	{// 分享
		ShareSDK.initSDK(getActivity());
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		// title标题
		oks.setTitle(getString(R.string.share));
		// titleUrl是标题的网络链接
		oks.setTitleUrl("http://sharesdk.cn");
		// text是分享文本
		oks.setText("我是分享文本");
		// imagePath是图片的本地路径
		oks.setImagePath("/sdcard/test.jpg");
		// url是分享的链接
		oks.setUrl("http://sharesdk.cn");
		// comment是对这条分享的评论
		oks.setComment("我是测试评论文本");
		// site是分享此内容的网站名称
		oks.setSite(getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl("http://sharesdk.cn");
		oks.show(getActivity());// 启动分享
	}
	private void login()
	{
		// A cancelable dialog whose negative button only closes it, while the positive button
		// starts LoginActivity.
		new AlertDialog(getActivity()).builder().setCancelable(true).setTitle(getString(R.string.tips)).setMsg(getString(R.string.is_login)).setNegativeButton("否", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		}).setPositiveButton("是", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{// 跳转到登录界面
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
		}).show();
	}
	/**
	 * Status ids 1, 2 and 3 each reveal one badge, tv_one to tv_three; other ids are ignored, and
	 * a badge stays visible until the status_ok event.
	 */
	@Subscriber(tag = "EVENT_BUS_status")
	private void refresh4(int id)
	{// 显示对应订单状态的提示
		switch (id)
		{
			case 1:
				tv_one.setVisibility(View.VISIBLE);
				break;
			case 2:
				tv_two.setVisibility(View.VISIBLE);
				break;
			case 3:
				tv_three.setVisibility(View.VISIBLE);
				break;

			default:
				break;
		}
	}
	@Subscriber(tag = "EVENT_BUS_status_ok")
	private void refresh(int id)
	{// 隐藏所有订单状态的提示
		// The int payload is ignored; every status badge is hidden at once.
		tv_one.setVisibility(View.GONE);
		tv_two.setVisibility(View.GONE);
		tv_three.setVisibility(View.GONE);
	}

	@Subscriber(tag = "EVENT_BUS_ZHUXIAO")
	public void zhuxiao(UserBaseInfo user)
	{// 退出登录账号之后修改用户界面
		// Restores the logged-out header as intial does; cache key "0" is not cleared here, so the
		// later login checks rely on it being gone.
		btn_login.setVisibility(View.VISIBLE);
		tv_tel.setVisibility(View.GONE);

		tv_name.setText(getString(R.string.welcome_use));
	}
}

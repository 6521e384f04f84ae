/*
 * Shows one goods item passed in the intent and lets a logged-in user change how many of it are in
 * the cart. The starting count comes from a JSON list cached under GPOWU_CAR_ID, matched by
 * goods_id. num_add holds the count being requested, while quantity_edit shows the last count the
 * server accepted. Plus and buy raise num_add and post the new number to add_user_cart. Minus
 * lowers it, and at one it deletes the cart row through del_user_cart and drops the entry from the
 * cached list. Successful calls post GET_USER_CAR2 on the event bus with no data from this screen.
 */
package com.misarex.cheaper.view.merchant;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.misarex.cheaper.R;
import com.misarex.cheaper.common.Bean.DistricMerBean;
import com.misarex.cheaper.common.Bean.GouwuCarIdBean;
import com.misarex.cheaper.common.Bean.UserBaseInfo;
import com.misarex.cheaper.common.base.BaseActivity;
import com.misarex.cheaper.common.base.NearbyStoresBean;
import com.misarex.cheaper.common.base.StoresGoodsBean;
import com.misarex.cheaper.common.dialog.AlertDialog;
import com.misarex.cheaper.common.tools.DialogUtil;
import com.misarex.cheaper.common.tools.HttpMethodUtil;
import com.misarex.cheaper.common.tools.ViewTool;
import com.misarex.cheaper.view.mine.LoginActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.simple.eventbus.EventBus;

public class MerchantActivity extends BaseActivity
{
	/**
	 * Intent extra key for the serialized StoresGoodsBean.DataEntity this screen displays.
	 */
	public static String merchant = "merchant";
	@ViewInject(R.id.img_back)
	ImageView			img_back;

	@ViewInject(R.id.img_goods)
	ImageView			img_goods;

	@ViewInject(R.id.tv_name)
	TextView			tv_name;

	@ViewInject(R.id.tv_yuanjia)
	TextView			tv_yuanjia;

	@ViewInject(R.id.tv_youhui)
	TextView			tv_youhui;

	@ViewInject(R.id.tv_merchant)
	TextView			tv_merchant;

	@ViewInject(R.id.tv_des)
	TextView			tv_des;
	@ViewInject(R.id.quantity_edit)
	TextView			quantity_edit;

	@ViewInject(R.id.view_fengge)
	View				view_fengge;

	@ViewInject(R.id.rl_youhui)
	RelativeLayout		rl_youhui;
	private StoresGoodsBean.DataEntity dataEntity;		// 传递过来的单个的数据
	/**
	 * Cart entries decoded from the GPOWU_CAR_ID cache; the whole list is replaced each time the
	 * cache is read.
	 */
	List<GouwuCarIdBean>	list		= new ArrayList<GouwuCarIdBean>();
	/**
	 * Stays 0, meaning not in the cart, unless intial finds a cached entry for this goods_id.
	 */
	private int					num_add		= 0;										// 加上去的数量
	private boolean				is_remove	= false;									// 是不是删除的情况

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_merchant_layout);
		ViewUtils.inject(this);
		intial();
	}


	private void intial()
	{
		img_back.setOnTouchListener(new ViewTool.OnTouchListener_view_transparency());
		// Everything below depends on this extra; when it is absent none of the views are filled.
		dataEntity = (StoresGoodsBean.DataEntity) getIntent().getSerializableExtra(merchant);
		if (dataEntity != null)
		{
			HttpMethodUtil.showImage2(img_goods, dataEntity.picurl);
			// Prices arrive as strings and a null or non-numeric one throws. The original-price
			// row shows only when the market price is strictly higher: 12.5 against 9.9 shows it,
			// while equal prices hide it.
			double market_price = Double.parseDouble(dataEntity.market_price);
			double current_price = Double.parseDouble(dataEntity.current_price);
			if (market_price > current_price)
			{// 表示已优惠
				tv_yuanjia.setText(getString(R.string.yuan, dataEntity.market_price));
				rl_youhui.setVisibility(View.VISIBLE);
			}
			else
			{// 没有优惠

				rl_youhui.setVisibility(View.GONE);
			}
			tv_youhui.setText(getString(R.string.yuan, dataEntity.current_price));

			// The description and its divider are shown or hidden together.
			if (dataEntity.description != null)
			{
				tv_des.setVisibility(View.VISIBLE);
				view_fengge.setVisibility(View.VISIBLE);
				tv_des.setText(dataEntity.description);
			}
			else
			{
				tv_des.setVisibility(View.GONE);
				view_fengge.setVisibility(View.GONE);
			}
			{// 门店名称
				// The store name comes from the cached district list when present, else from the
				// cached nearby list; either way the first entry's storesname is used.
				String mer = mCache.getAsString("DistricMerBean");
				if (mer != null)
				{
					DistricMerBean districMerBean = new Gson().fromJson(mer, DistricMerBean.class);
					// This local dataEntity shadows the field only inside these braces; the field
					// is used again right after them.
					DistricMerBean.DataEntity dataEntity = districMerBean.data.get(0);
					tv_merchant.setText(dataEntity.storesname);
				}
				else
				{
					String near = mCache.getAsString("NearbyStoresBean");
					NearbyStoresBean nearbyStoresBean = new Gson().fromJson(near, NearbyStoresBean.class);
					NearbyStoresBean.DataEntity dataEntity = nearbyStoresBean.data.get(0);
					tv_merchant.setText(dataEntity.storesname);
				}

			}
			// Joins name, kouwei and guige with single spaces; a null part prints as "null".
			tv_name.setText(dataEntity.name + " " + dataEntity.kouwei + " " + dataEntity.guige);
		
			{
				String id = mCache.getAsString("GPOWU_CAR_ID");
				if (id != null)
				{
					Type listType = new TypeToken<ArrayList<GouwuCarIdBean>>()
					{
					}.getType();
					// The TypeToken lets Gson build an ArrayList of GouwuCarIdBean; List.class
					// alone would lose the element type.
					list = new Gson().fromJson(id, listType);
					if (list.size() > 0)
					{
						for (GouwuCarIdBean gouwuCarIdBean : list)
						{
							// Entries match on goods_id, not on the id sent to the cart API; num
							// is stored as a string and parsed, so a non-numeric value throws.
							if (gouwuCarIdBean.getId().equals(dataEntity.goods_id))
							{
								num_add=Integer.parseInt(gouwuCarIdBean.getNum());
								quantity_edit.setText(num_add + "");
								
							}
						}
					}
				}
			}
		}
		
	}
	@OnClick({R.id.add_btn,R.id.minus_btn,R.id.img_back,R.id.btn_buy})
	public void onmClick(View v)
	{
		switch (v.getId())
		{
			case R.id.minus_btn:
				if (mCache.getAsString("0") != null)
				{// 表示已经登陆过了
					// At 0 the item is not in the cart, so a notice shows instead of a request.
					if (num_add == 0)
					{
						tips();
					}
					else if (num_add == 1)
					{
						{
							// At 1 the next decrement empties the row, so the cart row id is
							// looked up in the cache and the row is deleted.
							String id = mCache.getAsString("GPOWU_CAR_ID");
							if (id != null)
							{
								Type listType = new TypeToken<ArrayList<GouwuCarIdBean>>()
								{
								}.getType();
								list = new Gson().fromJson(id, listType);
								if (list.size() > 0)
								{
									for (GouwuCarIdBean gouwuCarIdBean : list)
									{
										if (gouwuCarIdBean.getId().equals(dataEntity.goods_id))
										{
											num_add=Integer.parseInt(gouwuCarIdBean.getNum());
											quantity_edit.setText(num_add+ "");
											String car_id = gouwuCarIdBean.getCar_id();

											// The shown count is reset to 0 only after the server
											// confirms the deletion.
											remove_cart(car_id);
										}
									}
								}
							}
						}
					}
					else
					{
						// For counts above 1 the lowered number is sent with no success toast.
						num_add--;
						add_cart(num_add,false);
					}
				}
				else
				{
					login();
				}
				break;
			case R.id.add_btn:
				if (mCache.getAsString("0") != null)
				{// 表示已经登陆过了
					// Plus and buy behave the same: num_add rises before the request, and the fail
					// callback rolls it back from quantity_edit.
					num_add++;
					add_cart(num_add,true);
				}
				else
				{
					login();
				}
				break;
			case R.id.btn_buy://加购物车
				if (mCache.getAsString("0") != null)
				{// 表示已经登陆过了
					num_add++;
					add_cart(num_add,true);
				}
				else
				{
					login();
				}
				break;
			case R.id.img_back://返回
				finish();
				break;
		
			default:
				break;
		}
	}
	private void login()
	{
		new AlertDialog(this).builder().setCancelable(true).setTitle(getString(R.string.tips)).setMsg(getString(R.string.is_login)).setNegativeButton("否", new View.OnClickListener()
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
				startActivity(new Intent(MerchantActivity.this, LoginActivity.class));
			}
		}).show();
	}
	private void tips()
	{
		// A single-button notice with the nodata_car message; its button only closes it.
		new AlertDialog(this).builder().setCancelable(true).setTitle(getString(R.string.tips)).setMsg(getString(R.string.nodata_car)).setPositiveButton(getString(R.string.konwn), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		}).show();
	}
	/**
	 * 更新购物车中的数量
	 * 
	 * @param num 表示数量
	 * @param show 表示提示语
	 */
	private void add_cart(int num,final boolean show)
	{
		// Sends an absolute count, not a change: from 2, plus sends number=3 and minus sends
		// number=1. The token comes from the stored user, so callers run this only behind the
		// login check.
		userBaseInfo = UserBaseInfo.instance(MerchantActivity.this);
		RequestParams requestParams = new RequestParams();
		requestParams.addBodyParameter("id", dataEntity.id);
		requestParams.addBodyParameter("stores_id", dataEntity.stores_id);
		requestParams.addBodyParameter("number", num + "");
		requestParams.addBodyParameter("token", userBaseInfo.data.token);
		final Dialog progressDialog = DialogUtil.loadingDialog(this, null, false);
		// HttpMethodUtil receives the loading dialog; this callback dismisses it only on failure.
		new HttpMethodUtil(1, MerchantActivity.this, "/userapi/add_user_cart", requestParams, progressDialog, new HttpMethodUtil.DataCallBack()
		{
			@Override
			public void returnMessage(String data)
			{
				if (show)
				{
					showToast(R.string.add_success);
				}
				// num_add already holds the count that was sent, so it becomes the confirmed value
				// shown.
				quantity_edit.setText(num_add + "");
				// The payload is a fresh empty UserBaseInfo, so only the tag carries meaning.
				EventBus.getDefault().post(new UserBaseInfo(), "GET_USER_CAR2");
			}

			@Override
			public void fail(boolean fail)
			{
				if (progressDialog != null)
				{
					progressDialog.dismiss();
				}
				// The cart keeps its count, which quantity_edit still shows.
				num_add = Integer.parseInt(quantity_edit.getText().toString());
			}
		});
	}
	/**
	 * 减操作
	 */
	private void remove_cart(String car_id)
	{
		// Deletes by the cart row id car_id, not by goods id.
		userBaseInfo = UserBaseInfo.instance(MerchantActivity.this);
		RequestParams requestParams = new RequestParams();
		requestParams.addBodyParameter("id", car_id);
		requestParams.addBodyParameter("token", userBaseInfo.data.token);
		final Dialog progressDialog = DialogUtil.loadingDialog(this, null, false);
		new HttpMethodUtil(1, MerchantActivity.this, "/userapi/del_user_cart", requestParams, progressDialog, new HttpMethodUtil.DataCallBack()
		{
			@Override
			public void returnMessage(String data)
			{// 最后一次的减操作，表示这一个数据要移除ID值
				showToast(R.string.remove_success);
				// After deletion the count is 0 again, so the next minus shows the notice and the
				// next plus starts from 1.
				num_add = 0;
				quantity_edit.setText(num_add + "");
				EventBus.getDefault().post(new UserBaseInfo(), "GET_USER_CAR2");
				// Keeps the cached GPOWU_CAR_ID list in step, so reopening this screen does not
				// show the deleted count.
				removeId(dataEntity);
			}

			@Override
			public void fail(boolean fail)
			{
				if (progressDialog != null)
				{
					progressDialog.dismiss();
				}
			}
		});
	}
	private void removeId(StoresGoodsBean.DataEntity dataEntity)
	{
		// Reads the cache afresh rather than using the list field.
		String id = mCache.getAsString("GPOWU_CAR_ID");
		Type listType = new TypeToken<ArrayList<GouwuCarIdBean>>()
		{
		}.getType();
		List<GouwuCarIdBean> list = new Gson().fromJson(id, listType);
		if (list.size() > 0)
		{
			Iterator<GouwuCarIdBean> iterator = list.iterator();
			while (iterator.hasNext())
			{
				GouwuCarIdBean gouwuCarIdBean = iterator.next();
				if (gouwuCarIdBean.getId().equals(dataEntity.goods_id))
				{
					// Removes only the first entry with this goods_id.
					iterator.remove();
					break;
				}
			}
			// The key is dropped and rewritten only if entries remain, so an emptied cart leaves
			// no key and intial reads null.
			mCache.remove("GPOWU_CAR_ID");
			if (list.size() > 0)
			{// 表示不是最后一个商品
				mCache.put("GPOWU_CAR_ID", new Gson().toJson(list));
			}
		}
	}
}

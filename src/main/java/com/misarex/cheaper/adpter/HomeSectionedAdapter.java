/*
 * Adapts a two-level list of store goods to a pinned-header list: each outer entry is one section,
 * drawn as a header plus a single row holding a grid of that section's goods. The header takes its
 * title, icon and search extras from the section's first entry, and its "more" view opens
 * SearchCategroryActivity. The inner GridAdapter binds each goods cell. Tapping the picture opens
 * MerchantActivity, while tapping the cart icon runs add_cart, which asks for login when no user
 * is stored and otherwise posts the goods to the cart endpoint. The fly-to-cart animation helpers
 * move a view toward shopCart and post an EventBus event when they finish.
 */
package com.misarex.cheaper.adpter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.misarex.cheaper.common.GridView_inScrollView;
import com.misarex.cheaper.common.base.StoresGoodsBean;
import com.misarex.cheaper.common.dialog.AlertDialog;
import com.misarex.cheaper.common.pinnedheaderlistview.SectionedBaseAdapter;
import com.misarex.cheaper.common.tools.ACache;
import com.misarex.cheaper.common.tools.DialogUtil;
import com.misarex.cheaper.common.tools.HttpMethodUtil;
import com.misarex.cheaper.common.tools.ViewTool;
import com.misarex.cheaper.view.first.HomeFragment;
import com.misarex.cheaper.view.merchant.MerchantActivity;
import com.misarex.cheaper.view.merchant.SearchCategroryActivity;
import com.misarex.cheaper.view.mine.LoginActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;

public class HomeSectionedAdapter extends SectionedBaseAdapter {
	/**
	 * Outer index is the section and the inner list is the goods shown in that section's grid; the
	 * constructor keeps the caller's list object rather than a copy of it.
	 */
	public List<List<StoresGoodsBean.DataEntity>> mlist = new ArrayList<>();
	private LayoutInflater inflater;
	private HomeFragment homeFragment;
	/**
	 * Reassigned by setAnim to the overlay layout that createAnimLayout builds.
	 */
	private ViewGroup anim_mask_layout;
	ImageView buyImg;
	/**
	 * Target of the fly-to-cart animation; setAnim reads its window position to get the end point.
	 */
	private TextView shopCart;

	/**
	 * Holds the cart cache that add_cart reads under the key "GPOWU_CAR_ID".
	 */
	protected ACache mCache;

	public HomeSectionedAdapter(HomeFragment homeFragment, TextView shopCart, List<List<StoresGoodsBean.DataEntity>> mlist) {
		this.homeFragment = homeFragment;
		this.inflater = LayoutInflater.from(homeFragment.getActivity());
		this.shopCart = shopCart;
		this.mlist = mlist;
		mCache = ACache.get(homeFragment.getActivity());
	}

	/**
	 * Because mlist is the list object passed to the constructor, this also empties the caller's
	 * list.
	 */
	public void clear() {
		mlist.clear();
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int section, int position) {
		return mlist.get(section);
	}

	@Override
	public long getItemId(int section, int position) {
		return 0;
	}

	@Override
	public int getSectionCount() {
		return mlist.size();
	}

	@Override
	public int getCountForSection(int section) {
		// Always one row per section; that row's grid shows all the goods of the section, so the
		// row count never depends on the inner list size.
		return 1;
	}

	@Override
	public View getItemView(int section, int position, View convertView, ViewGroup parent) {
		Holder childHolder;
		if (convertView == null) {
			childHolder = new Holder();
			convertView = inflater.inflate(R.layout.item_home_child_layout, null);
			childHolder.gridview = (GridView_inScrollView) convertView.findViewById(R.id.gridview);
			convertView.setTag(childHolder);
		} else {
			childHolder = (Holder) convertView.getTag();
		}
		GridAdapter gridAdapter = new GridAdapter(homeFragment.getActivity());
		childHolder.gridview.setAdapter(gridAdapter);
		List<String> images = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			images.add("");
		}
		// setData stores this section's inner list by reference and calls notifyDataSetChanged,
		// which makes the grid redraw its cells.
		gridAdapter.setData(mlist.get(section));
		return convertView;
	}

	@Override
	public View getSectionHeaderView(final int section, View convertView, ViewGroup parent) {
		SectionHeaderView sectionHeaderView;
		if (convertView == null) {
			sectionHeaderView = new SectionHeaderView();
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_home_group_layout, null);
			convertView.setTag(sectionHeaderView);
			sectionHeaderView.tv_more = (TextView) convertView.findViewById(R.id.tv_more);
			sectionHeaderView.group = (TextView) convertView.findViewById(R.id.group);
			sectionHeaderView.image = (ImageView) convertView.findViewById(R.id.image);
		} else {
			sectionHeaderView = (SectionHeaderView) convertView.getTag();
		}
		// A new listener is set on each bind so that the captured section index matches the
		// section this recycled header now shows.
		sectionHeaderView.tv_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the check passes, the extras come from the first entry of the clicked
				// section: stores_id, title_name, and goods_category_id passed on as
				// "search_cate".
				if (mlist.size() > 0 && mlist.get(0).size() > 0) {
					Intent intent = new Intent(homeFragment.getActivity(), SearchCategroryActivity.class);
					intent.putExtra("search_seller", mlist.get(section).get(0).stores_id);
					intent.putExtra("search_title", mlist.get(section).get(0).title_name);

					// Only category ids "1" to "8" set "search_cate"; any other id starts the
					// activity without that extra.
					switch (mlist.get(section).get(0).goods_category_id) {
						case "1":
							intent.putExtra("search_cate", "1");
							break;
						case "2":
							intent.putExtra("search_cate", "2");
							break;
						case "3":
							intent.putExtra("search_cate", "3");
							break;
						case "4":
							intent.putExtra("search_cate", "4");
							break;
						case "5":
							intent.putExtra("search_cate", "5");
							break;
						case "6":
							intent.putExtra("search_cate", "6");
							break;
						case "7":
							intent.putExtra("search_cate", "7");
							break;
						case "8":
							intent.putExtra("search_cate", "8");
							break;

					}
					homeFragment.startActivity(intent);
				}
			}
		});
		if (mlist.size() > 0) {
			if (mlist.get(0).size() > 0) {
				sectionHeaderView.group.setText(mlist.get(section).get(0).title_name);
				// Picks the icon from the category id, so "1" gives ic_type_milk2x and "8" gives
				// ic_type_other2x; for any other id the image is left as the recycled view had it.
				switch (mlist.get(section).get(0).goods_category_id) {
					case "1":
						sectionHeaderView.image.setImageResource(R.drawable.ic_type_milk2x);
						break;
					case "2":
						sectionHeaderView.image.setImageResource(R.drawable.ic_type_alcohol2x);
						break;
					case "3":
						sectionHeaderView.image.setImageResource(R.drawable.ic_type_drink2x);
						break;
					case "4":
						sectionHeaderView.image.setImageResource(R.drawable.ic_type_snack2x);
						break;
					case "5":
						sectionHeaderView.image.setImageResource(R.drawable.ic_type_ffood2x);
						break;
					case "6":
						sectionHeaderView.image.setImageResource(R.drawable.ic_type_grain2x);
						break;
					case "7":
						sectionHeaderView.image.setImageResource(R.drawable.ic_type_commodity2x);
						break;
					case "8":
						sectionHeaderView.image.setImageResource(R.drawable.ic_type_other2x);
						break;

				}
			}
		}

		return convertView;
	}

	class SectionHeaderView {
		TextView group, tv_more;
		ImageView image;
	}

	class Holder {
		GridView_inScrollView gridview;
	}

	/**
	 * Adapter for one section's grid: images is the inner list from mlist, and each cell shows one
	 * goods entry from it.
	 */
	class GridAdapter extends BaseAdapter {
		List<StoresGoodsBean.DataEntity> images = new ArrayList<>();
		private LayoutInflater mInflater;
		private Context context;

		public GridAdapter(Context context) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
			DisplayMetrics displayMetrics = new DisplayMetrics();
		}

		/**
		 * Keeps the reference it is given and refreshes the grid right away.
		 */
		public void setData(List<StoresGoodsBean.DataEntity> images) {
			this.images = images;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object getItem(int position) {
			return images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_grideimg_layout, null);
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.gride_img.setOnTouchListener(new ViewTool.OnTouchListener_view_transparency());
			holder.update(context, position);
			holder.img_gouwu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Adds the goods entry at this cell's position to the cart.
					add_cart(context, images.get(position));
				}
			});
			holder.gride_img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent(homeFragment.getActivity(), MerchantActivity.class);
					// Hands the whole goods entry to MerchantActivity under its merchant key.
					it.putExtra(MerchantActivity.merchant, images.get(position));
					context.startActivity(it);
				}
			});
			return convertView;
		}

		class ViewHolder {
			@ViewInject(R.id.gride_img)
			ImageView gride_img;

			@ViewInject(R.id.rl_youhui)
			RelativeLayout rl_youhui;
			@ViewInject(R.id.img_gouwu)
			ImageView img_gouwu;
			@ViewInject(R.id.tv_name)
			TextView tv_name;
			@ViewInject(R.id.tv_yuanjia)
			TextView tv_yuanjia;
			@ViewInject(R.id.tv_youhui)
			TextView tv_youhui;
			@ViewInject(R.id.view_bottpm)
			View view_bottpm;
			@ViewInject(R.id.view_fengge)
			View view_fengge;


			/**
			 * Double.parseDouble throws on null or non-numeric prices. Example: market "12.5" and
			 * current "9.9" give 12.5 > 9.9, so the market price row is shown; with "9.9" and
			 * "9.9" the row is hidden.
			 */
			public void update(Context ct, int position) {
				double market_price = Double.parseDouble(images.get(position).market_price);
				double current_price = Double.parseDouble(images.get(position).current_price);
				tv_youhui.setText(images.get(position).current_price);
				if (market_price > current_price) {
					tv_yuanjia.setText(images.get(position).market_price);
					rl_youhui.setVisibility(View.VISIBLE);
				} else {
					rl_youhui.setVisibility(View.GONE);
				}
				// Name, kouwei and guige are joined with single spaces into one label.
				tv_name.setText(images.get(position).name + " " + images.get(position).kouwei + " " + images.get(position).guige);
				HttpMethodUtil.showImage(gride_img, images.get(position).picurl);
				int temp = position % 3;
			}
		}

		/**
		 * Asks whether to log in: the negative listener does nothing itself, and the positive one
		 * starts LoginActivity.
		 */
		private void login() {
			new AlertDialog(context).builder().setCancelable(true).setTitle(context.getString(R.string.tips))
					.setMsg(context.getString(R.string.is_login)).setNegativeButton("否", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			}).setPositiveButton("是", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					context.startActivity(new Intent(context, LoginActivity.class));
				}
			}).show();

		}

		/**
		 * Sends one add-to-cart request for the entry. The quantity comes from the locally cached
		 * cart and not from the server.
		 */
		private void add_cart(final Context context, final StoresGoodsBean.DataEntity dataEntity) {


			final UserBaseInfo userBaseInfo = UserBaseInfo.instance(context);
			// With no stored user, no request is sent; the login prompt is shown instead.
			if (userBaseInfo == null) {
				login();
			} else {

				RequestParams requestParams = new RequestParams();
				requestParams.addBodyParameter("id", dataEntity.id);
				requestParams.addBodyParameter("stores_id", dataEntity.stores_id);

				// The cache holds a JSON array of GouwuCarIdBean. If an entry's id equals the
				// goods' goods_id, number is that entry's num plus one: cached "2" sends "3". With
				// no match it sends "1", and if several entries match, the last one wins.
				String cacche_car = mCache.getAsString("GPOWU_CAR_ID");
				int num = 1;
				if (cacche_car != null) {
					Type listType = new TypeToken<ArrayList<GouwuCarIdBean>>() {
					}.getType();
					List<GouwuCarIdBean> list = new Gson().fromJson(cacche_car, listType);
					if (list.size() > 0) {
						for (GouwuCarIdBean gouwuCarIdBean : list) {
							if (gouwuCarIdBean.getId().equals(dataEntity.goods_id)) {
								num = Integer.parseInt(gouwuCarIdBean.getNum()) + 1;
							}
						}
					}
				}
				requestParams.addBodyParameter("number", num + "");


				requestParams.addBodyParameter("token", userBaseInfo.data.token);
				final Dialog progressDialog = DialogUtil.loadingDialog(context, null, false);
				// On success it shows a toast and posts a new UserBaseInfo under the tag
				// "GET_USER_CAR2". On failure it dismisses the loading dialog.
				new HttpMethodUtil(1, context, "/userapi/add_user_cart", requestParams, progressDialog, new HttpMethodUtil.DataCallBack() {
					@Override
					public void returnMessage(String data)//方法回调
					{
						Toast.makeText(context, context.getString(R.string.add_success), Toast.LENGTH_SHORT).show();
						EventBus.getDefault().post(new UserBaseInfo(), "GET_USER_CAR2");
					}

					@Override
					public void fail(boolean fail) {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					}
				});
			}

		}

		/**
		 * Adds a full-window transparent LinearLayout to the activity's decor view, so animated
		 * views can be drawn above all other content; each call adds another such layout.
		 */
		private ViewGroup createAnimLayout(HomeFragment fragment) {
			ViewGroup rootView = (ViewGroup) fragment.getActivity().getWindow().getDecorView();
			LinearLayout animLayout = new LinearLayout(fragment.getActivity());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			animLayout.setLayoutParams(lp);
			animLayout.setId(Integer.MAX_VALUE);
			animLayout.setBackgroundResource(android.R.color.transparent);
			rootView.addView(animLayout);
			return animLayout;
		}

		/**
		 * Places the view at the given window coordinates using its left and top margins inside
		 * the overlay.
		 */
		private View addViewToAnimLayout(final ViewGroup vg, final View view, final int[] location) {
			int x = location[0];
			int y = location[1];
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.leftMargin = x;
			lp.topMargin = y;
			view.setLayoutParams(lp);
			return view;
		}

		/**
		 * Computes the offset from the start point to shopCart. Example: start (100, 800) and cart
		 * (600, 1700) give endX 500 and endY 900. X moves linearly while Y accelerates, which
		 * gives a curved 800 ms path.
		 */
		private void setAnim(HomeFragment fragment, final View v, int[] start_location) {
			anim_mask_layout = null;
			anim_mask_layout = createAnimLayout(fragment);
			anim_mask_layout.addView(v);
			final View view = addViewToAnimLayout(anim_mask_layout, v, start_location);
			int[] end_location = new int[2];
			shopCart.getLocationInWindow(end_location);

			int endX = end_location[0] - start_location[0];
			int endY = end_location[1] - start_location[1];

			TranslateAnimation translateAnimationX = new TranslateAnimation(0, endX, 0, 0);
			translateAnimationX.setInterpolator(new LinearInterpolator());
			translateAnimationX.setRepeatCount(0);
			translateAnimationX.setFillAfter(true);

			TranslateAnimation translateAnimationY = new TranslateAnimation(0, 0, 0, endY);
			translateAnimationY.setInterpolator(new AccelerateInterpolator());
			translateAnimationY.setRepeatCount(0);
			translateAnimationX.setFillAfter(true);

			// With false, each child animation keeps its own interpolator, which is what makes the
			// X and Y motions differ.
			AnimationSet set = new AnimationSet(false);
			set.setFillAfter(false);
			set.addAnimation(translateAnimationY);
			set.addAnimation(translateAnimationX);
			set.setDuration(800);
			view.startAnimation(set);
			set.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					v.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {


				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Hides the flown view once it reaches the cart and posts "EVENT_BUS_GOUWUADD"
					// with a new UserBaseInfo.
					v.setVisibility(View.GONE);
					EventBus.getDefault().post(new UserBaseInfo(), "EVENT_BUS_GOUWUADD");
				}
			});
		}
	}
}

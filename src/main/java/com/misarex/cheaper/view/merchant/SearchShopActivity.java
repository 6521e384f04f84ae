/*
 * Search entry screen offering three ways in: a grid of fixed categories, a keyword box, and a
 * grid of earlier keywords loaded from the cached "SEARCH_HISTORY" JSON. Every path opens
 * SearchCategroryActivity with the store id from this activity's intent. A category tap passes a
 * search_cate code and the category name as the title. Keywords go through search(), which passes
 * the keyword as title and search_content, puts it at the front of the history and writes the
 * history back to the cache.
 */
package com.misarex.cheaper.view.merchant;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.misarex.cheaper.R;
import com.misarex.cheaper.common.Bean.SearchHistoryBean;
import com.misarex.cheaper.common.GridView_inScrollView;
import com.misarex.cheaper.common.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchShopActivity extends BaseActivity {
    /**
     * Indexed in parallel with the R.array.name strings, so that array may have at most as many
     * entries as this one, which is seven.
     */
    private int[] imageids = new int[]{R.drawable.ic_type_snack3x, R.drawable.ic_type_drink3x, R.drawable.ic_type_ffood3x, R.drawable.ic_type_drink3x, R.drawable.ic_type_milk3x, R.drawable.ic_type_commodity, R.drawable.ic_type_grain3x};
    @ViewInject(R.id.gridview)
    GridView_inScrollView gridview;
    @ViewInject(R.id.tv_cancel)
    TextView tv_cancel;
    @ViewInject(R.id.ed_content)
    EditText ed_content;

    @ViewInject(R.id.gridview_history)
    GridView_inScrollView gridview_history;

    /**
     * Replaced in intial() by the search_seller extra, which is null when the extra is absent.
     */
    String stores_id = "";
    /**
     * Loaded from the cache or created fresh; later code calls search.size() directly, so both
     * paths must yield a non-null list.
     */
    private SearchHistoryBean searchHistoryBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_layout);
        ViewUtils.inject(this);
        intial();

    }

    private void intial() {
        String history = mCache.getAsString("SEARCH_HISTORY");
        if (history != null) {
            searchHistoryBean = new Gson().fromJson(history, SearchHistoryBean.class);
        } else {
            searchHistoryBean = new SearchHistoryBean();
        }

        // Only the search action is handled. Returning true consumes every editor action,
        // including ones that do nothing here.
        ed_content.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        if (TextUtils.isEmpty(ed_content.getText())) {
                            showToast(R.string.empty_data);
                        } else {
                            search(ed_content.getText().toString());
                        }

                        break;
                }

                return true;
            }
        });
        // Final because the category click listener reads it to send the tapped name as the title.
        final String[] name = getResources().getStringArray(R.array.name);

        stores_id = getIntent().getStringExtra(SearchCategroryActivity.search_seller);

        List<Map<String, Object>> listems = new ArrayList<>();
        // The "name" and "head" keys bind to R.id.name and R.id.head through the SimpleAdapter
        // below.
        for (int i = 0; i < name.length; i++) {
            Map<String, Object> listem = new HashMap<>();
            listem.put("name", name[i]);
            listem.put("head", imageids[i]);
            listems.add(listem);
        }
        SimpleAdapter simplead = new SimpleAdapter(this, listems, R.layout.item_simple_adpter_layout,
                new String[]{"name", "head"}, new int[]{R.id.name, R.id.head});
        gridview.setAdapter(simplead);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SearchShopActivity.this, SearchCategroryActivity.class);
                String search_cate = "";
                // The position maps to a category code: position 0 sends "4", position 3 sends "2"
                // and position 6 sends "6"; any other position sends "".
                switch (position+1) {
                    case 1:
                        search_cate = "4";
                        break;
                    case 2:
                        search_cate = "3";
                        break;
                    case 3:
                        search_cate = "5";
                        break;
                    case 4:
                        search_cate = "2";
                        break;
                    case 5:
                        search_cate = "1";
                        break;
                    case 6:
                        search_cate = "7";
                        break;
                    case 7:
                        search_cate = "6";
                        break;
                }
                intent.putExtra(SearchCategroryActivity.search_seller, stores_id);
                // No search_content is set, so SearchCategroryActivity lists the category instead
                // of running a keyword search.
                intent.putExtra(SearchCategroryActivity.search_title, name[position]);
                intent.putExtra(SearchCategroryActivity.search_cate, search_cate);
                startActivity(intent);
            }
        });

        // The history grid gets its adapter and click listener only when at least one keyword is
        // stored.
        if (searchHistoryBean.search.size() > 0) {

            ArrayAdapter adapter = new ArrayAdapter<String>(this, R.layout.item_search_history_layout,
                    R.id.tv_history, searchHistoryBean.search);
            gridview_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped keyword is searched again; per search(), it is added to history
                    // only if the box currently holds text.
                    String content = (String) parent.getAdapter().getItem(position);
                    search(content);
                }
            });
            gridview_history.setAdapter(adapter);

            Animation animation = AnimationUtils.loadAnimation(this,
                    R.anim.list_anim2);
            LayoutAnimationController lac = new LayoutAnimationController(animation);
            lac.setOrder(LayoutAnimationController.ORDER_RANDOM);
            lac.setDelay(0.5f);

        }
    }

    @OnClick({R.id.tv_cancel})
    public void onmClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                // tv_cancel has two roles: when its text equals the cancel string it closes the
                // screen, otherwise it runs the same search as the keyboard action.
                if (tv_cancel.getText().toString().equals(getString(R.string.cancel))) {
                    finish();
                } else {
                    if (TextUtils.isEmpty(ed_content.getText())) {
                        showToast(R.string.empty_data);
                    } else {
                        search(ed_content.getText().toString());
                    }
                }
                break;

        }
    }

    /**
     * The keyword is used as the result title, the search term and the history entry. It is stored
     * only while ed_content holds text, so tapping a history item while the box is empty adds
     * nothing.
     */
    private void search(String content) {
        Intent intent = new Intent(this, SearchCategroryActivity.class);
        intent.putExtra(SearchCategroryActivity.search_seller, stores_id);
        intent.putExtra(SearchCategroryActivity.search_title, content);
        intent.putExtra(SearchCategroryActivity.search_content, content);
        if (!TextUtils.isEmpty(ed_content.getText())) {
            // Newest keyword goes to index 0, so the history grid shows the most recent first.
            searchHistoryBean.search.add(0, content);
        }
        if (searchHistoryBean.search.size() > 8) {
            for (int i = 8; i < searchHistoryBean.search.size(); i++) {
                searchHistoryBean.search.remove(i);
            }
        }
        // The stored JSON is replaced only when the list is non-empty; the search screen opens
        // whether or not anything was written.
        if (searchHistoryBean.search.size() > 0) {
            mCache.remove("SEARCH_HISTORY");
            String history = new Gson().toJson(searchHistoryBean);
            mCache.put("SEARCH_HISTORY", history);
        }
        startActivity(intent);
    }
}

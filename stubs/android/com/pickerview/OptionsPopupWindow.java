// Stand-in for the pickerview library's OptionsPopupWindow: a popup list of strings; tapping row i
// calls the listener with (i, 0, 0) and closes the popup.
package com.pickerview;

import java.util.ArrayList;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

public class OptionsPopupWindow extends PopupWindow {

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int option2, int options3);
    }

    private final Activity activity;
    private final ListView listView;
    private OnOptionsSelectListener listener;

    public OptionsPopupWindow(Activity activity) {
        super(activity);
        this.activity = activity;
        listView = new ListView(activity);
        listView.setBackgroundColor(Color.WHITE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // Reports on the tap itself, unlike the pickerview class, which shows
                    // scrolling wheels and reports the current options only when its confirm
                    // button is pressed.
                    listener.onOptionsSelect(position, 0, 0);
                }
                dismiss();
            }
        });
        setContentView(listView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public void setPicker(ArrayList<String> options) {
        listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, options));
    }

    public void setSelectOptions(int option1) {
        listView.setSelection(option1);
    }

    public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
        this.listener = listener;
    }
}

// Stand-in for FlycoTabLayout's CommonTabLayout (com.flyco.tablayout:FlycoTabLayout_Lib), which no
// registry here serves: a row of tabs, each an icon over a title; the selected tab shows its
// selected icon and a blue title.
package com.flyco.tablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;

import java.util.ArrayList;

public class CommonTabLayout extends LinearLayout {
    private static final int SELECTED_COLOR = 0xff007aff;
    private static final int UNSELECTED_COLOR = 0xff8e8e93;

    private ArrayList<CustomTabEntity> tabEntities = new ArrayList<CustomTabEntity>();
    private int currentTab = 0;
    private OnTabSelectListener listener;

    /**
     * attrs reach only LinearLayout: the library's own tab attributes, such as text colors and
     * size, are not read here, so the fixed colors and sizes below apply to every layout.
     */
    public CommonTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * An empty list gives an empty row here, whereas the library throws IllegalStateException for
     * a null or empty list.
     */
    public void setTabData(ArrayList<CustomTabEntity> tabEntities) {
        this.tabEntities = tabEntities;
        removeAllViews();
        for (int i = 0; i < tabEntities.size(); i++) {
            LinearLayout tab = new LinearLayout(getContext());
            tab.setOrientation(VERTICAL);
            tab.setGravity(Gravity.CENTER);
            int iconSize = (int) (26 * getResources().getDisplayMetrics().density);
            tab.addView(new ImageView(getContext()), new LayoutParams(iconSize, iconSize));
            TextView title = new TextView(getContext());
            title.setText(tabEntities.get(i).getTabTitle());
            title.setGravity(Gravity.CENTER);
            title.setTextSize(11);
            tab.addView(title);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position == currentTab) {
                        if (listener != null) {
                            listener.onTabReselect(position);
                        }
                    } else {
                        currentTab = position;
                        updateTabs();
                        if (listener != null) {
                            listener.onTabSelect(position);
                        }
                    }
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        currentTab = 0;
        updateTabs();
    }

    private void updateTabs() {
        for (int i = 0; i < tabEntities.size(); i++) {
            boolean selected = i == currentTab;
            getIconView(i).setImageResource(selected ? tabEntities.get(i).getTabSelectedIcon()
                    : tabEntities.get(i).getTabUnselectedIcon());
            getTitleView(i).setTextColor(selected ? SELECTED_COLOR : UNSELECTED_COLOR);
        }
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
    }

    public TextView getTitleView(int tab) {
        return (TextView) ((LinearLayout) getChildAt(tab)).getChildAt(1);
    }

    public ImageView getIconView(int tab) {
        return (ImageView) ((LinearLayout) getChildAt(tab)).getChildAt(0);
    }
}

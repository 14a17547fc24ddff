// Stand-in for it.neokree:MaterialTabs' MaterialTabHost (not served): a plain horizontal strip of
// clickable text tabs with the same calls.
package it.neokree.materialtabs;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tabs.TabItem;
import tabs.TabListener;

/**
 * A scrollable row of tabs. Tapping the selected tab reselects it; tapping another unselects the
 * old one, selects the new one and tells the new one's listener.
 */
public class MaterialTabHost extends HorizontalScrollView {

    private static final float UNSELECTED_ALPHA = 0.6f;

    private final LinearLayout strip;
    private final List<TabItem> tabs = new ArrayList<>();
    private final List<TextView> tabViews = new ArrayList<>();
    private int selected = -1;

    public MaterialTabHost(Context context) {
        this(context, null);
    }

    public MaterialTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        addView(strip, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public TabItem newTab() {
        return new TabItem();
    }

    /** Adds the tab at the end; the first tab added is shown selected. */
    public void addTab(final TabItem tab) {
        final int position = tabs.size();
        tab.setPosition(position);
        TextView view = new TextView(getContext());
        view.setText(tab.getText());
        view.setGravity(Gravity.CENTER);
        int hPad = dp(16);
        int vPad = dp(12);
        view.setPadding(hPad, vPad, hPad, vPad);
        view.setClickable(true);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabClicked(position);
            }
        });
        tabs.add(tab);
        tabViews.add(view);
        strip.addView(view, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        if (selected < 0) {
            selected = position;
        }
        markSelection();
    }

    /** Shows that tab as selected (e.g. when the pager moved); listeners are not called. */
    public void setSelectedNavigationItem(int position) {
        if (position < 0 || position >= tabs.size()) {
            return;
        }
        selected = position;
        markSelection();
        final View view = tabViews.get(position);
        post(new Runnable() {
            @Override
            public void run() {
                smoothScrollTo(Math.max(0, view.getLeft() - (getWidth() - view.getWidth()) / 2), 0);
            }
        });
    }

    private void onTabClicked(int position) {
        TabItem tab = tabs.get(position);
        if (position == selected) {
            TabListener listener = tab.getTabListener();
            if (listener != null) {
                listener.onTabReselected(tab);
            }
            return;
        }
        if (selected >= 0) {
            TabItem previous = tabs.get(selected);
            if (previous.getTabListener() != null) {
                previous.getTabListener().onTabUnselected(previous);
            }
        }
        selected = position;
        markSelection();
        if (tab.getTabListener() != null) {
            tab.getTabListener().onTabSelected(tab);
        }
    }

    private void markSelection() {
        for (int i = 0; i < tabViews.size(); i++) {
            TextView view = tabViews.get(i);
            view.setSelected(i == selected);
            view.setAlpha(i == selected ? 1f : UNSELECTED_ALPHA);
        }
    }

    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }
}

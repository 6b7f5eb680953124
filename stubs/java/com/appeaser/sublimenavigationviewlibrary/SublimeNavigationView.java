// Stand-in for SublimeNavigationView: wraps a design NavigationView built from the same XML attributes (app:menu, app:headerLayout).
package com.appeaser.sublimenavigationviewlibrary;

import android.content.Context;
import android.support.design.widget.NavigationView;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.View;
import android.widget.FrameLayout;

public class SublimeNavigationView extends FrameLayout {

    private final NavigationView navigation;
    private final SublimeMenu menu;
    private OnNavigationMenuEventListener listener;

    public SublimeNavigationView(Context context) {
        this(context, null);
    }

    public SublimeNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        navigation = new NavigationView(context, attrs);
        navigation.setId(View.NO_ID);
        addView(navigation, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        menu = new SublimeMenu(navigation.getMenu(), context);
        navigation.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                SublimeBaseMenuItem selected = menu.getMenuItem(item.getItemId());
                return listener != null && selected != null
                        && listener.onNavigationMenuEvent(OnNavigationMenuEventListener.Event.CLICKED, selected);
            }
        });
    }

    public SublimeMenu getMenu() {
        return menu;
    }

    public View getHeaderView() {
        return navigation.getHeaderCount() > 0 ? navigation.getHeaderView(0) : null;
    }

    public void setNavigationMenuEventListener(OnNavigationMenuEventListener listener) {
        this.listener = listener;
    }
}

// Stand-in for com.google.android.material.navigation.NavigationView (Material): lists a platform Menu, sub-menus included, in a ListView under its header.
package com.google.android.material.navigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class NavigationView extends LinearLayout {

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }

    private final Menu menu;
    private OnNavigationItemSelectedListener listener;

    // Rows read from the menu as it is now: its visible items, each sub-menu as a title row and its items
    private final BaseAdapter adapter = new BaseAdapter() {
        private List<MenuItem> rows() {
            List<MenuItem> rows = new ArrayList<>();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible()) {
                    rows.add(item);
                    for (int j = 0; item.hasSubMenu() && j < item.getSubMenu().size(); j++) {
                        if (item.getSubMenu().getItem(j).isVisible()) {
                            rows.add(item.getSubMenu().getItem(j));
                        }
                    }
                }
            }
            return rows;
        }

        public int getCount() {
            return rows().size();
        }

        public MenuItem getItem(int position) {
            return rows().get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public boolean isEnabled(int position) {
            return !getItem(position).hasSubMenu();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            MenuItem item = getItem(position);
            float dp = getResources().getDisplayMetrics().density;
            TextView row = new TextView(parent.getContext());
            row.setText(item.getTitle());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding((int) (16 * dp), (int) (12 * dp), (int) (16 * dp), (int) (12 * dp));
            row.setTextColor(item.hasSubMenu() ? Color.GRAY : Color.BLACK);
            row.setTextSize(item.hasSubMenu() ? 14 : 16);
            Drawable icon = item.getIcon();
            if (icon != null) {
                icon.setBounds(0, 0, (int) (24 * dp), (int) (24 * dp));
                row.setCompoundDrawablesRelative(icon, null, null, null);
                row.setCompoundDrawablePadding((int) (32 * dp));
            }
            if (item.isChecked()) {
                row.setBackgroundColor(0x1F000000);
            }
            return row;
        }
    };

    // Attributes app:headerLayout (a view above the items) and app:menu (the menu resource)
    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        menu = new PopupMenu(context, this).getMenu();
        ListView list = new ListView(context) {
            @Override
            protected void layoutChildren() {
                // Rows are read again from the menu only at each layout and when the view is
                // shown; the Material view updates as soon as its menu changes.
                adapter.notifyDataSetChanged();
                super.layoutChildren();
            }
        };
        setOrientation(VERTICAL);
        int header = resource(context, attrs, "headerLayout");
        if (header != 0) {
            // The header stays fixed above the list; in Material it is the first row of the list
            // and scrolls with the items.
            LayoutInflater.from(context).inflate(header, this);
        }
        int menuRes = resource(context, attrs, "menu");
        if (menuRes != 0) {
            new MenuInflater(context).inflate(menuRes, menu);
        }
        list.setAdapter(adapter);
        list.setBackgroundColor(Color.WHITE);
        list.setOnItemClickListener((parent, view, position, id) -> {
            MenuItem item = (MenuItem) parent.getItemAtPosition(position);
            if (listener != null && listener.onNavigationItemSelected(item) && item.isCheckable()) {
                item.setChecked(true);
            }
        });
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    private static int resource(Context context, AttributeSet attrs, String attr) {
        int id = context.getResources().getIdentifier(attr, "attr", context.getPackageName());
        TypedArray values = context.obtainStyledAttributes(attrs, new int[]{id});
        int resource = values.getResourceId(0, 0);
        values.recycle();
        return resource;
    }

    public Menu getMenu() {
        return menu;
    }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }

    // Shown again (the drawer opens): rows from the menu as it is now
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (menu != null && visibility == VISIBLE) {
            adapter.notifyDataSetChanged();
        }
    }
}

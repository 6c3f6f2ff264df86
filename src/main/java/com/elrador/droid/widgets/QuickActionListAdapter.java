package com.elrador.droid.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrador.api.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a quick action list: an icon and a label each. The id given with a row is its item id,
 * so a click listener receives the action id directly.
 */
public class QuickActionListAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final List<QuickActionItem> mItems = new ArrayList<QuickActionItem>();

    public QuickActionListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void addItem(Drawable icon, String label, long id) {
        mItems.add(new QuickActionItem(icon, label, id));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    /**
     * The row's label.
     */
    @Override
    public String getItem(int position) {
        return mItems.get(position).label;
    }

    @Override
    public long getItemId(int position) {
        return mItems.get(position).id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * The row layout quickaction_item must hold the TextView quickaction_text; the icon is drawn
     * at its left.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.quickaction_item, parent, false);
        }

        QuickActionItem item = mItems.get(position);
        TextView text = (TextView) view.findViewById(R.id.quickaction_text);
        text.setText(item.label);
        text.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
        return view;
    }

    private static class QuickActionItem {
        final Drawable icon;
        final String label;
        final long id;

        QuickActionItem(Drawable icon, String label, long id) {
            this.icon = icon;
            this.label = label;
            this.id = id;
        }
    }
}

package com.elrador.droid.views.holders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Inflates a layout and keeps it. The holder is set as the view's tag, so a recycled view leads
 * back to its holder.
 */
public class ViewHolder {

    private final View view;

    /**
     * The layout is inflated without a parent, so its root carries no layout params.
     */
    protected ViewHolder(Context context, int layoutResource) {
        view = LayoutInflater.from(context).inflate(layoutResource, null);
        view.setTag(this);
    }

    public View getView() {
        return view;
    }
}

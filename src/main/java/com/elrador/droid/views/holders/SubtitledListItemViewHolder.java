/*
 * Extends the list row with a subtitle and a right-hand subtitle, and moves the downloaded icon
 * depending on whether the right subtitle shows. Both toggles rewrite the icon's RelativeLayout
 * rules in place, so whichever ran last decides where the icon sits.
 */
package com.elrador.droid.views.holders;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrador.api.R;
import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.droid.utils.TypefaceUtil;

public class SubtitledListItemViewHolder<T extends ZumoIdentifiable> extends ListItemViewHolder<T> {
    
    private TextView subtitleText;
    private TextView subtitleRightText;
    
    public SubtitledListItemViewHolder(Context context) {
        this(context, R.layout.list_item_subtitle);
    }
    
    protected SubtitledListItemViewHolder(Context context, int resourceID) {
        super(context, resourceID);
            
        subtitleText = (TextView)getView().findViewById(R.id.list_item_subtitle_text);
        subtitleRightText = (TextView)getView().findViewById(R.id.list_item_subtitle_right_text);
        // Only the right subtitle gets the regular typeface here; the other texts keep the styling
        // from the layout.
        subtitleRightText.setTypeface(TypefaceUtil.getRegularTypeface(context));
    }
    
    public TextView getSubtitleText() {
        return subtitleText;
    }
    
    public TextView getSubtitleRightText() {
        return subtitleRightText;
    }
    
    public void hideSubtitleRightText() {
        subtitleRightText.setVisibility(View.GONE);
        // The cast requires the icon's parent to be a RelativeLayout, or a ClassCastException is
        // thrown. A rule value of 0 removes that rule. The icon therefore drops its bottom
        // alignment to the main text, is centered vertically in the row, and loses its padding.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getDownloadedIcon().getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        getDownloadedIcon().setPadding(0,0,0,0);
    }
    
    public void showSubtitleRightText() {
        subtitleRightText.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getDownloadedIcon().getLayoutParams();
        // The icon's bottom edge lines up with the main text, and its vertical centering is
        // removed. The bottom padding of 5 is in pixels, because setPadding takes pixel values.
        params.addRule(RelativeLayout.ALIGN_BOTTOM, getMainText().getId());
        params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
        getDownloadedIcon().setPadding(0,0,0,5);
    }
    
}

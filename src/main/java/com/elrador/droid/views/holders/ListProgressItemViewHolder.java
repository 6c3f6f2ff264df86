/*
 * Holds a row layout with a text label and a progress bar, both found once by id in the view that
 * ViewHolder built. The protected constructor lets subclasses supply another layout, which must
 * still have both ids.
 */
package com.elrador.droid.views.holders;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrador.api.R;

public class ListProgressItemViewHolder extends ViewHolder {
    
    TextView text;
    ProgressBar progress;

    public ListProgressItemViewHolder(Context context) {
        this(context, R.layout.list_progress_item);
    }

    protected ListProgressItemViewHolder(Context context, int referenceID) {
        super(context, referenceID);
        text = (TextView)getView().findViewById(R.id.list_item_text);
        progress = (ProgressBar)getView().findViewById(R.id.list_progress);
    }
    
    public TextView getText() {
        return text;
    }
    
    public ProgressBar getProgress() {
        return progress;
    }
}

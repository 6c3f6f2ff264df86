/*
 * Wraps one list-row layout and looks up its header, checkmark, thumbnail, frame, text, right
 * frame, arrow, checkbox and downloaded icon once, so adapters can fill and toggle them without
 * repeated lookups. The constructor leaves a bare row with its optional parts collapsed. Callers
 * then call the show methods for the parts a given row uses. Subclasses pass their own layout,
 * which must still contain every id looked up here.
 */
package com.elrador.droid.views.holders;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrador.api.R;
import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.droid.views.thumbnails.FlexImageView;

public class ListItemViewHolder<T extends ZumoIdentifiable> extends ViewHolder {
    
    private static final String ARROW_TEXT = "\u00bb";
    
    private TextView header;
    private ImageView checkmark;
    private FlexImageView<T> image;
    private ImageView imageFrame;
    private TextView mainText;
    private FrameLayout rightFrame;
    private TextView arrowText;
    private CheckBox checkBox;
    private ImageView downloadedIcon;
    
    public ListItemViewHolder(Context context) {
        this(context, R.layout.list_item_default);
    }
    
    /**
     * The lookups and hide calls run on the view that ViewHolder built from resourceID. An id
     * absent from that layout gives null, and the hide calls below would then throw a
     * NullPointerException.
     */
    protected ListItemViewHolder(Context context, int resourceID) {
        super(context, resourceID);
        
        header = (TextView)getView().findViewById(R.id.list_item_header);
        checkmark = (ImageView)getView().findViewById(R.id.list_item_checkmark);
        // The cast is unchecked: generics are erased, so T is only whatever the caller declares,
        // and nothing checks it at runtime.
        image = (FlexImageView<T>)getView().findViewById(R.id.list_item_image);
        imageFrame = (ImageView)getView().findViewById(R.id.list_item_frame);
        mainText = (TextView)getView().findViewById(R.id.list_item_text);
        rightFrame = (FrameLayout)getView().findViewById(R.id.list_item_right_frame);
        arrowText = (TextView)getView().findViewById(R.id.list_item_arrow);
        checkBox = (CheckBox)getView().findViewById(R.id.list_item_checkbox);
        downloadedIcon = (ImageView)getView().findViewById(R.id.list_item_right_image);
        
        // The arrow, checkmark, downloaded icon, header, image frame and checkbox start out GONE.
        // The image and the right frame keep whatever visibility the layout gives them.
        hideArrow();
        hideCheckmark();
        hideDownloadedIcon();
        hideHeader();
        hideImageFrame();
        hideCheckBox();
    }
    
    public TextView getHeaderText() {
        return header;
    }
    
    public FlexImageView<T> getImage() {
        return image;
    }
    
    public ImageView getImageFrame() {
        return imageFrame;
    }
    
    public FrameLayout getRightFrame() {
        return rightFrame;
    }
    
    public TextView getMainText() {
        return mainText;
    }
    
    public CheckBox getCheckBox() {
        return checkBox;
    }
    
    public ImageView getDownloadedIcon() {
        return downloadedIcon;
    }
    
    public void hideArrow() {
        arrowText.setVisibility(View.GONE);
    }

    public void showArrow() {
        arrowText.setVisibility(View.VISIBLE);
    }

    public void showHeader() {
        header.setVisibility(View.VISIBLE);
    }

    public void hideHeader() {
        header.setVisibility(View.GONE);
    }

    public void showImageFrame() {
        imageFrame.setVisibility(View.VISIBLE);
    }

    public void hideImageFrame() {
        imageFrame.setVisibility(View.GONE);
    }

    public void showImage() {
        image.setVisibility(View.VISIBLE);
    }
    
    /**
     * INVISIBLE, unlike the other hide methods here, keeps the thumbnail's space in the layout, so
     * its slot still takes room while the image is hidden.
     */
    public void hideImage() {
        image.setVisibility(View.INVISIBLE);
    }

    public void showCheckmark() {
        checkmark.setVisibility(View.VISIBLE);
    }

    public void hideCheckmark() {
        checkmark.setVisibility(View.GONE);
    }

    public void showCheckBox() {
        checkBox.setVisibility(View.VISIBLE);
    }

    public void hideCheckBox() {
        checkBox.setVisibility(View.GONE);
    }

    public void showRightFrame() {
        rightFrame.setVisibility(View.VISIBLE);
    }

    public void hideRightFrame() {
        rightFrame.setVisibility(View.GONE);
    }
    
    public void showDownloadedIcon() {
        downloadedIcon.setVisibility(View.VISIBLE);
    }
    
    public void hideDownloadedIcon() {
        downloadedIcon.setVisibility(View.GONE);
    }

}

/*
 * Wraps one Gallery cell that holds a thumbnail view and a progress bar, and sizes both to fill
 * their parents. Callers toggle the bar and the image while a picture loads.
 */
package com.elrador.droid.views.holders;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Gallery;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.elrador.api.R;
import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.droid.views.thumbnails.FlexImageView;

public class PhotoGalleryViewHolder<T extends ZumoIdentifiable> extends ViewHolder {

    private FlexImageView<T> image;
    private ProgressBar progressBar;

    public PhotoGalleryViewHolder(Context context) {
        this(context, R.layout.photo_gallery_item);
    }

    protected PhotoGalleryViewHolder(Context context, int referenceID) {
        super(context, referenceID);
        
        // A Gallery needs its own LayoutParams type on its child views. Filling the parent in both
        // directions makes each cell take the whole gallery area.
        getView().setLayoutParams(new Gallery.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        image = (FlexImageView<T>)getView().findViewById(R.id.photo_gallery_image);
        // These params replace whatever the layout file gave the image, so any rules set in the
        // XML are dropped.
        image.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        progressBar = (ProgressBar)getView().findViewById(R.id.photo_gallery_progress);
    }

    public FlexImageView<T> getImage() {
        return image;
    }
    
    public ProgressBar getProgressBar() {
        return progressBar;
    }
    
    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike ListItemViewHolder.hideImage, this collapses the image with GONE, so it no longer
     * takes space.
     */
    public void hideImage() {
        image.setVisibility(View.GONE);
    }

    public void showImage() {
        image.setVisibility(View.VISIBLE);
    }

}

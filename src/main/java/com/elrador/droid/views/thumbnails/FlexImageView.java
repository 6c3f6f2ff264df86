/*
 * An ImageView that remembers which identifiable item it currently stands for, and shows a default
 * resource whenever that item changes or is cleared. ThumbnailManager binds the item through the
 * package-private setFile. It later reads the item back to tell whether a loaded thumbnail still
 * belongs to this view.
 */
package com.elrador.droid.views.thumbnails;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elrador.api.interfaces.ZumoIdentifiable;

public class FlexImageView<T extends ZumoIdentifiable> extends ImageView {
    
    private int defaultImageId;
    private T file;

    public FlexImageView(Context context) {
        super(context);
    }
    
    public FlexImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlexImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setDefaultImageId(int resourceID) {
        
        defaultImageId = resourceID;
        // Only an unbound view shows the default at once; a view already bound to an item keeps
        // its current picture.
        if (file == null) {
            displayDefaultImage();
        }
    }
    
    public void clearThumbnail() {
        setFile(null);
    }
    
    void setFile(T file) {
        // Items are compared by reference. Rebinding the same object keeps the picture on screen,
        // while a different object, even an equal one, or null resets the view to the default.
        if (file == null || this.file != file) {
            this.file = file;
            displayDefaultImage();
        }
    }
    
    public T getFile() {
        return file;
    }

    private void displayDefaultImage() {
        
        // An id of 0, the unset value, leaves whatever drawable was already shown.
        if (defaultImageId > 0) {
            setImageResource(defaultImageId);
        }
    }
    

    @Override
    public String toString() {
        return super.toString() + " DefaultImage=" + defaultImageId + ", " + "File=" + getFile();
    }
}

package com.elrador.droid.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;

import com.elrador.api.R;

/**
 * Popup pointing at an anchor view (usually a list row's image) that holds the views added to
 * it, typically a list of actions. It opens below the anchor, or above it when there is more room
 * there, with the matching arrow under the anchor's centre. Touching outside or Back dismisses it.
 */
public class QuickActionWindow extends PopupWindow {

    private final View mAnchor;
    private final ViewGroup mTrack;
    private final View mArrowUp;
    private final View mArrowDown;
    private final Animation mTrackAnimation;

    private final int mShadowHoriz;
    private final int mShadowVert;
    private final int mShadowTouch;

    /**
     * The layout quickaction must hold a LinearLayout quickaction for the items and the arrows
     * arrow_up and arrow_down.
     */
    public QuickActionWindow(Context context, View anchor) {
        super(context);
        mAnchor = anchor;

        View root = LayoutInflater.from(context).inflate(R.layout.quickaction, null);
        setContentView(root);
        mTrack = (ViewGroup) root.findViewById(R.id.quickaction);
        mArrowUp = root.findViewById(R.id.arrow_up);
        mArrowDown = root.findViewById(R.id.arrow_down);
        mTrackAnimation = AnimationUtils.loadAnimation(context, R.anim.quickaction);

        Resources res = context.getResources();
        mShadowHoriz = res.getDimensionPixelSize(R.dimen.quickaction_shadow_horiz);
        mShadowVert = res.getDimensionPixelSize(R.dimen.quickaction_shadow_vert);
        mShadowTouch = res.getDimensionPixelSize(R.dimen.quickaction_shadow_touch);

        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // A background is needed for touches outside and the Back key to dismiss the popup.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
    }

    /**
     * Appends a view to the popup. Its layout params, if any, must be LinearLayout params.
     */
    public void addItem(View item) {
        mTrack.addView(item);
    }

    public void show() {
        int[] location = new int[2];
        mAnchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1],
                location[0] + mAnchor.getWidth(), location[1] + mAnchor.getHeight());

        DisplayMetrics metrics = mAnchor.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        // Measured with one arrow shown; the two arrows are the same height.
        mArrowUp.setVisibility(View.VISIBLE);
        mArrowDown.setVisibility(View.GONE);
        View root = getContentView();
        root.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST));
        int height = root.getMeasuredHeight();

        int spaceAbove = anchorRect.top + mShadowVert;
        int spaceBelow = screenHeight - anchorRect.bottom + mShadowTouch;
        boolean onTop = height > spaceBelow && spaceAbove > spaceBelow;

        int y;
        if (onTop) {
            // The popup's bottom shadow may overlap the anchor.
            height = Math.min(height, spaceAbove);
            y = anchorRect.top + mShadowVert - height;
            setAnimationStyle(R.style.QuickActionAboveAnimation);
        } else {
            height = Math.min(height, spaceBelow);
            y = anchorRect.bottom - mShadowTouch;
            setAnimationStyle(R.style.QuickActionBelowAnimation);
        }
        setHeight(height);

        showArrow(onTop ? mArrowDown : mArrowUp, onTop ? mArrowUp : mArrowDown, anchorRect.centerX());

        showAtLocation(mAnchor, Gravity.TOP | Gravity.LEFT, 0, y);
        mTrack.startAnimation(mTrackAnimation);
    }

    /**
     * Shows one arrow with its centre at x (less the frame's horizontal shadow) and hides the
     * other.
     */
    private void showArrow(View arrow, View hidden, int x) {
        hidden.setVisibility(View.GONE);
        arrow.setVisibility(View.VISIBLE);

        arrow.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        ViewGroup.LayoutParams params = arrow.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).leftMargin =
                    Math.max(0, x - mShadowHoriz - arrow.getMeasuredWidth() / 2);
            arrow.setLayoutParams(params);
        }
    }
}

package com.elrador.droid.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.elrador.api.R;
import com.elrador.constants.FileCategory;
import com.elrador.constants.ZDConstants;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.activities.combinedaggr.CombinedAggrListActivity;
import com.elrador.droid.activities.music.MusicListActivity;
import com.elrador.droid.activities.photos.PhotoGridActivity;
import com.elrador.droid.activities.videos.VideoListActivity;

/**
 * Home screen once signed in: one tab each for files, music, photos (only when the application
 * syncs photo metadata) and videos. Each tab runs its list activity. The int extra
 * ZumoTabActivity.GoHome selects the tab to show; Home from the menu restarts this activity with
 * it, so the chosen tab starts again at its root.
 */
@SuppressWarnings("deprecation")
public class ZumoTabActivity extends TabActivity {

    private static final String TAG = ZumoTabActivity.class.getSimpleName();

    /**
     * The tabs, in the order they are shown. The tab id, the GoHome extra, is the tab's index
     * when all of them are shown.
     */
    public enum ActivityType {
        FILE_ACTIVITY(0, R.string.tab_files_label, R.drawable.tab_files_icon),
        MUSIC_ACTIVITY(1, R.string.tab_music_label, R.drawable.tab_music_icon),
        PHOTO_ACTIVITY(2, R.string.tab_photos_label, R.drawable.tab_photos_icon),
        VIDEO_ACTIVITY(3, R.string.tab_videos_label, R.drawable.tab_videos_icon);

        private final int tabId;
        private final int labelId;
        private final int iconId;

        private ActivityType(int tabId, int labelId, int iconId) {
            this.tabId = tabId;
            this.labelId = labelId;
            this.iconId = iconId;
        }

        public int getTabId() {
            return tabId;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zumo_tabs);

        TabHost tabHost = getTabHost();
        for (ActivityType type : ActivityType.values()) {
            if (!isTabShown(type)) {
                continue;
            }
            Intent content = new Intent(this, getTabActivityClass(type));
            tabHost.addTab(tabHost.newTabSpec(type.name())
                    .setIndicator(createIndicator(type))
                    .setContent(content));
        }

        // A saved state restores the last tab after this (TabActivity.onRestoreInstanceState).
        showTab(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showTab(intent);
    }

    /**
     * Shows the tab named by the GoHome extra, the files tab without one or when that tab is not
     * shown.
     */
    private void showTab(Intent intent) {
        int tabId = intent.getIntExtra(ZDConstants.ZUMO_TAB_HOME_CALLING_ACTIVITY_KEY,
                ActivityType.FILE_ACTIVITY.getTabId());
        if (tabId < 0 || tabId >= ActivityType.values().length) {
            Log.w(TAG, "Unknown tab id " + tabId + ", showing files");
            tabId = ActivityType.FILE_ACTIVITY.getTabId();
        }
        ActivityType type = ActivityType.values()[tabId];
        getTabHost().setCurrentTabByTag((isTabShown(type) ? type : ActivityType.FILE_ACTIVITY).name());
    }

    private static boolean isTabShown(ActivityType type) {
        return type != ActivityType.PHOTO_ACTIVITY || ZumoDroid.getInstance().syncMetadata(FileCategory.Photo);
    }

    /**
     * Videos are listed by combined aggregate nodes when the application syncs them, by video
     * nodes otherwise.
     */
    private static Class<?> getTabActivityClass(ActivityType type) {
        switch (type) {
            case MUSIC_ACTIVITY:
                return MusicListActivity.class;
            case PHOTO_ACTIVITY:
                return PhotoGridActivity.class;
            case VIDEO_ACTIVITY:
                return ZumoDroid.getInstance().syncCombinedAggregateNodes() ?
                        CombinedAggrListActivity.class : VideoListActivity.class;
            case FILE_ACTIVITY:
            default:
                return FileListActivity.class;
        }
    }

    /**
     * Label with its icon above, tab_height high, on the tab background.
     */
    private View createIndicator(ActivityType type) {
        TextView indicator = new TextView(this);
        indicator.setText(type.labelId);
        indicator.setGravity(Gravity.CENTER);
        indicator.setTextColor(getResources().getColorStateList(R.color.tab_label_text_color));
        indicator.setCompoundDrawablesWithIntrinsicBounds(0, type.iconId, 0, 0);
        indicator.setBackgroundResource(R.drawable.tab_background);
        indicator.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.tab_height));
        return indicator;
    }
}

package com.elrador.droid.activities.photos;

import static org.junit.Assert.assertEquals;

import android.app.TabActivity;
import android.widget.GridView;

import com.elrador.droid.activities.ZumoTabActivity;
import com.elrador.stubs.AndroidHost;
import com.elrador.stubs.StandIns;
import com.elrador.stubs.StartApp;
import com.motorola.motocast.standalone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Photos tab. This program syncs no photo metadata (ZumoDroidStandalone.syncMetadata(Photo)
 * is false), so the library it shows has no albums and no photos.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoGridActivityTest {

    @Test
    public void photosTabShowsThePhotoLibrary() throws Exception {
        StandIns standIns = StartApp.startStandIns();
        try {
            TabActivity tabs = StartApp.signIn();
            tabs.getTabHost().setCurrentTab(ZumoTabActivity.ActivityType.PHOTO_ACTIVITY.getTabId());
            PhotoGridActivity grid = (PhotoGridActivity) AndroidHost.startCurrentTab(tabs);
            assertEquals(grid.getString(R.string.photo_library), grid.getTitle().toString());
            assertEquals(0, ((GridView) grid.findViewById(R.id.photo_grid_view)).getAdapter().getCount());
        } finally {
            standIns.stop();
        }
    }
}

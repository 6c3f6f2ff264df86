package com.elrador.sync.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.elrador.configuration.Settings;
import com.elrador.constants.FileCategory;
import com.elrador.constants.internal.ResourceType;
import com.elrador.db.Database;
import com.elrador.exceptions.RequestCancelled;
import com.elrador.file.RemoteFile;
import com.elrador.file.cache.CachedFile;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The download rules that need no server: no fetch for a complete copy, cancellation through the
 * task running a download inline, and how a later task finds a queued download to cancel. The
 * server of the remote file is unknown here, so any attempt to fetch would fail.
 * (Progress and cancellation during a transfer need a home server: left to the stand-in tests.)
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadSyncTaskTest {

    private RemoteFile file;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        Settings.init(app);
        Database.setupDatabase(app);

        file = new RemoteFile();
        file.setFileId(7);
        file.setServerId("unknown-server");
        file.setFileName("report.txt");
        file.setType("file");
        file.setFileSize(5);
        file.setCategory(FileCategory.Document);
        file.save();
    }

    @After
    public void tearDown() {
        Database.closedownDatabase();
    }

    @Test
    public void completeCopyIsOnlyTouched() throws Exception {
        CachedFile cache = CachedFile.getForFileAndType(file, ResourceType.DOWNLOAD);
        write(cache.getCachePath(), "hello");
        cache.setComplete(true);
        cache.setSize(5);
        cache.save();

        DownloadSyncTask task = new DownloadSyncTask(cache);

        assertTrue(task.execute());
        assertEquals(5, task.getCompleted());
        assertTrue(cache.getLastAccessed() > 0);
    }

    @Test
    public void cancellingTheTaskThatRunsItStopsAnInlineDownload() throws Exception {
        SyncTask group = new SyncTask() {
            public SyncManager.Priority getPriority() {
                return SyncManager.Priority.LOW;
            }

            public boolean execute() {
                return true;
            }
        };
        group.cancel(true);
        CachedFile cache = CachedFile.getForFileAndType(file, ResourceType.STREAM);

        try {
            new DownloadSyncTask(cache, group).execute();
            fail("download ran although its group was cancelled");
        } catch (RequestCancelled expected) {
        }
        assertFalse(cache.getCachePath().exists());
    }

    @Test
    public void laterTaskForTheSameResourceFindsTheQueuedOne() {
        // Queued while its cache entry was not saved yet; the entry gets a row id afterwards
        DownloadSyncTask queued = new DownloadSyncTask(CachedFile.getForFileAndType(file, ResourceType.DOWNLOAD));
        CachedFile.getForFileAndType(file, ResourceType.DOWNLOAD).save();
        Map<SyncTask, String> taskList = new HashMap<SyncTask, String>();
        taskList.put(queued, "future");

        DownloadSyncTask canceller = new DownloadSyncTask(CachedFile.getForFileAndType(file, ResourceType.DOWNLOAD));
        DownloadSyncTask thumbnail = new DownloadSyncTask(CachedFile.getForFileAndType(file, ResourceType.THUMBNAIL));

        assertTrue(taskList.containsKey(canceller));
        assertNotEquals(queued, thumbnail);
    }

    private static void write(File path, String text) throws Exception {
        path.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(path);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}

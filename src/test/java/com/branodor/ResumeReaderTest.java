/*
 * Tests ResumeReader, which receives a file from another app. It copies the file into the app's
 * files folder, records the copy in GlobalData, finishes, and starts the next screen, chosen from
 * the running tasks. receive sets the task list through ActivityManager's shadow before building
 * the activity, and share serves test files through the app's FileProvider.
 */
package com.branodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import com.branodor.GlobalData.GlobalData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResumeReaderTest {
    /**
     * The copy is expected in this context's files folder.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void copiesSharedFileRecordsItAndRoutesOn() throws Exception {
        // ACTION_SEND carries the file's URI in EXTRA_STREAM.
        ResumeReader reader = receive(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, share("cv.pdf")));

        assertEquals("bytes of cv.pdf", Files.readString(new File(app.getFilesDir(), "cv.pdf").toPath()));
        // GlobalData opens the copy, not the shared original.
        assertEquals("bytes of cv.pdf", new String(GlobalData.getInstance().getInputStream().readAllBytes()));
        // With no task after the reader's own, it is expected to start MainActivity and finish.
        assertEquals(true, reader.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void opensViewedFileAndRefusesNamesOutsideFilesFolder() throws Exception {
        // ACTION_VIEW carries the URI as the intent's data instead.
        receive(new Intent(Intent.ACTION_VIEW).setData(share("card.png")));
        assertEquals("bytes of card.png", new String(GlobalData.getInstance().getInputStream().readAllBytes()));

        // GlobalData is cleared so a later read shows whether anything was recorded.
        GlobalData.getInstance().setResumeFile(null);
        // NamedProvider answers for the "names" authority. getLastPathSegment decodes %2F, so the
        // display name it gives is "../x".
        Robolectric.setupContentProvider(NamedProvider.class, "names");
        ResumeReader reader = receive(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("content://names/..%2Fx")));

        // Resolving "../x" against the files folder would land beside that folder, and no such
        // file may appear there.
        assertFalse(new File(app.getFilesDir().getParentFile(), "x").exists());
        // Nothing was recorded, so opening a null file throws NullPointerException.
        assertThrows(NullPointerException.class, () -> GlobalData.getInstance().getInputStream());
        // Even after refusing the file, the reader still moves on to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void routesBackToApplyJobByEmailOnlyWhenItTopsTheNextTask() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, share("cv.pdf"));
        // When ApplyJobByEmail tops the next task, the reader returns to it for a result with
        // request code 1110.
        IntentForResult back = shadowOf(receive(send, ApplyJobByEmail.class)).getNextStartedActivityForResult();
        assertEquals(ApplyJobByEmail.class.getName(), back.intent.getComponent().getClassName());
        // The flags must be exactly REORDER_TO_FRONT, so the existing screen is brought forward
        // rather than a new one stacked.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, back.intent.getFlags());
        assertEquals(1110, back.requestCode);

        // Any other top activity leads to a plain start of MainActivity with the same flag.
        Intent main = shadowOf(receive(send, MainActivity.class)).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, main.getFlags());
    }

    /** Starts ResumeReader with its task holding it alone, then one task for each next top activity. */
    private ResumeReader receive(Intent intent, Class<?>... nextTops) {
        List<RunningTaskInfo> tasks = new ArrayList<>();
        tasks.add(new RunningTaskInfo());
        // The first task is the reader's own, holding only itself. Each class in nextTops becomes
        // the top of one further task.
        tasks.get(0).numActivities = 1;
        for (Class<?> top : nextTops) {
            RunningTaskInfo task = new RunningTaskInfo();
            task.topActivity = new ComponentName(app, top);
            tasks.add(task);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(tasks);
        // setup runs create, start and resume, so the intent is handled before the activity is
        // returned.
        return Robolectric.buildActivity(ResumeReader.class, intent).setup().get();
    }

    private Uri share(String name) throws Exception {
        // The file is written under the shared external root and given a content URI under the
        // app's FileProvider authority.
        return FileProvider.getUriForFile(app, "com.branodor.fileprovider", TestHost.externalFile(name, "bytes of " + name));
    }

    /** Names each shared file after the last segment of its URI. */
    public static class NamedProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has the single DISPLAY_NAME column, holding one row.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}

package com.branodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import com.branodor.GlobalData.GlobalData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResumeReaderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetLastFile() throws Exception {
        GlobalData.getInstance().setResumeFile(null);
        // FileProvider keeps the storage root that it first saw, so every test shares one.
        ShadowEnvironment.setExternalStorageDirectory(Files.createDirectories(Paths.get("target", "external-storage").toAbsolutePath()));
    }

    @Test
    public void copiesSharedFileRecordsItAndRoutesOn() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, shared("cv.pdf", "resume bytes"));
        ResumeReader reader = Robolectric.buildActivity(ResumeReader.class, send).setup().get();

        assertEquals("resume bytes", Files.readString(new File(app.getFilesDir(), "cv.pdf").toPath()));
        assertEquals("resume bytes", new String(GlobalData.getInstance().getInputStream().readAllBytes()));
        assertTrue(reader.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void opensViewedFileAndRefusesNamesOutsideFilesFolder() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW).setData(shared("card.png", "card bytes"));
        Robolectric.buildActivity(ResumeReader.class, view).setup();
        assertEquals("card bytes", new String(GlobalData.getInstance().getInputStream().readAllBytes()));

        GlobalData.getInstance().setResumeFile(null);
        Robolectric.setupContentProvider(NamedProvider.class, "names");
        Intent escape = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("content://names/" + Uri.encode("../x")));
        ResumeReader reader = Robolectric.buildActivity(ResumeReader.class, escape).setup().get();

        assertFalse(new File(app.getFilesDir().getParentFile(), "x").exists());
        assertThrows(NullPointerException.class, () -> GlobalData.getInstance().getInputStream());
        assertTrue(reader.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void routesBackToApplyJobByEmailOnlyWhenItTopsTheNextTask() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, shared("cv.pdf", "resume bytes"));

        runningTasks(ApplyJobByEmail.class);
        ResumeReader reader = Robolectric.buildActivity(ResumeReader.class, send).setup().get();
        IntentForResult back = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(ApplyJobByEmail.class.getName(), back.intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, back.intent.getFlags());
        assertEquals(1110, back.requestCode);

        runningTasks(MainActivity.class);
        reader = Robolectric.buildActivity(ResumeReader.class, send).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());

        runningTasks();
        reader = Robolectric.buildActivity(ResumeReader.class, send).setup().get();
        Intent main = shadowOf(reader).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, main.getFlags());
    }

    /** A file at the external storage root, as the app's FileProvider serves it to ResumeReader. */
    private Uri shared(String name, String text) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.writeString(file.toPath(), text);
        return FileProvider.getUriForFile(app, "com.branodor.fileprovider", file);
    }

    /** This app's task, holding ResumeReader alone, then one task for each of the given top activities. */
    private void runningTasks(Class<?>... nextTops) {
        List<RunningTaskInfo> tasks = new ArrayList<>();
        for (Class<?> top : nextTops) {
            tasks.add(new RunningTaskInfo());
            tasks.get(tasks.size() - 1).topActivity = new ComponentName(app, top);
        }
        RunningTaskInfo ours = new RunningTaskInfo();
        ours.numActivities = 1;
        ours.topActivity = new ComponentName(app, ResumeReader.class);
        tasks.add(0, ours);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(tasks);
    }

    /** A provider whose only row names the file as the URI's last segment. */
    public static class NamedProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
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

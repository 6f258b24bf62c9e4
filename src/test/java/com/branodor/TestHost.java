package com.branodor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/** What the tests need of Robolectric, which plays Android here. */
class TestHost {
    /** loopj delivers replies on the main looper: idles it until done holds, for 10 s at most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 400 sleeps of 25 ms make the 10 s. On timeout this returns without failing, and the
        // assertion that follows reports it.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** One external storage root for all tests, since FileProvider keeps the first that it sees. */
    static File externalFile(String name, String text) throws Exception {
        // Made absolute and created if missing, so every test writes under the same root.
        ShadowEnvironment.setExternalStorageDirectory(Files.createDirectories(Paths.get("target", "storage").toAbsolutePath()));
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.writeString(file.toPath(), text);
        return file;
    }
}

package com.branodor;

import android.app.Activity;

import com.branodor.GlobalData.GlobalData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import standin.PlainReadableMap;
import standin.ReactJsContext;

/**
 * The README's example, run on its own: plays React Native's part for RNVaccine against the server
 * stand-in at -Dserver with -Dtoken, and prints the VaccineEvent that comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class VaccineExample {
    @Test
    public void addVaccination() throws Exception {
        ReactJsContext js = startReactNative("vaccination card");
        RNVaccineModule module = (RNVaccineModule) new RNVaccinePackage().createNativeModules(js).get(0);
        // The server and token come from -Dserver and -Dtoken; if -Dserver is unset, the URL
        // starts with "null".
        module.addVaccination(System.getProperty("server") + "/upload", System.getProperty("token"),
                "file:///cards/vaccine:card.pdf", new PlainReadableMap(Map.of("vaccine", "MMR", "dose", "2")));
        TestHost.await(() -> !js.events.isEmpty());
        // Prints each event as its name and reply.
        System.out.println(js.events);
    }

    /** Stores a received file holding the text, and resumes React Native's JavaScript side on a screen. */
    static ReactJsContext startReactNative(String text) throws Exception {
        // A bare Activity is enough to give a files folder and a screen to resume on.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File card = new File(activity.getFilesDir(), "card.pdf");
        Files.writeString(card.toPath(), text);
        // This stored file is what gets uploaded; the path passed to addVaccination supplies only
        // the name.
        GlobalData.getInstance().setResumeFile(card);
        ReactJsContext js = new ReactJsContext(activity);
        js.onResume(activity);
        return js;
    }
}

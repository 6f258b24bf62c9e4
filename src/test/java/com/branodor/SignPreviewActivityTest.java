/*
 * Tests SignPreviewActivity. It shows terms fetched from a URL, opens the document in a chosen
 * viewer, and on submit checks each step before posting the signature, or, for fromType 3,
 * returning it to the caller. start passes every argument in one bundle under ARG_BUNDLE and waits
 * for the terms to load; draw strokes the ink view; submit fires the toolbar item; and
 * assertDialog reads the latest alert. AppServer serves terms.txt and records posted forms in its
 * folder.
 */
package com.branodor;

import static com.branodor.SignPreviewActivity.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.Reader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Properties;

import standin.AppServer;

@RunWith(RobolectricTestRunner.class)
public class SignPreviewActivityTest {
    private Path folder;
    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        folder = Files.createTempDirectory("server");
        // The Java literal puts a backslash, r, backslash, n into the file, along with an HTML
        // tag. The checkbox is expected to show a real line break and no markup.
        Files.writeString(folder.resolve("terms.txt"), "I accept.\\r\\nSigned <b>electronically</b>.");
        server = AppServer.start(0, folder, "secret");
        url = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void signsWithDrawnSignatureAndPostsIt() throws Exception {
        SignPreviewActivity activity = start(true, 1, "secret", "terms.txt", url + "sign");
        CheckBox terms = activity.findViewById(R.id.cbVerify);
        assertEquals("I accept.\nSigned electronically.", terms.getText().toString());

        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(TestHost.externalFile("offer.pdf", "%PDF")), "application/pdf");
        // One app is registered as able to view offer.pdf, so the view button finds a viewer.
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.viewer";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, viewer);
        // A chooser is expected, wrapping a view intent whose URI comes from FileProvider's
        // "external" path. That intent is aimed at the viewer's package and grants only read
        // access.
        activity.findViewById(R.id.btnViewDoc).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent offered = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("content://com.branodor.fileprovider/external/offer.pdf", offered.getData().toString());
        assertEquals("com.viewer", offered.getPackage());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, offered.getFlags());

        terms.setChecked(true);
        draw(activity);
        submit(activity);
        // The screen finishes once the post's reply arrives, which happens on the main looper that
        // await idles.
        TestHost.await(activity::isFinishing);

        Properties posted = new Properties();
        // AppServer writes the URL-decoded form fields to a properties file named after the URL's
        // last segment, here "sign".
        try (Reader reader = Files.newBufferedReader(folder.resolve("sign.properties"))) {
            posted.load(reader);
        }
        assertEquals("7", posted.getProperty("docid"));
        // A drawn signature leaves signedName empty.
        assertEquals("", posted.getProperty("signedName"));
        // remark carries the drawing as Base64. Bytes 1 to 3 of any PNG file read "PNG", which
        // shows the drawing was sent as an image.
        assertEquals("PNG", new String(Base64.decode(posted.getProperty("remark"), 0), 1, 3));
        // The witness's first name goes through unchanged from ARG_WITFIRST.
        assertEquals("Ann", posted.getProperty("wit_first"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void submitChecksEachStepInOrder() throws Exception {
        SignPreviewActivity activity = start(true, 1, "secret", "terms.txt", url + "sign");
        submit(activity);
        assertDialog("Please review this document before submitting.");
        // With no viewer registered, the click shows this dialog, yet the next submit gets past
        // the review step, so the attempt counts as review.
        activity.findViewById(R.id.btnViewDoc).performClick();
        assertDialog("No Application available to view this file");
        submit(activity);
        assertDialog("Please indicate you have accepted the terms by sliding the checkbox.");
        ((CheckBox) activity.findViewById(R.id.cbVerify)).setChecked(true);
        submit(activity);
        assertDialog("Please sign electronically before submitting.");
        ((TextView) activity.findViewById(R.id.etSignedName)).setText("Ann Lee");
        submit(activity);
        assertDialog("Please enter your name in '/Your Full Name/' format.");
        ((TextView) activity.findViewById(R.id.etSignedName)).setText("/Ann Lee/");
        // Typing a correctly formatted name and drawing as well is refused.
        draw(activity);
        submit(activity);
        assertDialog("Please choose one signature method.");
    }

    @Test
    public void fromType3HandsTypedNameBackWithoutPosting() throws Exception {
        // fromType 3 skips the post: the params are handed back in the result intent as a HashMap,
        // and sign.properties never appears.
        SignPreviewActivity activity = start(true, 3, "secret", "terms.txt", url + "sign");
        activity.findViewById(R.id.btnViewDoc).performClick();
        ((CheckBox) activity.findViewById(R.id.cbVerify)).setChecked(true);
        ((TextView) activity.findViewById(R.id.etSignedName)).setText(" /Ann Lee/ ");
        submit(activity);

        HashMap<?, ?> params = (HashMap<?, ?>) shadowOf(activity).getResultIntent().getSerializableExtra("params");
        // The typed name is trimmed: " /Ann Lee/ " becomes "/Ann Lee/".
        assertEquals("/Ann Lee/", params.get("signedName"));
        assertEquals("", params.get("remark"));
        // The docid 7 travels as the string "7".
        assertEquals("7", params.get("docid"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertFalse(Files.exists(folder.resolve("sign.properties")));
    }

    @Test
    public void showsExpiredSessionAndServerErrorsForBothCalls() throws Exception {
        // A refused token (401) on the terms fetch shows the expired-session message, and a
        // missing file (404) shows the server-error message.
        start(true, 1, "stale", "terms.txt", url + "sign");
        assertDialog("Your session has expired.");
        start(true, 1, "secret", "missing.txt", url + "sign");
        assertDialog("Internal server error, try again later.");

        // The socket is closed right away, so its port has no listener and the post cannot
        // connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        for (String[] reply : new String[][]{{"stale", url + "sign", "Your session has expired."},
                {"secret", "http://localhost:" + closed.getLocalPort() + "/", "Internal server error, try again later."}}) {
            // With needSign false, no terms are fetched, the signing area stays invisible, and
            // submit posts without the terms or signature checks.
            SignPreviewActivity activity = start(false, 1, reply[0], "terms.txt", reply[1]);
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_needsign).getVisibility());
            activity.findViewById(R.id.btnViewDoc).performClick();
            MenuItem submit = submit(activity);
            // The submit item stays disabled while the post is in flight and comes back once the
            // reply arrives.
            assertFalse(submit.isEnabled());
            TestHost.await(submit::isEnabled);
            assertDialog(reply[2]);
            // After either failure the screen stays open, so the user can retry.
            assertFalse(activity.isFinishing());
        }
    }

    private SignPreviewActivity start(boolean needSign, int fromType, String token, String terms, String signUrl) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_PREVIEWTEXTURL, url + terms);
        bundle.putString(ARG_SIGNPREVIEWURL, signUrl);
        bundle.putInt(ARG_DOCID, 7);
        bundle.putString(ARG_TOKEN, token);
        bundle.putString(ARG_FILENAME, "offer.pdf");
        bundle.putString(ARG_MIMETYPE, "application/pdf");
        bundle.putBoolean(ARG_NEEDSIGN, needSign);
        bundle.putInt(ARG_FROMTYPE, fromType);
        bundle.putString(ARG_WITFIRST, "Ann");
        // The dialog record is reset here, so assertDialog sees only dialogs from this activity.
        ShadowAlertDialog.reset();
        SignPreviewActivity activity = Robolectric.buildActivity(SignPreviewActivity.class,
                new Intent().putExtra(ARG_BUNDLE, bundle)).setup().get();
        // With needSign set, the test waits until progressView is gone, which means the terms
        // fetch has answered one way or the other.
        TestHost.await(() -> !needSign || activity.findViewById(R.id.progressView).getVisibility() == View.GONE);
        return activity;
    }

    private static void draw(Activity activity) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // The action constants are DOWN 0, MOVE 2 and UP 1. The stroke therefore runs (20,20),
            // then (80,40), then (50,30).
            activity.findViewById(R.id.inkView).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 20 + 30 * action, 20 + 10 * action, 0));
        }
    }

    private static MenuItem submit(SignPreviewActivity activity) {
        // The submit item is taken from the toolbar's menu and passed to onOptionsItemSelected,
        // the same route a tap takes.
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_submit);
        activity.onOptionsItemSelected(item);
        return item;
    }

    private static void assertDialog(String message) {
        assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}

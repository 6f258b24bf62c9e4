/*
 * Tests addVaccination end to end against AppServer on a free local port, which accepts the token
 * "secret". The file to send is the one VaccineExample.startReactNative records in GlobalData, and
 * the module's replies are read from the events its React context records.
 */
package com.branodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.branodor.GlobalData.GlobalData;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import standin.AppServer;
import standin.PlainReadableMap;
import standin.ReactJsContext;

@RunWith(RobolectricTestRunner.class)
public class RNVaccineModuleTest {
    private Path folder;
    private HttpServer server;
    private String url;
    private ReactJsContext js;
    private RNVaccineModule module;

    @Before
    public void setUp() throws Exception {
        folder = Files.createTempDirectory("server");
        // Port 0 takes a free port, and uploads are written into the temporary folder, where the
        // test can read them back.
        server = AppServer.start(0, folder, "secret");
        url = "http://localhost:" + server.getAddress().getPort() + "/upload";
        // The file recorded in GlobalData holds "card bytes", so the stored upload can be checked
        // against it.
        js = VaccineExample.startReactNative("card bytes");
        // The module is taken through the package, as React Native would take it, so it emits into
        // this recording context.
        module = (RNVaccineModule) new RNVaccinePackage().createNativeModules(js).get(0);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void uploadsReceivedFileWithParametersAndEmitsReply() throws Exception {
        module.addVaccination(url, "secret", "file:///data/vaccine:card.pdf", new PlainReadableMap(Map.of("dose", "2")));
        TestHost.await(() -> !js.events.isEmpty());

        // The stored content comes from GlobalData's file, not from the URI path passed in. For
        // this path the expected stored name is vaccinecard.pdf.
        assertEquals("card bytes", Files.readString(folder.resolve("vaccinecard.pdf")));
        assertEquals("VaccineEvent", js.events.get(0).getKey());
        // The event carries the server's reply body as a string. AppServer answers an upload with
        // JSON naming the file, its size and the fields.
        JSONObject reply = new JSONObject((String) js.events.get(0).getValue());
        assertEquals("vaccinecard.pdf", reply.getString("file"));
        // Each entry of the parameter map arrives as a form field of the same name.
        assertEquals("2", reply.getJSONObject("fields").getString("dose"));
    }

    @Test
    public void emitsEmptyForUnparseableReplyAndNothingOnFailureOrWithoutFile() throws Exception {
        // This server answers 200 with a body that is not JSON, and the resulting event value is
        // expected to be an empty string.
        HttpServer plain = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        plain.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("OK".getBytes());
            exchange.close();
        });
        plain.start();
        module.addVaccination("http://localhost:" + plain.getAddress().getPort() + "/", "secret", "card.pdf", new PlainReadableMap(Map.of()));
        TestHost.await(() -> !js.events.isEmpty());
        plain.stop(0);
        assertEquals("", js.events.get(0).getValue());

        // AppServer refuses this token with 401. The test expects a "Save fail" dialog and no new
        // event.
        module.addVaccination(url, "stale", "card.pdf", new PlainReadableMap(Map.of()));
        TestHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Save fail", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // With no file recorded, the call should do nothing: there is still only the first event,
        // and the folder is empty, which also shows the refused upload stored nothing.
        GlobalData.getInstance().setResumeFile(null);
        module.addVaccination(url, "secret", "card.pdf", new PlainReadableMap(Map.of()));
        // There is no event to wait for, so a fixed pause gives any stray request time to arrive.
        Thread.sleep(300);
        assertEquals(1, js.events.size());
        assertTrue(Files.list(folder).findAny().isEmpty());
    }
}

/*
 * Serves files from a local directory with StandInWebServer on port 443 with a test TLS keystore,
 * lets the app fetch its manual from the settings screen, and checks both the saved bytes and the
 * drawn page. The download and the rendering happen off the test thread, so each check polls with
 * host.idle until its result appears. PdfView keeps the open file and its rendered pages in
 * private fields, which the test reads by reflection. redPage and redInTheMiddle are public so the
 * overlay tests can build and check geo-referenced PDFs the same way.
 */
package com.garleno.sharedlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garleno.ignispixhawk.Host;
import com.garleno.sharedlibrary.preferences.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.web.StandInWebServer;

/** Files the app fetches from the servers it names. */
@RunWith(RobolectricTestRunner.class)
public class WebFilesTest {
    /**
     * Kept in a field so stop() can close it even when an assertion fails midway.
     */
    StandInWebServer server;

    /**
     * Writes content at path under target/served and returns that root for the server;
     * "downloads/IgnisManual.pdf" is then answered at "/downloads/IgnisManual.pdf", as the last
     * assertion expects.
     */
    static File served(String path, byte[] content) throws Exception {
        File root = new File("target/served");
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return root;
    }

    @After
    public void stop() {
        // Null when the test failed before the server was created.
        if (server != null) server.close();
    }

    /** A one-page PDF, 200 points square, filled red but for a 20-point margin, with extra page entries. */
    public static byte[] redPage(String pageEntries) {
        // The content stream sets the fill colour to red (1 0 0 rg), adds the rectangle at (20,20)
        // sized 160 by 160 and fills it; its 27 bytes match /Length 27. pageEntries is spliced
        // into the page dictionary, which is how the overlay test adds a viewport.
        return ("%PDF-1.4\n1 0 obj <</Type/Catalog/Pages 2 0 R>> endobj\n2 0 obj <</Type/Pages/Kids[3 0 R]/Count 1>> endobj\n"
                + "3 0 obj <</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]/Contents 4 0 R" + pageEntries + ">> endobj\n"
                + "4 0 obj <</Length 27>> stream\n1 0 0 rg 20 20 160 160 re f\nendstream endobj\ntrailer <</Root 1 0 R>>\n%%EOF\n").getBytes(StandardCharsets.US_ASCII);
    }

    public static boolean redInTheMiddle(android.graphics.Bitmap bitmap) {
        // The centre pixel lies well inside the red square for any page scale; the loose limits
        // accept near-red shades from rendering.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return android.graphics.Color.red(pixel) > 200 && android.graphics.Color.green(pixel) < 60 && android.graphics.Color.blue(pixel) < 60;
    }

    @Test
    @org.robolectric.annotation.Config(shadows = {com.garleno.ignispixhawk.ShadowPdfRenderer.class, com.garleno.ignispixhawk.ShadowPdfRenderer.ShadowPage.class})
    public void manualIsDownloadedAndShown() throws Exception {
        byte[] pdf = redPage("");
        server = new StandInWebServer(served("downloads/IgnisManual.pdf", pdf), new File("target/stand-in-tls.p12"), 443);
        Host host = new Host();
        host.open(SettingsActivity.class, new Intent());
        host.click("Ignis manual");
        assertEquals(ViewManualActivity.class, host.top().getClass());
        File manual = new File(host.top().getFilesDir(), "IgnisManual.pdf");
        // Waits up to 50 x 100 ms = 5 s for the downloaded file to appear.
        for (int i = 0; i < 50 && !manual.exists(); i++) host.idle(100);
        assertArrayEquals(pdf, Files.readAllBytes(manual.toPath()));
        host.idle(200);
        // pdfFile is private, so reflection shows whether the viewer opened the file.
        Field shown = PdfView.class.getDeclaredField("pdfFile");
        shown.setAccessible(true);
        assertTrue(shown.get(((ViewManualActivity) host.top()).pdfView) != null);
        // Its page is drawn
        Field pages = PdfView.class.getDeclaredField("renderedPages");
        pages.setAccessible(true);
        android.graphics.Bitmap[] rendered = (android.graphics.Bitmap[]) pages.get(((ViewManualActivity) host.top()).pdfView);
        // Page bitmaps fill in later than the file opens; polls up to 5 s for the first page.
        for (int i = 0; i < 50 && rendered[0] == null; i++) host.idle(100);
        assertTrue(redInTheMiddle(rendered[0]));
        // The first request the server recorded must be the manual's path.
        assertEquals("/downloads/IgnisManual.pdf", server.requested.get(0));
    }
}

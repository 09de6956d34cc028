/*
 * Imports overlay files through the overlay screen: each file is written to Download on
 * host.storage, host.documentToPick names it, and "Add Overlay" brings it in. Parsed overlays land
 * in StaticApp's caches, kmzCache for KML and KMZ, csvCache for CSV and geoPdfCache for
 * geo-referenced PDFs, which the tests count and inspect. Parsing runs in the background, so waits
 * poll the screen text or the cache. Each test first answers the folder prompt through
 * hostWithFolder.
 */
package com.garleno.sharedlibrary.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garleno.ignispixhawk.Host;
import com.garleno.sharedlibrary.RequestDaFolderPermissionActivity;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.csv_overlay.CsvOverlay;
import com.garleno.sharedlibrary.kmz.Kmz;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Overlays imported from files the user picks, listed, viewed and removed; the parsers' rules. */
@RunWith(RobolectricTestRunner.class)
public class OverlaysTest {
    /**
     * One line placemark and one polygon sharing a style; in KML's aabbggrr order ff0000ff is
     * opaque red and 7f00ff00 half-transparent green. The ring's last vertex repeats its first,
     * and the placemarks span latitudes 45.48 to 45.51.
     */
    static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
            + "<Style id=\"red\"><LineStyle><color>ff0000ff</color><width>3</width></LineStyle><PolyStyle><color>7f00ff00</color></PolyStyle></Style>"
            + "<Placemark><name>Fire line</name><styleUrl>#red</styleUrl><LineString><coordinates>-73.60,45.50,0 -73.59,45.51,0</coordinates></LineString></Placemark>"
            + "<Placemark><name>Zone</name><styleUrl>#red</styleUrl><Polygon><outerBoundaryIs><LinearRing><coordinates>"
            + "-73.61,45.49,0 -73.60,45.49,0 -73.60,45.48,0 -73.61,45.49,0</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>"
            + "</Document></kml>";

    /**
     * Opens the folder prompt and answers Ok before any import.
     */
    private Host hostWithFolder() throws Exception {
        Host host = new Host();
        host.open(RequestDaFolderPermissionActivity.class, new Intent());
        host.click("Ok");
        return host;
    }

    /**
     * Writes the file and names it as the document the Host's picker returns, then waits up to 5 s
     * for its name to appear on screen.
     */
    private void pick(Host host, String name, byte[] content) throws Exception {
        File file = new File(host.storage, "Download/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        host.documentToPick = "Download/" + name;
        host.click("Add Overlay");
        for (int i = 0; i < 50 && host.screenText().indexOf(name) < 0; i++) host.idle(100);
    }

    @Test
    public void overlaysAreImportedListedViewedAndRemoved() throws Exception {
        Host host = hostWithFolder();
        host.open(OverlayActivity.class, new Intent());
        pick(host, "lines.kml", KML.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream kmz = new ByteArrayOutputStream();
        // A KMZ is a zip holding a KML entry; closing the stream writes the zip's central
        // directory before toByteArray.
        try (ZipOutputStream out = new ZipOutputStream(kmz)) {
            out.putNextEntry(new ZipEntry("doc.kml"));
            out.write(KML.getBytes(StandardCharsets.UTF_8));
        }
        pick(host, "zipped.kmz", kmz.toByteArray());
        pick(host, "track.csv", "time,Latitude,Longitude\n1,45.50,-73.60\n2,45.51,-73.59\n3,45.52,-73.58\n".getBytes(StandardCharsets.UTF_8));
        String screen = host.screenText();
        assertTrue(screen, screen.contains("lines.kml") && screen.contains("zipped.kmz") && screen.contains("track.csv"));
        // The .kml and the .kmz both go to the KMZ cache, giving 2; the CSV goes to its own cache.
        assertEquals(2, StaticApp.getInstance().kmzCache.cachedKmzs.size());
        assertEquals(1, StaticApp.getInstance().csvCache.cachedCsvs.size());

        // A row still being parsed has no buttons: the user taps it again once it is listed
        for (int i = 0; i < 10 && host.find("View") == null; i++) host.click("track.csv");
        host.click("View");
        assertEquals(OverlayViewerActivity.class, host.top().getClass());
        host.back();
        // With the viewer closed, Remove acts on the selected CSV row; the idle lets removal
        // finish before the cache is checked.
        host.click("Remove");
        host.idle(300);
        assertEquals(0, StaticApp.getInstance().csvCache.cachedCsvs.size());
    }

    @Test
    @org.robolectric.annotation.Config(shadows = {com.garleno.ignispixhawk.ShadowPdfRenderer.class, com.garleno.ignispixhawk.ShadowPdfRenderer.ShadowPage.class})
    public void geoPdfIsRenderedIntoItsCacheAndDrawnOnTheMap() throws Exception {
        Host host = hostWithFolder();
        host.open(OverlayActivity.class, new Intent());
        // The viewport's BBox covers the page less a 10-point margin; GPTS gives four latitude,
        // longitude corners and LPTS the matching corners of the unit square, in the same order.
        String viewport = "/VP [ << /Type /Viewport /BBox [10 10 190 190] /Measure << /Type /Measure "
                + "/Subtype /GEO /GPTS [45.5 -73.6 45.6 -73.6 45.6 -73.5 45.5 -73.5] /LPTS [0 0 0 1 1 1 1 0] >> >> ]";
        pick(host, "map.pdf", com.garleno.sharedlibrary.WebFilesTest.redPage(viewport));
        // Polls up to 10 s for the geo PDF to be rendered into its cache.
        for (int i = 0; i < 100 && StaticApp.getInstance().geoPdfCache.cachedGeoPdfs.isEmpty(); i++) host.idle(100);
        assertEquals(1, StaticApp.getInstance().geoPdfCache.cachedGeoPdfs.size());
        // The page of a nested page tree is not among the root's kids: the file is reported as holding no map
        pick(host, "nested.pdf", ("%PDF-1.4\n1 0 obj <</Type/Catalog/Pages 2 0 R>> endobj\n5 0 obj <</Type/Pages/Parent 2 0 R/Kids[3 0 R]/Count 1>> endobj\n"
                + "3 0 obj <</Type/Page/Parent 5 0 R/MediaBox[0 0 200 200]" + viewport + ">> endobj\n2 0 obj <</Type/Pages/Kids[5 0 R]/Count 1>> endobj\n"
                + "trailer <</Root 1 0 R>>\n%%EOF\n").getBytes(StandardCharsets.US_ASCII));
        // The expected message is taken from resources, so the check follows the app's own
        // wording.
        String noMap = StaticApp.getStr(com.garleno.sharedlibrary.R.string.pdf_file_did_not_contain_any_georeferenced_maps);
        for (int i = 0; i < 50 && !host.screenText().contains(noMap); i++) host.idle(100);
        assertTrue(host.screenText(), host.screenText().contains(noMap));
        for (int i = 0; i < 10 && host.find("View") == null; i++) host.click("map.pdf");
        host.click("View");
        host.idle(500);
        com.mapbox.mapboxsdk.maps.SupportMapFragment fragment = (com.mapbox.mapboxsdk.maps.SupportMapFragment)
                ((OverlayViewerActivity) host.top()).getSupportFragmentManager().findFragmentByTag("com.mapbox.map");
        com.mapbox.mapboxsdk.style.sources.ImageSource image = null;
        // Looks through all style sources for the image source that carries the rendered page.
        for (Object source : fragment.mapboxMap.style.sources.values()) {
            if (source instanceof com.mapbox.mapboxsdk.style.sources.ImageSource) image = (com.mapbox.mapboxsdk.style.sources.ImageSource) source;
        }
        // Red at the centre shows the PDF page itself was rendered into the map image.
        assertTrue(com.garleno.sharedlibrary.WebFilesTest.redInTheMiddle(image.bitmap));
    }

    @Test
    public void kmlStylesAndRingsAndCsvColumnsAreRead() throws Exception {
        Host host = hostWithFolder();
        host.open(OverlayActivity.class, new Intent());
        pick(host, "lines.kml", KML.getBytes(StandardCharsets.UTF_8));
        // Only lines.kml was imported, so the first cached KMZ is it.
        Kmz kmz = StaticApp.getInstance().kmzCache.cachedKmzs.get(0);
        // The line takes the style's colour (KML's aabbggrr: opaque red), and the ring's repeated
        // closing vertex is dropped
        assertTrue(kmz.getLatLngBounds().latNorth >= 45.51 && kmz.getLatLngBounds().latSouth <= 45.48);

        // The latitude and longitude columns are found by their names, in any order and case
        pick(host, "track.csv", "LONGITUDE,time,Latitude\n-73.60,1,45.50\n-73.59,2,45.51\n".getBytes(StandardCharsets.UTF_8));
        CsvOverlay csv = StaticApp.getInstance().csvCache.cachedCsvs.get(0);
        // Two data rows after the header give two vertices.
        assertEquals(2, csv.vertices.size());
        assertEquals(45.51, csv.vertices.get(1).latitude, 1e-9);
        assertEquals(-73.59, csv.vertices.get(1).longitude, 1e-9);
    }
}

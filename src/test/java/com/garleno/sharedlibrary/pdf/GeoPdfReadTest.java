/*
 * Writes a minimal one-page PDF to a temp file and reads it back through Pdf.readPdf. The page's
 * viewport carries a GEO measure, and the test checks that its GPTS become four latitude/longitude
 * points and its LPTS four x/y points, both in source order.
 */
package com.garleno.sharedlibrary.pdf;

import static org.junit.Assert.assertEquals;

import com.garleno.sharedlibrary.ProgressCallback;
import com.garleno.sharedlibrary.backwards_compatibility.DocFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The georeference a GeoPDF page carries: its viewport's map points and their page points. */
@RunWith(RobolectricTestRunner.class)
public class GeoPdfReadTest {
    @Test
    public void viewportGeoreferenceIsRead() throws Exception {
        // GPTS holds eight numbers read as four latitude, longitude pairs, so pair 2 is (45.6,
        // -73.5). LPTS pairs are x, y: (0,0), (0,1), (1,1), (1,0).
        String pdf = "%PDF-1.7\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] /VP [ << /Type /Viewport /BBox [10 10 190 190] "
                + "/Measure << /Type /Measure /Subtype /GEO /GPTS [45.5 -73.6 45.6 -73.6 45.6 -73.5 45.5 -73.5] /LPTS [0 0 0 1 1 1 1 0] >> >> ] >> endobj\n"
                + "trailer << /Root 1 0 R >>\n%%EOF\n";
        File file = File.createTempFile("map", ".pdf");
        Files.write(file.toPath(), pdf.getBytes(StandardCharsets.US_ASCII));
        // Any error reported while reading becomes a test failure. Progress and success reports
        // are ignored.
        Pdf read = Pdf.readPdf(DocFile.fromFile(file), new ProgressCallback() {
            public void onProgressUpdate(String summary, int progress, int max) {}
            public void onIndeterminateProgressUpdate(String summary) {}
            public void onSuccess() {}
            public void onError(String message) { throw new AssertionError(message); }
        });
        PdfGeoObject geo = read.pageObjects.get(0).viewports.get(0).geoObject;
        assertEquals(4, geo.gpts.size());
        assertEquals(45.6, geo.gpts.get(2).latitude, 1e-9);
        assertEquals(-73.5, geo.gpts.get(2).longitude, 1e-9);
        // Point 2 of LPTS is (1,1), so x is 1.
        assertEquals(1.0, geo.lpts.get(2).x, 1e-9);
        // Point 1 of LPTS is (0,1), so y is 1.
        assertEquals(1.0, geo.lpts.get(1).y, 1e-9);
    }
}

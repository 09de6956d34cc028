/*
 * Answers, for a whole-degree latitude and longitude, whether elevation data is available. It uses
 * a sorted table of packed coordinate keys, loaded once from a raw resource when the class is
 * first used. coverageType is the lookup, and getCoverageMap draws it for every cell as a bitmap.
 * testThatAllWebFilesExist requests every file in the table on an executor and logs any that do
 * not return 200.
 */
package com.garleno.sharedlibrary.elevation_map;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

class ElevationMapCoverage {
    static final int NO_COVERAGE = 0;
    static final int OCEAN = 1;
    static final int COVERED = 2;

    /**
     * Each entry packs latitude in the upper bits and the low 9 bits of longitude below it.
     * Arrays.binarySearch in coverageType needs the entries in ascending order.
     */
    private static short[] coverage = new short[14277];
    static {
        InputStream inputStream = StaticApp.getContext().getResources().openRawResource(R.raw.elevation_map_location_data);
        try {
            BufferedInputStream bufferedStream = new BufferedInputStream(inputStream);
            DataInputStream dataStream = new DataInputStream(bufferedStream);
            for (int i = 0; i < coverage.length; i++) {
                // readShort reads big-endian two-byte values, so the resource must hold exactly
                // that layout.
                coverage[i] = dataStream.readShort();
            }
            dataStream.close();
        } catch (IOException e) {
        }
    }

    static void testThatAllWebFilesExist(ExecutorService executorService) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                Log.d("ElevationTest", "Test starting");
                for (int i = 0; i < coverage.length; i++) {
                    // Unpacks a key. The arithmetic shift keeps latitude's sign, and moving the
                    // low 9 bits to the top of the int and back sign-extends longitude, so 507
                    // becomes -5.
                    int lat = (coverage[i] >> 9);
                    int lon = (coverage[i] << 23) >> 23;
                    String bilZipFilename = ElevationMapManager.getBilZipFileName(lat, lon);
                    try {
                        URL url = null;
                        if (bilZipFilename.charAt(4) == 'e') {
                            url = new URL("https://elevation.example/elevation_maps/srtm/east/" + bilZipFilename);
                        } else if (bilZipFilename.charAt(4) == 'w') {
                            url = new URL("https://elevation.example/elevation_maps/srtm/west/" + bilZipFilename);
                        }
                        HttpURLConnection connection;
                        connection = (HttpURLConnection) url.openConnection();
                        String authString = "USERNAME:PASSWORD";
                        String basicAuth = "Basic " + Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
                        connection.setRequestProperty("Authorization", basicAuth);
                        try {
                            connection.connect();
                            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                Log.d("ElevationTest", "Got response " + connection.getResponseCode() + " when getting " + bilZipFilename);
                            }
                        } finally {
                            connection.disconnect();
                        }
                    } catch(IOException e) {
                        Log.d("ElevationTest", "Exception when getting " + bilZipFilename, e);
                    }
                }
                Log.d("ElevationTest", "Test complete");
            }
        });
    }

    static int coverageType(int lat, int lon) {
        // No keys exist outside -56 to 59. This range also keeps lat << 9 plus 9 bits inside a
        // short: latitude 59 gives at most 30719.
        if (lat < -56 || lat > 59) {
            return NO_COVERAGE;
        }
        // For example, lat 10 and lon -5: -5 & 511 is 507, so the key is 5120 | 507 = 5627. A cell
        // inside the range but absent from the table counts as ocean.
        int key = (lat << 9) | (lon & 0b111111111);
        int value = Arrays.binarySearch(coverage, (short)key);
        if (value < 0) {
            return OCEAN;
        } else {
            return COVERED;
        }
    }

    static Bitmap getCoverageMap() {
        Bitmap bitmap = Bitmap.createBitmap(360, 140, Bitmap.Config.ARGB_8888);
        for (int lat = -70; lat < 70; lat++) {
            for (int lon = -180; lon < 180; lon++) {
                int x = 180 + lon;
                // Rows run from latitude 69 at y 0 down to -70 at y 139, and x 0 is longitude
                // -180. Red marks no coverage, blue ocean and green covered.
                int y = 69 - lat;
                int coverageType = coverageType(lat, lon);
                if (coverageType == NO_COVERAGE) {
                    bitmap.setPixel(x, y, 0xffff0000);
                } else if (coverageType == OCEAN) {
                    bitmap.setPixel(x, y, 0xff0000ff);
                } else {
                    bitmap.setPixel(x, y, 0xff00ff00);
                }
            }
        }
        return bitmap;
    }
}

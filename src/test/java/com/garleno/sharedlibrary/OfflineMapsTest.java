/*
 * Runs the offline map flow against a StandInWebServer that serves one generated SRTM zip: folder
 * permission, region choice by camera zoom, download, listing, then viewing with the viewer's
 * ElevationMap read by reflection. The second test writes a .hgt tile straight into the elevation
 * maps folder. Both tests poll checkForNewFiles and getHeight until the height is no longer NaN,
 * and the expected 150 m follows from the generated samples.
 */
package com.garleno.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garleno.ignispixhawk.Host;
import com.garleno.sharedlibrary.elevation_map.ElevationMap;
import com.garleno.sharedlibrary.offline_map_management.OfflineMapManagerActivity;
import com.garleno.sharedlibrary.offline_map_management.OfflineMapViewerActivity;
import com.garleno.sharedlibrary.offline_map_management.SpecifyRegionBoundsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.web.StandInWebServer;

/** An offline map region is downloaded, listed and viewed with its elevations. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapsTest {
    StandInWebServer server;

    @After
    public void stop() {
        if (server != null) server.close();
    }

    /** One SRTM tile, 11 by 11 samples over a degree: 100 m on its north edge, 10 m more each tenth of a degree south. */
    static byte[] srtmTile(int north, int west) throws Exception {
        // Each 16-bit little-endian sample depends only on its row, so row 5 holds 150; the .hdr
        // text placed beside the .bil data gives the byte order, layout and grid.
        ByteBuffer samples = ByteBuffer.allocate(11 * 11 * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int row = 0; row < 11; row++) for (int column = 0; column < 11; column++) samples.putShort((short) (100 + 10 * row));
        // ULYMAP is the north edge; with north 46 and YDIM 0.1, latitude 45.5 falls on row 5.
        String header = "BYTEORDER I\nLAYOUT BIL\nNROWS 11\nNCOLS 11\nNBANDS 1\nNBITS 16\nNODATA -32767\nULXMAP " + west + "\nULYMAP " + north + "\nXDIM 0.1\nYDIM 0.1\n";
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("tile.hdr"));
            out.write(header.getBytes(StandardCharsets.US_ASCII));
            out.putNextEntry(new ZipEntry("tile.bil"));
            out.write(samples.array());
        }
        return zip.toByteArray();
    }

    @Test
    public void regionIsDownloadedListedAndViewedWithElevations() throws Exception {
        // Served under the name the app requests for this area, as the assertion on
        // server.requested checks at the end.
        server = new StandInWebServer(WebFilesTest.served("elevation_maps/srtm/west/n45_w074_1arc_v3_bil.zip", srtmTile(46, -74)), new File("target/stand-in-tls.p12"), 443);
        Host host = new Host();
        host.open(RequestDaFolderPermissionActivity.class, new Intent());
        host.click("Ok");

        host.open(OfflineMapManagerActivity.class, new Intent());
        host.click("New Offline Region");
        SpecifyRegionBoundsActivity bounds = (SpecifyRegionBoundsActivity) host.top();
        host.idle(300);
        // Zoomed out to the whole world, no download is offered
        bounds.map.moveCamera(45.5, -73.6, 0, 0);
        host.idle(300);
        assertTrue(!host.find("download_button_sd").isShown());
        // The user frames a few streets of Montreal
        bounds.map.moveCamera(45.5, -73.6, 15, 0);
        host.idle(300);
        host.click("download_button_sd");
        assertEquals(OfflineMapManagerActivity.class, host.top().getClass());
        // Waits up to 5 s for the region list to fill, then idles 2 s more.
        for (int i = 0; i < 50 && OfflineMapManagerActivity.offlineRegions.length == 0; i++) host.idle(100);
        host.idle(2000);
        assertEquals(1, OfflineMapManagerActivity.offlineRegions.length);
        assertTrue(OfflineMapManagerActivity.offlineRegions[0].getDefinition().getBounds().getLatNorth() > 45.5);

        Intent view = new Intent();
        view.putExtra("region_index", 0);
        host.open(OfflineMapViewerActivity.class, view);
        Field field = OfflineMapViewerActivity.class.getDeclaredField("elevationMap");
        field.setAccessible(true);
        // The viewer's private elevationMap is read by reflection so heights can be queried
        // directly.
        ElevationMap elevations = (ElevationMap) field.get(host.top());
        double height = Double.NaN;
        // Up to 60 rounds, each idling, letting the map pick up downloaded files and retrying the
        // lookup.
        for (int i = 0; i < 60 && Double.isNaN(height); i++) {
            host.idle(100);
            elevations.checkForNewFiles();
            height = elevations.getHeight(45.5, -73.6);
        }
        assertEquals("/elevation_maps/srtm/west/n45_w074_1arc_v3_bil.zip", server.requested.get(0));
        // Within 1 m of 150, since 45.5 is row 5 of the generated grid.
        assertEquals(150, height, 1);
    }

    @Test
    public void hgtTileSamplesAreReadBigEndian() throws Exception {
        Host host = new Host();
        host.open(RequestDaFolderPermissionActivity.class, new Intent());
        host.click("Ok");
        // An SRTM .hgt tile, 3601 by 3601 big-endian samples over a degree: 100 m on its north edge, 1 m more each 36 rows south
        ByteBuffer samples = ByteBuffer.allocate(3601 * 3601 * 2).order(ByteOrder.BIG_ENDIAN);
        for (int row = 0; row < 3601; row++) for (int column = 0; column < 3601; column++) samples.putShort((short) (100 + row / 36));
        // Uses the download test's file name, but the zip holds a .hgt entry, placed in the folder
        // named by elevation_maps_directory.
        File zip = new File(host.storage, "Documents/GarleNo/" + StaticApp.getStr(R.string.elevation_maps_directory) + "/n45_w074_1arc_v3_bil.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new java.io.FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("N45W074.hgt"));
            out.write(samples.array());
        }
        ElevationMap elevations = StaticApp.getInstance().elevationMapManager.getElevationMap(45.6, 45.4, -73.5, -73.7);
        double height = Double.NaN;
        for (int i = 0; i < 100 && Double.isNaN(height); i++) {
            host.idle(100);
            elevations.checkForNewFiles();
            height = elevations.getHeight(45.5, -73.6);
        }
        assertEquals(150, height, 1);
    }
}

/*
 * Keeps an in-memory list of Mission entries that mirrors the .csv files in the "Missions"
 * subfolder. The constructor parses every file into that list. saveNewMission snapshots the
 * current waypoints, geofence, transect region and flight preferences into a file, then updates or
 * adds the matching entry. rename and delete change both the list entry and its file. Each
 * caller-supplied name is cleaned the same way: it is cut at a NUL, slashes and backslashes are
 * dropped, and ".csv" is appended if missing. Entries hold the name without the extension, and
 * files are found again as name + ".csv", so the two must stay in step.
 */
package com.garleno.sharedlibrary.mission;

import android.media.MediaScannerConnection;

import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.backwards_compatibility.DocFile;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.waypoints.WaypointInfo;
import com.garleno.sharedlibrary.waypoints.WaypointsManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

public class Missions
{
    /**
     * Sorted by Mission's natural order after loading; saveNewMission appends new entries at the
     * end without sorting again.
     */
    public ArrayList<Mission> missions;

    public Missions ()
    {
        missions = new ArrayList<>();
        // Clears the list first, so each call rebuilds it from the folder contents.
        loadMissions();
    }

    // Returns a name of the format "Mission n" where n is one more than the largest number found after "Mission" in existing file names
    public static String getGenericMissionName()
    {
        // Stays 1 when the folder cannot be obtained, giving "Mission 1".
        int n = 1;
        DocFile dir = StaticApp.getInstance().getGarleNoSubFolder("Missions");
        if (dir != null) {
            DocFile[] list = dir.listFiles();
            int largestNonFreeFileNumber = 0;
            for (int i = 0; i < list.length; ++i) {
                String filename = list[i].getName();
                if (filename.startsWith("Mission")) {
                    // Index 7 is just past "Mission"; non-digits are skipped until the first
                    // digit, then the digit run is parsed. For example, "Mission 12.csv" skips the
                    // space, reads 12 and stops at '.', giving "Mission 13".
                    int j = 7;
                    while (j < filename.length()) {
                        char c = filename.charAt(j);
                        if ('0' <= c && c <= '9') {
                            break;
                        } else {
                            ++j;
                        }
                    }
                    // A matching name with no digits parses as 0 and never raises the maximum.
                    int fileNumber = 0;
                    while (j < filename.length()) {
                        char c = filename.charAt(j);
                        if ('0' <= c && c <= '9') {
                            fileNumber = fileNumber * 10 + c - '0';
                        } else {
                            break;
                        }
                        ++j;
                    }
                    if (fileNumber > largestNonFreeFileNumber) {
                        largestNonFreeFileNumber = fileNumber;
                    }
                }
            }
            n = largestNonFreeFileNumber + 1;
        }
        return "Mission " + n;
    }

    public boolean saveNewMission(CharSequence name)
    {
        StaticApp app = StaticApp.getInstance();

        WaypointsManager waypointsManager = app.waypointsManager;

        // Characters are only ever dropped, so at most name.length() are copied, and the four
        // spare slots always fit the appended ".csv".
        char[] n = new char[name.length() + 4];
        int i = 0;
        for (int si = 0; si < name.length(); ++si) {
            char c = name.charAt(si);
            if (c == '\0') {
                break;
            }
            else if (c != '\\' && c != '/') {
                n[i] = c;
                ++i;
            }
        }
        // The check is case-sensitive, so "a.CSV" becomes "a.CSV.csv". An empty name becomes just
        // ".csv", stored as an entry with an empty name.
        if (i >= 4 && n[i-4] == '.' && n[i-3] == 'c' && n[i-2] == 's' && n[i-1] == 'v') {
            // correct extension is already present. we're good to go.
        }
        else {
            n[i] = '.';
            ++i;
            n[i] = 'c';
            ++i;
            n[i] = 's';
            ++i;
            n[i] = 'v';
            ++i;
        }

        MissionInfoSavedInFile missionInfoSavedInFile = new MissionInfoSavedInFile();

        // The reference location is written only when it differs from the first waypoint's
        // position; otherwise those fields keep MissionInfoSavedInFile's defaults.
        if (waypointsManager.waypoints.size() > 0) {
            LatLng origin = waypointsManager.getReferenceLocation();
            WaypointInfo firstWp = waypointsManager.waypoints.get(0);
            if (firstWp.position.latitude != origin.latitude || firstWp.position.longitude != origin.longitude) {
                missionInfoSavedInFile.referenceLatitude = origin.latitude;
                missionInfoSavedInFile.referenceLongitude = origin.longitude;
            }
        }

        for (int j = 0; j < waypointsManager.waypoints.size(); ++j) {
            WaypointInfo wp = waypointsManager.waypoints.get(j);
            MissionWaypoint missionWaypoint = new MissionWaypoint(wp.position.latitude, wp.position.longitude, wp.altitude, wp.activated);
            missionInfoSavedInFile.missionWaypoints.add(missionWaypoint);
        }

        for (int j = 0; j < app.geofence.areaBoundary.size(); ++j) {
            LatLng latLng = app.geofence.areaBoundary.get(j);
            // New LatLng objects are built, so later edits to the app's boundary list do not
            // change the saved snapshot.
            LatLng m = new LatLng(latLng.latitude, latLng.longitude);
            missionInfoSavedInFile.geofence.add(m);
        }


        for (int j = 0; j < app.transectRegion.polygon.size(); ++j) {
            LatLng latLng = app.transectRegion.polygon.get(j);
            LatLng m = new LatLng(latLng.latitude, latLng.longitude);
            missionInfoSavedInFile.transectRegion.add(m);
        }
        missionInfoSavedInFile.transectRegionUsage = app.preferences.getTransectPurpose();


        missionInfoSavedInFile.cruiseSpeed = app.preferences.getCruiseSpeedPreference();
        // Snap mode 0 stores the AGL altitude and mode 1 the ATL altitude; any other mode stores
        // neither.
        if (app.preferences.snapMode.get() == 0) {
            missionInfoSavedInFile.snapAltitudeAgl = app.preferences.snapAltAgl.get();
        }
        else if (app.preferences.snapMode.get() == 1) {
            missionInfoSavedInFile.snapAltitudeAtl = app.preferences.snapAltAtl.get();
        }

        missionInfoSavedInFile.dropSpacing = app.preferences.getIgnis2DropSpacingPreference();
        // The dropping-period preference is divided by 10.0 before saving; for example, 25 is
        // saved as 2.5.
        missionInfoSavedInFile.dropTiming = app.preferences.getIgnisDroppingPeriodPreference() / 10.0;

        missionInfoSavedInFile.curveRange = app.preferences.getTurnRangePreference();

        missionInfoSavedInFile.verticalFlightPathToFirstWaypoint = app.preferences.getGotoFirstWaypointModePreference();

        missionInfoSavedInFile.droneHeadingMode = app.preferences.getWaypointHeadingPreference();

        // The boolean preference is saved as the number 1 when set and 0 otherwise.
        if (app.preferences.getEndWpMissionOnLostLinkPreference()) {
            missionInfoSavedInFile.waypointMissionLostLinkProcedure = 1;
        }
        else {
            missionInfoSavedInFile.waypointMissionLostLinkProcedure = 0;
        }

        missionInfoSavedInFile.transectLineSpacing = app.preferences.getDistanceBetweenTransects();
        missionInfoSavedInFile.transectZigZagHeading = app.preferences.getTransectZigZagHeading();
        missionInfoSavedInFile.transectOvershoot = app.preferences.getTransectOvershootDistance();

        missionInfoSavedInFile.timeBetweenPhotos = app.preferences.getTimeBetweenPhotosPreference();


        // The file name is the cleaned name with its extension, taken from the first i characters
        // of n.
        DocFile dFile = StaticApp.getInstance().openFileWithinGarleNoFolder("Missions", null, String.valueOf(n, 0, i), "text/csv", true);
        OutputStream os = null;
        try {
            // Any exception while opening or writing shows a toast and returns false before the
            // list is touched, so the list keeps its previous state.
            os = app.openOutputStream(dFile);
            byte[] b = missionInfoSavedInFile.toBytes();
            os.write(b);
        } catch (Exception ex) {
            StaticApp.toast("Error writing file: " + ex.toString());
            return false;
        } finally {
            if (os != null) {
                // Errors from close are swallowed so that they cannot replace the result already
                // reached.
                try { os.close(); } catch (Exception e) { /* ignore */ }
            }
        }

        // Get Android to register the new file so that it will appear in the file browser without having to reboot
        MediaScannerConnection.scanFile(StaticApp.getContext(), new String[]{dFile.getUri().getPath()}, null, null);

        // Go through list of known missions and see if we have one with the same name
        Mission mission = null;
        // Finds an existing entry whose name equals the cleaned name without its extension (the
        // first i-4 chars). It compares length first, then each character, case-sensitively.
        for (int j = 0; j < missions.size(); ++j) {
            Mission current = missions.get(j);
            if (current.name.length() == i-4) {
                boolean samePrefix = true;
                for (int m = 0; samePrefix && m < current.name.length(); ++m) {
                    if (n[m] != current.name.charAt(m)) {
                        samePrefix = false;
                    }
                }
                if (samePrefix) {
                    mission = current;
                    break;
                }
            }
        }

        // With no match, a new entry is appended; the list is not sorted again here.
        if (mission == null) {
            mission = new Mission();
            missions.add(mission);
            mission.name = new String(n, 0, i-4);
        }
        // The entry's content, timestamp and icon are all replaced, so re-saving under an existing
        // name refreshes that entry in place.
        mission.missionInfoSavedInFile = missionInfoSavedInFile;
        mission.timestamp = dFile.lastModified();
        mission.generateIcon();
        return true;
    }

    private void loadMissions()
    {
        missions.clear();

        StaticApp app = StaticApp.instance;

        DocFile dir = app.getGarleNoSubFolder("Missions");
        if (dir != null) {
            DocFile[] list = dir.listFiles();
            for (int i = 0; i < list.length; ++i) {
                String filename = list[i].getName();
                // Only names ending in lower-case ".csv" are loaded.
                if (filename.endsWith(".csv")) {
                    try {
                        long filelength = list[i].length();
                        // Skips empty files and files of 100 MB or more; the upper bound also
                        // keeps the int cast below in range.
                        if (0 < filelength && filelength < 100000000 /*100 MB*/) {
                            InputStream is = app.openInputStream(list[i]);
                            int flen = (int) filelength;
                            byte[] b = new byte[flen];
                            int br = 0;
                            int n;
                            try {
                                // read may return fewer bytes than asked, so the loop continues
                                // until the buffer is full or read returns 0 or -1.
                                while (br < flen && (n = is.read(b, br, flen - br)) > 0)
                                    br += n;
                            } finally {
                                // Closed in finally so a failing read still releases the stream.
                                is.close();
                            }
                            // A file is accepted only if the whole buffer is filled. A stream
                            // that ends sooner and any exception skip the file without adding a
                            // mission.
                            if (br == flen) {
                                Mission mission = new Mission();
                                mission.missionInfoSavedInFile = new MissionInfoSavedInFile();
                                // A parse exception falls through to the outer catch, so a
                                // malformed file is skipped without adding an entry.
                                mission.missionInfoSavedInFile.initializeFromBytes(b);
                                mission.generateIcon();
                                mission.timestamp = list[i].lastModified();
                                // Drops the four characters of ".csv".
                                mission.name = filename.substring(0, filename.length() - 4);
                                missions.add(mission);
                            }
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }

        Collections.sort(missions);
    }

    public void rename(Mission mission, CharSequence newName)
    {
        // Cleans newName with the same rules as saveNewMission, so a renamed entry matches the
        // file that saveNewMission would write.
        char[] n = new char[newName.length() + 4];
        int i = 0;
        {
            for (int si = 0; si < newName.length(); ++si) {
                char c = newName.charAt(si);
                if (c == '\0') {
                    break;
                } else if (c != '\\' && c != '/') {
                    n[i] = c;
                    ++i;
                }
            }
            if (i >= 4 && n[i - 4] == '.' && n[i - 3] == 'c' && n[i - 2] == 's' && n[i - 1] == 'v') {
                // correct extension is already present. we're good to go.
            } else {
                n[i] = '.';
                ++i;
                n[i] = 'c';
                ++i;
                n[i] = 's';
                ++i;
                n[i] = 'v';
                ++i;
            }
        }

        StaticApp app = StaticApp.getInstance();
        // The old file has to be looked up before mission.name is overwritten on the next line,
        // because it is found only by the old name.
        final DocFile df = app.openFileWithinGarleNoFolder("Missions", null, mission.name + ".csv", null, false);
        mission.name = String.valueOf(n, 0, i-4);
        // When the old file is not found, only the in-memory name changes.
        if (df != null) {
            df.renameTo(mission.name + ".csv");
            MediaScannerConnection.scanFile(app.getContext(), new String[]{df.getUri().getPath()}, null, null);
        }
    }

    public void delete(Mission mission)
    {
        // The entry leaves the list even if no file with its name exists.
        missions.remove(mission);

        StaticApp app = StaticApp.getInstance();

        final DocFile df = app.openFileWithinGarleNoFolder("Missions", null, mission.name + ".csv", null, false);
        if (df != null) {
            df.delete();
            MediaScannerConnection.scanFile(app.getContext(), new String[]{df.getUri().getPath()}, null, null);
        }
    }
}

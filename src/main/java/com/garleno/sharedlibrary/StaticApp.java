/*
 * Holds the process-wide state every screen reaches through static getters and public fields.
 * onCreate fills it in a fixed order: first the instance, context and main-looper handler that the
 * static helpers (getStr, toast, hasPermission, the stream openers) rely on, then the shared
 * four-thread executor, the decoded bitmaps, and finally the managers and caches, some of which
 * take those bitmaps or the executor. The user-picked document tree is kept as a Uri string in a
 * private file; onCreate reads it back and onActivityResult replaces it. Every file access under
 * that tree resolves a DocFile from the Uri and then opens a stream through the content resolver.
 */
package com.garleno.sharedlibrary;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import com.garleno.sharedlibrary.adsb.AdsbOverlay;
import com.garleno.sharedlibrary.area_definition.Area;
import com.garleno.sharedlibrary.backwards_compatibility.DocFile;
import com.garleno.sharedlibrary.color_scale.ColorScale;
import com.garleno.sharedlibrary.csv_overlay.CsvOverlayCache;
import com.garleno.sharedlibrary.elevation_map.ElevationMapManager;
import com.garleno.sharedlibrary.fire_map.FireMap;
import com.garleno.sharedlibrary.firewall.FirewallStarter;
import com.garleno.sharedlibrary.kmz.KmzCache;
import com.garleno.sharedlibrary.kmz_editor.KmzEditor;
import com.garleno.sharedlibrary.logging.FlightLogBriefCache;
import com.garleno.sharedlibrary.logging.FlightLogger;
import com.garleno.sharedlibrary.maps.ProjectedBitmapAnnotation;
import com.garleno.sharedlibrary.maps.ProjectedBitmapAnnotationParameters;
import com.garleno.sharedlibrary.mission.Missions;
import com.garleno.sharedlibrary.offline_map_management.OfflineMapDownloadManager;
import com.garleno.sharedlibrary.payload.PayloadThroughDrone;
import com.garleno.sharedlibrary.pdf.GeoPdfCache;
import com.garleno.sharedlibrary.preferences.Preferences;
import com.garleno.sharedlibrary.transects.TransectRegion;
import com.garleno.sharedlibrary.undo.UndoableActionStack;
import com.garleno.sharedlibrary.units.ImperialFpsFormatter;
import com.garleno.sharedlibrary.units.ImperialMphFormatter;
import com.garleno.sharedlibrary.units.MetricKphFormatter;
import com.garleno.sharedlibrary.units.MetricMpsFormatter;
import com.garleno.sharedlibrary.units.NauticalFormatter;
import com.garleno.sharedlibrary.units.UnitFormatter;
import com.garleno.sharedlibrary.waypoints.WaypointsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The application object shared by every screen: context, main-thread handler, the "GarleNo"
 * document folder picked by the user, preferences, unit formatters, the map's shared objects and
 * the decoded icons.
 */
public class StaticApp extends Application {
    /**
     * Assigned in onCreate, so it is null for any code that runs before the Application is
     * created.
     */
    public static StaticApp instance;
    private static Context context;
    private static Handler handler;

    /**
     * Request codes passed with the permission request and the folder picker; they must differ so
     * that each result can be told apart in onActivityResult.
     */
    private static final int REQUEST_PERMISSIONS = 4101;
    private static final int REQUEST_GARLENO_FOLDER = 4102;
    /**
     * Name of the file in the app's private files directory that holds the picked tree Uri as
     * UTF-8 text, so the choice survives a restart.
     */
    private static final String GARLENO_FOLDER_URI_FILE = "garleno_folder_uri";
    /**
     * The runtime permissions that missingPermissions checks and requestPermissions asks for.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Set by the first call to requestPermissions and never cleared, so it stays true for the rest
     * of the process.
     */
    private boolean requestedPermissions = false;
    /**
     * Null until a folder is picked or readGarleNoFolderUri finds a saved one; getGarleNoFolder
     * returns null while it is null.
     */
    private Uri garleNoFolderUri = null;

    /**
     * Display density from onCreate; a density of 2.0 means 10 dp covers 20 pixels.
     */
    public float pixelsPerDp;
    public Class<?> mainActivityClass;
    public String appName;
    public String version;
    public String packageName;
    // The only app routed into the firewall's VPN
    public String pairedAppPackage = "org.mavlink.qgroundcontrol";
    // Null means this app's own preference files
    public String externalPackageToUsePreferencesFrom = null;
    public boolean isDevelopmentTablet = false;
    public boolean isPixhawkApp = true;
    public boolean waypointActivationEnabled = false;
    public double maxMaxFlightAltitude = 500;

    public ScheduledExecutorService executorService;
    public Preferences preferences;
    public UnitFormatter unitFormatter;
    public MetricMpsFormatter metricMpsFormatter;
    public MetricKphFormatter metricKphFormatter;
    public ImperialFpsFormatter imperialFpsFormatter;
    public ImperialMphFormatter imperialMphFormatter;
    public NauticalFormatter nauticalFormatter;
    public KmzEditor kmzEditor;
    public ElevationMapManager elevationMapManager;
    public PayloadThroughDrone payload;
    public KmzCache kmzCache;
    public CsvOverlayCache csvCache;
    public GeoPdfCache geoPdfCache;
    public Missions missions;
    public WaypointsManager waypointsManager;
    public Area geofence;
    public TransectRegion transectRegion;
    public UndoableActionStack waypointsAndTransectsActionStack;
    public FlightLogger flightLogger;
    public FlightLogBriefCache flightLogBriefCache;
    public FireMap fireMap;
    public ColorScale colorScale;
    public OfflineMapDownloadManager offlineMapDownloadManager;
    public AdsbOverlay adsbOverlay;
    public ArrayList<ProjectedBitmapAnnotation> projectedVideoOverlays = new ArrayList<>();

    public Bitmap markerFlagWhite, markerFire, markerSmoke, markerHeat, markerObstruction, ignitionSphereImage;
    public Bitmap mapboxLogo, mapboxInfo, ipIcon, usbIcon, bluetoothIcon;
    public Bitmap droneImage3propsBitmap, droneImage4propsBitmap, droneImage6propsBitmap, aircraftImageMotorsOff;
    public Bitmap droneImageShadowBitmap, droneImage3propsShadowBitmap, droneImage4propsShadowBitmap, droneImage6propsShadowBitmap;
    public Bitmap droneImageSideViewBitmap, homePointImage, homePointBlackImage, compassBitmap, planeYellow, planeCyan;
    public Bitmap geofenceCornerImage, addWaypoint, activatedWaypoint, unactivatedWaypoint;

    public static StaticApp getInstance() {
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    public static Handler getHandler() {
        return handler;
    }

    /**
     * Formats args into the string resource using String.format rules; it dereferences the static
     * context, so it only works after onCreate.
     */
    public static String getStr(int resId, Object... args) {
        return context.getString(resId, args);
    }

    /**
     * Callers run on worker threads too, so the toast is always shown from the main thread.
     */
    public static void toast(final String text) {
        // Posting to the main-looper handler lets worker threads call this without touching the UI
        // from their own thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static boolean hasPermission(String permission) {
        // Any result other than PERMISSION_GRANTED counts as missing.
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A null file (no folder picked, or the file is missing) is a file not found, as the callers expect.
     */
    private static Uri uriOf(DocFile file) throws FileNotFoundException {
        // Turning a null file into FileNotFoundException lets the stream openers below share the
        // exception callers already catch.
        if (file == null) throw new FileNotFoundException();
        return file.getUri();
    }

    public static InputStream openInputStream(DocFile file) throws FileNotFoundException {
        return context.getContentResolver().openInputStream(uriOf(file));
    }

    public static OutputStream openOutputStream(DocFile file) throws FileNotFoundException {
        // Mode "wt" truncates, so writing shorter content leaves none of the old bytes behind.
        return context.getContentResolver().openOutputStream(uriOf(file), "wt");
    }

    public static OutputStream openOutputStreamAppend(DocFile file) throws FileNotFoundException {
        // Mode "wa" appends to whatever the file already holds.
        return context.getContentResolver().openOutputStream(uriOf(file), "wa");
    }

    public static ParcelFileDescriptor openInputPfd(DocFile file) throws FileNotFoundException {
        // A read-only descriptor, for readers that need the file itself rather than a stream.
        return context.getContentResolver().openFileDescriptor(uriOf(file), "r");
    }

    /**
     * The folder the user is asked to pick in the system folder picker.
     */
    public static String getGarleNoFolderPathRelativeToRoot() {
        return "Documents/GarleNo";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // These three come first because everything built later in this method can reach them
        // through the static getters.
        instance = this;
        context = getApplicationContext();
        handler = new Handler(Looper.getMainLooper());
        pixelsPerDp = getResources().getDisplayMetrics().density;
        appName = getString(R.string.app_name);
        packageName = getPackageName();
        try {
            // A missing package falls back to the version string resource.
            version = getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = getString(R.string.app_version);
        }
        // Restores the folder chosen in an earlier run before any screen checks
        // hasGarleNoFolderPermission.
        garleNoFolderUri = readGarleNoFolderUri();

        // One pool of four threads is shared by the KMZ, CSV and GeoPDF caches, the elevation
        // manager and background jobs such as the manual download.
        executorService = Executors.newScheduledThreadPool(4);

        // The icons are decoded here, before the constructors below, because WaypointsManager and
        // Area receive some of them as arguments.
        markerFlagWhite = decode(R.drawable.flag_white_icon);
        markerFire = decode(R.drawable.fire_icon);
        markerSmoke = decode(R.drawable.smoke_icon);
        markerHeat = decode(R.drawable.heat_icon);
        markerObstruction = decode(R.drawable.obstruction_icon);
        ignitionSphereImage = decode(R.drawable.ignition_sphere_icon);
        mapboxLogo = decode(R.drawable.mapbox_logo);
        mapboxInfo = decode(R.drawable.mapbox_info);
        ipIcon = decode(R.drawable.ip_icon);
        usbIcon = decode(R.drawable.usb_icon);
        bluetoothIcon = decode(R.drawable.bluetooth_icon);
        droneImage3propsBitmap = decode(R.drawable.drone_3props);
        droneImage4propsBitmap = decode(R.drawable.drone_4props);
        droneImage6propsBitmap = decode(R.drawable.drone_6props);
        aircraftImageMotorsOff = decode(R.drawable.aircraft_motors_off);
        droneImageShadowBitmap = decode(R.drawable.drone_shadow);
        droneImage3propsShadowBitmap = decode(R.drawable.drone_3props_shadow);
        droneImage4propsShadowBitmap = decode(R.drawable.drone_4props_shadow);
        droneImage6propsShadowBitmap = decode(R.drawable.drone_6props_shadow);
        droneImageSideViewBitmap = decode(R.drawable.drone_side_view);
        homePointImage = decode(R.drawable.home_point);
        homePointBlackImage = decode(R.drawable.home_point_black);
        compassBitmap = decode(R.drawable.compass);
        planeYellow = decode(R.drawable.plane_yellow);
        planeCyan = decode(R.drawable.plane_cyan);
        geofenceCornerImage = decode(R.drawable.geofence_corner);
        addWaypoint = decode(R.drawable.add_waypoint);
        activatedWaypoint = decode(R.drawable.activated_waypoint);
        unactivatedWaypoint = decode(R.drawable.unactivated_waypoint);

        // Preferences.apply() reads the formatters and the KMZ cache
        metricMpsFormatter = new MetricMpsFormatter();
        metricKphFormatter = new MetricKphFormatter();
        imperialFpsFormatter = new ImperialFpsFormatter();
        imperialMphFormatter = new ImperialMphFormatter();
        nauticalFormatter = new NauticalFormatter();
        kmzCache = new KmzCache(executorService);
        // Reads externalPackageToUsePreferencesFrom as it stands at this point, which is null
        // unless it was changed earlier.
        preferences = new Preferences(externalPackageToUsePreferencesFrom);

        // A single undo stack is handed to both the waypoints and the transect region, so undo and
        // redo span edits to both in one history.
        waypointsAndTransectsActionStack = new UndoableActionStack();
        waypointsManager = new WaypointsManager(activatedWaypoint, unactivatedWaypoint, waypointsAndTransectsActionStack);
        transectRegion = new TransectRegion(waypointsAndTransectsActionStack);
        geofence = new Area(geofenceCornerImage, Color.WHITE);
        kmzEditor = new KmzEditor();
        csvCache = new CsvOverlayCache(executorService);
        geoPdfCache = new GeoPdfCache(executorService);
        elevationMapManager = new ElevationMapManager(executorService);
        payload = new PayloadThroughDrone();
        missions = new Missions();
        flightLogger = new FlightLogger();
        flightLogBriefCache = new FlightLogBriefCache();
        fireMap = new FireMap();
        colorScale = new ColorScale();
        offlineMapDownloadManager = new OfflineMapDownloadManager();
        adsbOverlay = new AdsbOverlay();
        ProjectedBitmapAnnotationParameters.loadProjections();
    }

    /**
     * BitmapFactory returns null for a resource it cannot decode, so any of the icon fields can be
     * null in that case.
     */
    private Bitmap decode(int drawableId) {
        return BitmapFactory.decodeResource(getResources(), drawableId);
    }

    public boolean requestedPermissions() {
        return requestedPermissions;
    }

    public void requestPermissions(Activity activity) {
        // Set before anything else, so the flag reads true even when no dialog ends up being
        // shown.
        requestedPermissions = true;
        // The firewall for the paired app runs once the user consents to its VPN
        FirewallStarter.askUserForVpnPermission(activity);
        // Only permissions that are not yet granted are requested; when all are granted no system
        // dialog opens.
        List<String> missing = missingPermissions();
        if (!missing.isEmpty()) {
            activity.requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    public List<String> missingPermissions() {
        // Follows the order of PERMISSIONS; empty when everything is granted.
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (!hasPermission(permission)) missing.add(permission);
        }
        return missing;
    }

    public boolean hasGarleNoFolderPermission() {
        // False before a folder is picked, and also when the saved Uri no longer resolves to a
        // directory.
        DocFile root = getGarleNoFolder();
        return root != null && root.isDirectory();
    }

    public void requestGarleNoFolderPermission(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The persistable flag is what lets onActivityResult take a permission that lasts across
        // restarts; the picked tree reaches this class only when the activity forwards its result
        // to onActivityResult.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_GARLENO_FOLDER);
    }

    /**
     * Keeps the tree the user picked as the GarleNo folder, across restarts.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent resultIntent) {
        // The firewall sees every result before the filter below, so its VPN consent is handled
        // whatever the request code.
        FirewallStarter.onActivityResult(activity, requestCode, resultCode);
        // A cancelled pick or a result without data leaves the previous folder in place.
        if (requestCode != REQUEST_GARLENO_FOLDER || resultCode != Activity.RESULT_OK || resultIntent == null || resultIntent.getData() == null) {
            return;
        }
        Uri uri = resultIntent.getData();
        try {
            // A failure is only logged; the Uri is still kept and saved below, so it is used at
            // least for the current run.
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException e) {
            Log.e("StaticApp", "persisting folder permission", e);
        }
        garleNoFolderUri = uri;
        // FileOutputStream truncates by default, so the file holds only the latest Uri.
        try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), GARLENO_FOLDER_URI_FILE))) {
            out.write(uri.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e("StaticApp", "saving folder", e);
        }
    }

    private Uri readGarleNoFolderUri() {
        File file = new File(getFilesDir(), GARLENO_FOLDER_URI_FILE);
        if (!file.exists()) return null;
        try (FileInputStream in = new FileInputStream(file)) {
            // The whole file is read at once into a buffer sized from its length.
            byte[] data = new byte[(int) file.length()];
            int n = in.read(data);
            // Math.max guards against read returning -1, which would otherwise make the String
            // constructor throw.
            return Uri.parse(new String(data, 0, Math.max(n, 0), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any read or parse failure is treated the same as never having picked a folder.
            return null;
        }
    }

    private DocFile getGarleNoFolder() {
        if (garleNoFolderUri == null) return null;
        try {
            // Any exception while resolving the tree yields null, which callers treat as no
            // folder.
            return DocFile.fromTreeUri(this, garleNoFolderUri);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Finds fileName (a file or a folder) within the GarleNo folder or its sub folders, creating
     * the sub folders and the file when create is set. Null when it is missing or the folder has
     * not been picked.
     */
    public DocFile openFileWithinGarleNoFolder(String subFolder, String subSubFolder, String fileName, String mimeIfCreate, boolean create) {
        // A null or non-existent root ends the lookup at once, with or without create.
        DocFile dir = getGarleNoFolder();
        if (dir == null || !dir.exists()) return null;
        // Null names are skipped, so (null, null, name) looks in the root and ("A", null, name)
        // looks in A; a name that exists but is a file makes the whole lookup return null.
        for (String name : new String[]{subFolder, subSubFolder}) {
            if (name == null) continue;
            DocFile next = dir.findFile(name);
            if (next == null && create) next = dir.createDirectory(name);
            if (next == null || !next.isDirectory()) return null;
            dir = next;
        }
        DocFile file = dir.findFile(fileName);
        if (file == null && create) {
            // A missing or empty MIME type falls back to application/octet-stream; without create
            // a missing file simply returns null.
            file = dir.createFile(mimeIfCreate == null || mimeIfCreate.isEmpty() ? "application/octet-stream" : mimeIfCreate, fileName);
        }
        return file;
    }

    public DocFile getGarleNoSubFolder(String name) {
        DocFile root = getGarleNoFolder();
        if (root == null || !root.exists()) return null;
        DocFile dir = root.findFile(name);
        // Unlike openFileWithinGarleNoFolder, the sub folder is always created when missing; an
        // existing entry of that name that is a file gives null.
        if (dir == null) dir = root.createDirectory(name);
        return dir != null && dir.isDirectory() ? dir : null;
    }

    /**
     * This app is built for the Ignis payload, so its controls, settings and log columns are on.
     */
    public boolean isPayloadEnabled() {
        return true;
    }

    public void generateCrashReport(Exception e) {
        Log.e("StaticApp", "crash report", e);
        // The full stack trace, including causes, is rendered to text and handed to ExternalFlags
        // under the name crash_report.txt.
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        ExternalFlags.set("crash_report.txt", text.toString());
    }

    /**
     * The payload clears its drop locations on its next control pass.
     */
    public void clearDropLocations() {
        ExternalFlags.set("clear_drop_locations");
    }

    public void viewEula(Activity activity) {
        // WebViewActivity reads the page address from the "URL" extra set here.
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("URL", "https://vendor.example/permalinks/privacy.html");
        activity.startActivity(intent);
    }
}

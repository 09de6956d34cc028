package com.garleno.ignispixhawk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import stubs.storage.DirectoryDocumentsProvider;

/**
 * Does the host's part around the app: opens activities the app starts and hands their results
 * back, creates and starts its services, answers the system folder and document pickers with the
 * stand-in storage, grants the permissions the manifest asks for, and clicks, types and taps as a
 * user would.
 */
public class Host {
    public final File storage;
    private final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final java.util.HashSet<Activity> unstarted = new java.util.HashSet<>();
    /** The request code each activity of the stack was started for, -1 for none. */
    private final ArrayList<Integer> requestCodes = new ArrayList<>();
    /** The app's services the host created and started, as Android would. */
    public static final ArrayList<org.robolectric.android.controller.ServiceController<?>> services = new ArrayList<>();
    /** The file the user picks in the system's document picker, a path within storage. */
    public String documentToPick;
    /** What the app asked the system to open outside itself (settings pages, web pages). */
    public final ArrayList<Intent> external = new ArrayList<>();
    /** The data of the last activity that finished with RESULT_OK, else null. */
    public Intent lastResult;

    /** The app of the previous test in this JVM: its sockets and worker threads outlive it. */
    private static IgnisPixhawkApplication previousApp;
    private Bitmap frame;

    public Host() throws Exception {
        if (previousApp != null && previousApp != IgnisPixhawkApplication.getInstance()) {
            previousApp.mavlinkDrone.disconnect();
            previousApp.executorService.shutdownNow();
        }
        previousApp = IgnisPixhawkApplication.getInstance();
        for (org.robolectric.android.controller.ServiceController<?> service : services) service.destroy();
        services.clear();
        // Animations off, as the device setting: a Switch set on every render frame restarts its
        // thumb animation, which keeps the paused looper from ever going idle
        android.animation.ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 0f);
        storage = Files.createTempDirectory("storage").toFile();
        DirectoryDocumentsProvider.root = storage;
        ProviderInfo info = new ProviderInfo();
        info.authority = DirectoryDocumentsProvider.AUTHORITY;
        info.grantUriPermissions = true;
        info.exported = true;
        Robolectric.buildContentProvider(DirectoryDocumentsProvider.class).create(info);
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (packageInfo.requestedPermissions != null) shadowOf(app).grantPermissions(packageInfo.requestedPermissions);
        // The user has already consented to the app's VPN
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
    }

    public Activity open(Class<? extends Activity> activityClass, Intent intent) {
        return open(activityClass, intent, -1);
    }

    private Activity open(Class<? extends Activity> activityClass, Intent intent, int requestCode) {
        intent.setClass(RuntimeEnvironment.getApplication(), activityClass);
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
        requestCodes.add(requestCode);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).create();
        // As on Android, an activity that finished in onCreate is not started: follow() destroys it
        if (controller.get().isFinishing()) unstarted.add(controller.get());
        else controller.start().postCreate(null).resume().visible();
        stack.add(controller);
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * Lets time pass on the main looper (render() runs every 50 ms) while real threads work, then
     * follows the activities the app started or finished.
     */
    public void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
            drawFrame();
            if (System.currentTimeMillis() < end) SystemClock.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** The display draws the window on each frame; views such as the map apply gestures as they draw. */
    private void drawFrame() {
        View root = top() == null ? null : top().getWindow().getDecorView();
        if (root == null || root.getWidth() <= 0 || root.getHeight() <= 0) return;
        if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
            frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        }
        root.draw(new Canvas(frame));
    }

    @SuppressWarnings("unchecked")
    private void follow() {
        for (int guard = 0; guard < 20; guard++) {
            Activity top = top();
            if (top == null) return;
            ShadowActivity shadow = shadowOf(top);
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            if (started != null) {
                Intent intent = started.intent;
                if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(intent.getAction())) {
                    // The user picks Documents/GarleNo in the folder picker
                    new File(storage, "Documents/GarleNo").mkdirs();
                    Intent result = new Intent().setData(DirectoryDocumentsProvider.treeUri("Documents/GarleNo"));
                    shadow.callOnActivityResult(started.requestCode, Activity.RESULT_OK, result);
                } else if (Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction()) && documentToPick != null) {
                    Intent result = new Intent().setData(android.provider.DocumentsContract.buildDocumentUri(DirectoryDocumentsProvider.AUTHORITY, documentToPick));
                    shadow.callOnActivityResult(started.requestCode, Activity.RESULT_OK, result);
                } else if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(top.getPackageName())) {
                    external.add(intent);
                } else {
                    try {
                        open((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent, started.requestCode);
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                }
                continue;
            }
            if (top.isFinishing() && stack.size() > 0) {
                ActivityController<? extends Activity> finished = stack.remove(stack.size() - 1);
                (unstarted.remove(top) ? finished : finished.pause().stop()).destroy();
                int requestCode = requestCodes.remove(requestCodes.size() - 1);
                lastResult = shadow.getResultCode() == Activity.RESULT_OK ? shadow.getResultIntent() : null;
                // An activity started for a result hands it to the one that started it
                if (!stack.isEmpty() && requestCode >= 0) shadowOf(top()).callOnActivityResult(requestCode, shadow.getResultCode(), shadow.getResultIntent());
                if (!stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
                continue;
            }
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null && service.getComponent() != null) {
                try {
                    services.add(Robolectric.buildService((Class<? extends android.app.Service>) Class.forName(service.getComponent().getClassName()), service).create().startCommand(0, services.size() + 1));
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                continue;
            }
            return;
        }
    }

    /**
     * The view with this id name, else the first shown view with this text.
     */
    public View find(String nameOrText) {
        Activity top = top();
        int id = top.getResources().getIdentifier(nameOrText, "id", top.getPackageName());
        View view = id != 0 ? top.findViewById(id) : null;
        if (view == null) view = findText(top.getWindow().getDecorView(), nameOrText, false);
        return view != null ? view : findText(top.getWindow().getDecorView(), nameOrText, true);
    }

    private static View findText(View view, String text, boolean ignoreCase) {
        if (view instanceof TextView && view.isShown()) {
            String shown = ((TextView) view).getText().toString().trim();
            if (ignoreCase ? text.equalsIgnoreCase(shown) : text.equals(shown)) return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text, ignoreCase);
                if (found != null) return found;
            }
        }
        return null;
    }

    public void click(String nameOrText) {
        View view = find(nameOrText);
        if (view == null) throw new AssertionError("no view " + nameOrText + " on " + top().getClass().getSimpleName());
        if (!view.isShown()) throw new AssertionError(nameOrText + " is not shown on " + top().getClass().getSimpleName());
        // A label inside a row: the row takes the click
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle(100);
    }

    /**
     * Types into the field with this id name, or into the field of the row with this title
     * (opening the row first).
     */
    public void type(String name, String text) {
        View found = find(name);
        if (!(found instanceof EditText)) {
            View row = found;
            while (!row.isClickable() && row.getParent() instanceof View) row = (View) row.getParent();
            if (firstEditText(row) == null || !firstEditText(row).isShown()) {
                row.performClick();
                idle(100);
            }
            found = firstEditText(row);
        }
        EditText view = (EditText) found;
        view.setText(text);
        view.onEditorAction(view.getImeOptions());
        idle(100);
    }

    /**
     * Moves the slider of the row with this title (opening the row first) to a position; a
     * negative position only opens the row.
     */
    public android.widget.SeekBar slide(String rowTitle, int progress) {
        View row = find(rowTitle);
        while (!row.isClickable() && row.getParent() instanceof View) row = (View) row.getParent();
        if (first(row, android.widget.SeekBar.class) == null || !first(row, android.widget.SeekBar.class).isShown()) {
            row.performClick();
            idle(100);
        }
        android.widget.SeekBar slider = first(row, android.widget.SeekBar.class);
        if (progress >= 0) slider.setProgress(progress);
        idle(100);
        return slider;
    }

    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static EditText firstEditText(View view) {
        if (view instanceof EditText && view.getVisibility() == View.VISIBLE) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * A finger down and up at x,y within the view, as a tap: lifted at once, since a tap must end
     * within 200 ms of wall time and a busy machine can spend that on one idle step.
     */
    public void tap(String name, float x, float y) {
        View view = find(name);
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    /**
     * One finger held down at x,y, then moved by dx,dy and held for holdMillis before it lifts.
     */
    public void drag(String name, float x, float y, float dx, float dy, long holdMillis) {
        View view = find(name);
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(300);
        view.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        idle(holdMillis);
        view.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle(100);
    }

    /**
     * Two fingers down either side of x,y, distance apart, then spread to toDistance and held for
     * holdMillis before they lift.
     */
    public void pinch(String name, float x, float y, float distance, float toDistance, long holdMillis) {
        View view = find(name);
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x - distance / 2, y, 0));
        view.dispatchTouchEvent(twoFingers(time, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, distance));
        idle(300);
        view.dispatchTouchEvent(twoFingers(time, MotionEvent.ACTION_MOVE, x, y, toDistance));
        idle(holdMillis);
        view.dispatchTouchEvent(twoFingers(time, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, toDistance));
        view.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x - toDistance / 2, y, 0));
        idle(100);
    }

    private static MotionEvent twoFingers(long downTime, int action, float x, float y, float distance) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + (i == 0 ? -distance / 2 : distance / 2);
            coords[i].y = y;
        }
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    public void back() {
        top().onBackPressed();
        idle(100);
    }

    /**
     * Each shown TextView as "id: text", one a line.
     */
    public String screenText() {
        StringBuilder out = new StringBuilder();
        appendText(top().getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void appendText(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            String name = view.getId() > 0 ? safeName(view) : "";
            out.append(name).append(": ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) appendText(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static void hideEmptyTextureViews(View view, ArrayList<View> hidden) {
        if (view instanceof android.view.TextureView && view.getVisibility() == View.VISIBLE && !((android.view.TextureView) view).isAvailable()) {
            view.setVisibility(View.INVISIBLE);
            hidden.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) hideEmptyTextureViews(((ViewGroup) view).getChildAt(i), hidden);
        }
    }

    private static String safeName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A TextureView with no surface yet shows nothing on a device; here it would paint white, so it
     * is left out of the picture.
     */
    public void screenshot(File file) throws Exception {
        View root = top().getWindow().getDecorView();
        ArrayList<View> hidden = new ArrayList<>();
        hideEmptyTextureViews(root, hidden);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        for (View view : hidden) view.setVisibility(View.VISIBLE);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

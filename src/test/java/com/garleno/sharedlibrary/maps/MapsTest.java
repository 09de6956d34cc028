/*
 * Checks MapAnnotationLayers and MapAnnotation click handling on plain objects, then the overlay
 * viewer's map through the Mapbox fragment found by its tag. Box annotations log their draws and
 * hit only a vertical strip of x values, so which box gets a click depends on x alone. press
 * builds a PointerHandler that forwards down and up to the annotation under test and stores it in
 * the caller's array, so later MOVE and UP events reach the same handler. The click rules tested
 * are position, drag distance and hold time.
 */
package com.garleno.sharedlibrary.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.garleno.ignispixhawk.Host;
import com.garleno.sharedlibrary.PointerHandler;
import com.garleno.sharedlibrary.overlays.OverlayViewerActivity;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.maps.SupportMapFragment;
import com.mapbox.mapboxsdk.style.layers.LineLayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class MapsTest {
    /** An annotation covering one box of canvas pixels that records what happens to it. */
    static class Box extends MapAnnotation {
        /**
         * Name written to the log and click lists to show which box acted.
         */
        final String name;
        final List<String> log;
        /**
         * Used both as the strip's x range and as the numbers given to its bounds.
         */
        final float left, right;

        Box(String name, List<String> log, float left, float right) {
            this.name = name;
            this.log = log;
            this.left = left;
            this.right = right;
        }

        @Override
        public void draw(Canvas canvas, MapCanvasProjection projection) {
            log.add("draw " + name);
        }

        @Override
        public LatLngBounds getLatLngBounds() {
            // The test's union asserts read the second argument as east and the third as south:
            // low (0, 100) supplies east 100, and high and low supply south 0 - 1 = -1.
            return new LatLngBounds(left, right, left - 1, right - 1);
        }

        @Override
        public boolean isInsideAnnotation(float x, float y, MapCanvasProjection projection) {
            // Half-open strip on x only; y and the projection are ignored.
            return x >= left && x < right;
        }
    }

    /**
     * Shared projection handed to every call; Box's own methods ignore it.
     */
    private final MapCanvasProjection projection = new MapCanvasProjection(0, 0, 0, 0, 100, 100);

    /** A pointer pressed at x,y through the project's own pointer handling, handed on to a layer. */
    private static PointerHandler.PointerInfo press(PointerHandler[] handler, MapAnnotation target, MapCanvasProjection projection, float x) {
        // A one-slot array lets the anonymous handler hand the down pointer back, since captured
        // locals must be effectively final.
        final PointerHandler.PointerInfo[] down = new PointerHandler.PointerInfo[1];
        handler[0] = new PointerHandler() {
            // Moves are ignored here, so only the press and release reach the annotation.
            public void somePointersMoved(PointerInfos p) {}
            public void pointerDown(PointerInfo p) { down[0] = p; target.pointerDown(p, projection); }
            public void pointerUp(PointerInfo p) { target.pointerUp(p, projection); }
        };
        // Every press is at y=5 and time 0; only x varies.
        handler[0].handle(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        return down[0];
    }

    @Test
    public void layersDrawInOrderAndGiveThePointerToTheTopmostTaker() {
        List<String> log = new ArrayList<>();
        MapAnnotationLayers layers = new MapAnnotationLayers();
        Box high = new Box("high", log, 0, 50), low = new Box("low", log, 0, 100), mid = new Box("mid", log, 60, 70);
        layers.add(high, 3);
        layers.add(low, 1);
        layers.add(mid, 2);
        // Box.draw ignores the canvas, so null is enough; drawing runs from layer 1 up to 3,
        // leaving the topmost last.
        layers.draw(null, projection);
        assertEquals(Arrays.asList("draw low", "draw mid", "draw high"), log);

        LatLngBounds bounds = layers.getLatLngBounds();
        assertEquals(100, bounds.lngEast, 0);
        assertEquals(-1, bounds.latSouth, 0);

        // A click at x=10 lies in high and low: only the topmost one, high, is clicked
        List<String> clicks = new ArrayList<>();
        for (Box box : new Box[]{high, low, mid}) {
            box.onClickListener = new OnClickListener() {
                public void onClick(float x, float y, MapCanvasProjection p) { clicks.add(box.name); }
            };
        }
        PointerHandler[] handler = new PointerHandler[1];
        // x=10 is inside high [0,50) and low [0,100) but not mid [60,70).
        press(handler, layers, projection, 10);
        handler[0].handle(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 5, 0));
        assertEquals(Arrays.asList("high"), clicks);

        // remove reports true while the box is held and false once it is gone.
        assertTrue(layers.remove(high));
        assertFalse(layers.remove(high));
        press(handler, layers, projection, 10);
        handler[0].handle(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 5, 0));
        // With high gone, low is the topmost box at x=10.
        assertEquals(Arrays.asList("high", "low"), clicks);
    }

    @Test
    public void anAnnotationIsClickedOnlyByAQuickTapInsideIt() throws Exception {
        List<String> clicks = new ArrayList<>();
        Box box = new Box("box", new ArrayList<>(), 0, 50);
        box.onClickListener = new OnClickListener() {
            public void onClick(float x, float y, MapCanvasProjection p) { clicks.add(x + "," + y); }
        };
        PointerHandler[] handler = new PointerHandler[1];
        // Outside: nothing
        press(handler, box, projection, 80);
        handler[0].handle(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 80, 5, 0));
        // Inside but dragged far: nothing
        press(handler, box, projection, 10);
        // The finger is dragged to (400,300), far beyond any tap distance.
        handler[0].handle(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 400, 300, 0));
        handler[0].handle(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 400, 300, 0));
        // Inside, held too long: nothing
        press(handler, box, projection, 10);
        // A 250 ms hold counts as too long for a tap here.
        Thread.sleep(250);
        handler[0].handle(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 5, 0));
        assertTrue(clicks.isEmpty());
        // Inside, quick: a click where the finger left
        press(handler, box, projection, 10);
        // The release at (12,6) is still in the box and close to the press, so the click reports
        // the release point, printed as floats: "12.0,6.0".
        handler[0].handle(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 12, 6, 0));
        assertEquals(Arrays.asList("12.0,6.0"), clicks);
    }

    @Test
    public void aMapShowsItsEmbeddedOverlayThroughTheRenderer() throws Exception {
        Host host = new Host();
        ArrayList<LatLng> line = new ArrayList<>(Arrays.asList(new LatLng(45.5, -73.6), new LatLng(45.6, -73.5)));
        // The viewer reads this static field when it opens, so it must be set first.
        OverlayViewerActivity.annotation = new MapPolyline(line);
        host.open(OverlayViewerActivity.class, new Intent());
        host.idle(500);
        SupportMapFragment fragment = (SupportMapFragment) ((OverlayViewerActivity) host.top()).getSupportFragmentManager().findFragmentByTag("com.mapbox.map");
        Style style = fragment.mapboxMap.style;
        // The polyline becomes one LineLayer, and its source id must be registered in the style.
        assertEquals(1, style.layers.size());
        assertTrue(style.layers.get(0) instanceof LineLayer);
        assertTrue(style.sources.containsKey(style.layers.get(0).sourceId));
        // The map was moved to the overlay
        assertTrue(fragment.mapboxMap.cameraPosition.target.getLatitude() > 45.4);
        // Touching the map toggles the overlay off
        host.tap("map", 100, 100);
        assertEquals(0, style.layers.size());
    }
}

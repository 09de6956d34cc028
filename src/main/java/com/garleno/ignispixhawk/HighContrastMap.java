/*
 * Draws a live top-down map of the drone and its home point on a plain canvas, reading the
 * application's shared drone object on every frame. Each onDraw reads the drone and home
 * coordinates and picks a view center that sits on home while the drone is close and moves to the
 * drone as it leaves. It then sets a zoom that fits a fixed 10 m span, projects both points to
 * pixels, and draws a tether line, the home marker and the drone image. Touch handling turns a
 * short press into a call on the public click listener.
 */
package com.garleno.ignispixhawk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garleno.sharedlibrary.Drone;
import com.garleno.sharedlibrary.DroneMapAnnotation;
import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.maps.MapCanvasProjection;
import com.garleno.sharedlibrary.maps.MapMarker;

public class HighContrastMap extends View
{
    /**
     * Read once at construction, so the application instance must already exist when the view is
     * created; the home marker field below dereferences it during field initialization.
     */
    IgnisPixhawkApplication app = IgnisPixhawkApplication.getInstance();

    // Fixed paint (to avoid allocating new objects)
    Paint paint = new Paint();

    // Touch detection
    private long onTouchDownTimestamp = 0;
    /**
     * Set by callers; onTouchEvent calls it for a short press and skips it while null.
     */
    public OnClickListener onClickListener = null;

    // Map projection
    private MapCanvasProjection projection = new MapCanvasProjection(0, 0, 0, 0, 200, 100);

    private DroneMapAnnotation droneMapAnnotation = new DroneMapAnnotation();
    private MapMarker homeMapAnnotation = new MapMarker(0, 0).anchorCenter().iconScale(2.0f).icon(app.homePointBlackImage);
    /**
     * Reusable output buffer for latLngToXY, so drawing allocates nothing per frame; each result
     * is copied into locals before the next call overwrites it.
     */
    private float[] scratchpadXy = new float[2];

    {
        // The instance initializer runs before every constructor body, so each of the four
        // constructors gets a black paint for the tether line.
        paint.setColor(Color.BLACK);
    }

    public HighContrastMap(Context context) {
        super(context);
        initialize();
    }

    public HighContrastMap(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public HighContrastMap(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public HighContrastMap(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    /**
     * Shared by all four constructors; with a pixelsPerDp of 3 the text size becomes 60 px and the
     * stroke 6 px wide.
     */
    private void initialize() {
        // Scale paint with screen density
        paint.setTextSize(20 * app.pixelsPerDp);
        paint.setStrokeWidth(2 * app.pixelsPerDp);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getActionMasked();

        switch(action)
        {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                // A second finger going down restarts the timer, so the press is measured from the
                // most recent touch down.
                onTouchDownTimestamp = System.currentTimeMillis();
                break;
            // Any up event, including one finger of several lifting, fires the listener if less
            // than 500 ms passed since the last down; a press held 500 ms or longer is ignored.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // A short press counts as a click
                if(System.currentTimeMillis() - onTouchDownTimestamp < 500 && onClickListener != null)
                {
                    onClickListener.onClick(this);
                }
                break;
            default:
                // Ignore other actions
                break;
        }

        // Returning true for every action, including ACTION_DOWN, keeps Android delivering the
        // rest of the gesture to this view, which the up-event timing depends on.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Try to be whatever size is specified
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecified = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecified = MeasureSpec.getSize(heightMeasureSpec);

        // The modes are read but not used: the view takes the spec sizes as given in every mode.
        setMeasuredDimension(widthSpecified, heightSpecified);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // Update projection size
        projection.updateCanvasWidth(getWidth(), getHeight());

        // Lock in drone condition
        Drone drone = app.mavlinkDrone;
        // NaN coordinates are replaced by 0 so the projection math stays finite; the map then
        // centers near latitude 0, longitude 0.
        double droneLatitude = drone.getDroneLatitude();
        if(Double.isNaN(droneLatitude))
        {
            droneLatitude = 0;
        }
        double droneLongitude = drone.getDroneLongitude();
        if(Double.isNaN(droneLongitude))
        {
            droneLongitude = 0;
        }
        double droneMercatorX = MapCanvasProjection.unitMercatorX(droneLongitude);
        double droneMercatorY = MapCanvasProjection.unitMercatorY(droneLatitude);

        // Lock in home position
        double homeLatitude = drone.getHomeLatitude();
        if(Double.isNaN(homeLatitude))
        {
            homeLatitude = 0;
        }
        double homeLongitude = drone.getHomeLongitude();
        if(Double.isNaN(homeLongitude))
        {
            homeLongitude = 0;
        }
        double homeMercatorX = MapCanvasProjection.unitMercatorX(homeLongitude);
        double homeMercatorY = MapCanvasProjection.unitMercatorY(homeLatitude);

        // Find dead zone
        // Within 5 m of home the view centers on home, blending toward the drone over the next 5 m.
        double deadZonePercent = (LatLngToMeters.distanceBetween(droneLatitude, droneLongitude, homeLatitude, homeLongitude) - 5) / 5;
        // Clamping keeps the blend in 0..1: 3 m gives -0.4, set to 0, so the view sits on home;
        // 7.5 m gives 0.5, halfway; 12 m gives 1.4, set to 1, so the view follows the drone.
        if(deadZonePercent > 1)
        {
            deadZonePercent = 1;
        }
        else if(deadZonePercent < 0)
        {
            deadZonePercent = 0;
        }
        double homePercent = 1 - deadZonePercent;

        // Position by home position when inside dead zone
        double displayMercatorX = deadZonePercent*droneMercatorX + homePercent*homeMercatorX;
        double displayMercatorY = deadZonePercent*droneMercatorY + homePercent*homeMercatorY;
        double displayLatitude = MapCanvasProjection.latitudeFromUnitMercatorY(displayMercatorY);
        double displayLongitude = MapCanvasProjection.longitudeFromUnitMercatorX(displayMercatorX);
        double displayedMetersPerWindowSmallerDim = 10;

        // Adjust zoom so the displayed distance spans 80% of the smaller dimension
        double smallerDim = getWidth() < getHeight() ? getWidth() : getHeight();
        // Example: an 800 by 500 px view has smallerDim 500, so 10 m over 400 px gives 0.025 m per
        // px and 20 m across the full width, which is turned into a zoom level at the display
        // latitude.
        double metersPerPixel = displayedMetersPerWindowSmallerDim/(smallerDim*0.8);
        double metersPerWindowWidth = metersPerPixel*getWidth();
        double zoom = MapCanvasProjection.zoomForMetersPerWindowWidthAtLatitude(metersPerWindowWidth, displayLatitude);
        projection.updateCameraPosition(displayLatitude, displayLongitude, zoom,0);

        // Lock in drone position
        projection.latLngToXY(droneLatitude, droneLongitude, displayLongitude, scratchpadXy, 0);
        // Copied out now because the home projection reuses the same buffer.
        float droneX = scratchpadXy[0];
        float droneY = scratchpadXy[1];

        // Lock in home position
        projection.latLngToXY(homeLatitude, homeLongitude, displayLongitude, scratchpadXy, 0);
        float homeX = scratchpadXy[0];
        float homeY = scratchpadXy[1];

        // Draw tether between drone and home
        float dx = droneX - homeX;
        float dy = droneY - homeY;
        double distanceDronePx = Math.sqrt(dx*dx + dy*dy);
        // (Only draw tether if not within the space of the shadow image.)
        double centerRadiusPx = 2*app.droneImage6propsShadowBitmap.getWidth() / 2;
        if(distanceDronePx > centerRadiusPx)
        {
            // We know that the drone is further away from home than centerRadiusPx
            double percentHome = centerRadiusPx / distanceDronePx;
            double percentDrone = 1 - percentHome;
            float startX = (float)(percentHome*homeX + percentDrone*droneX);
            float startY = (float)(percentHome*homeY + percentDrone*droneY);
            canvas.drawLine(startX, startY, homeX, homeY, paint);
        }

        // Draw home point
        homeMapAnnotation.moveTo(homeLatitude, homeLongitude);
        homeMapAnnotation.draw(canvas, projection);

        // Draw drone with appropriate heading
        if(drone.isMotorsOn())
        {
            if(drone.getNumPropellers() == 6)
            {
                droneMapAnnotation.setParameters(app.droneImage6propsShadowBitmap, droneLatitude, droneLongitude, drone.getPitch(), drone.getRoll(), drone.getYaw(), 2);
            }
            else
            {
                droneMapAnnotation.setParameters(app.droneImage4propsShadowBitmap, droneLatitude, droneLongitude, drone.getPitch(), drone.getRoll(), drone.getYaw(), 2);
            }
        }
        else
        {
            droneMapAnnotation.setParameters(app.droneImageShadowBitmap, droneLatitude, droneLongitude, drone.getPitch(), drone.getRoll(), drone.getYaw(), 2);
        }
        droneMapAnnotation.draw(canvas, projection);

        // Invalidating from onDraw schedules another draw right away, so the map keeps redrawing
        // and follows telemetry without any external refresh.
        invalidate();
    }
}

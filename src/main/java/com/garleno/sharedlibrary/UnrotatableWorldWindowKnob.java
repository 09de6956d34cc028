/*
 * Maps between a screen window and a rectangular world that one or two touch pointers pan and
 * zoom, without rotation. addPointer, somePointersMoved and removePointer turn pointers into a
 * knob, which is a center and a diameter. manipulateKnob keeps the world point under that center
 * fixed while scaling by the ratio of old to new diameter, and it records a fling velocity that
 * update later decays with friction once the knob is released. Changes made through the size
 * setters, setPadding, focusOn, zoomAllTheWayOut, knob moves and update end in
 * enforceSizeConstraints, which limits zoom-out and keeps the world filling or centered in the
 * padded window. Those limits apply only once all window and world sizes are positive.
 */
package com.garleno.sharedlibrary;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;

public class UnrotatableWorldWindowKnob
{
    //CREATOR SHOULD CALL THESE TO MAKE SURE MINIMUM AND MAXIMUM SIZES FOR THE WINDOW ARE CORRECT
    public void setWindowSize(float windowWidth, float windowHeight)
    {
        // Sizes are in window units, the same units as pointer coordinates. Constraints are
        // re-applied at once, so a resize can change the zoom and the position.
        this.windowWidth = windowWidth;
        this.windowHeight = windowHeight;
        enforceSizeConstraints();

    }
    public void setWorldSize(float worldWidth, float worldHeight)
    {
        // The world is the rectangle from world x 0 to worldWidth and from world y 0 down to
        // -worldHeight, which is how drawWorldBoundary and enforceSizeConstraints project it.
        this.worldWidth = worldWidth;
        this.worldHeight = worldHeight;
        enforceSizeConstraints();
    }


    public void setPadding(float leftPaddingEdge, float topPaddingEdge, float rightPaddingEdge, float bottomPaddingEdge)
    {
        topPadding = topPaddingEdge;
        leftPadding = leftPaddingEdge;
        rightPadding = rightPaddingEdge;
        bottomPadding = bottomPaddingEdge;

        // Negative padding is clamped to zero, so the padded area is never larger than the window.
        if (topPadding < 0) topPadding = 0;
        if (leftPadding < 0) leftPadding = 0;
        if (rightPadding < 0) rightPadding = 0;
        if (bottomPadding < 0) bottomPadding = 0;

        enforceSizeConstraints();
    }

    public float getWorldUnitsPerWindowUnit()
    {
        return worldUnitsPerWindowUnit;
    }

    /**
     * applyDimension converts 160 dp to pixels, and 160 dp is one inch by Android's
     * density-independent pixel definition, so this is pixels per inch. It is computed once when
     * the class loads, through StaticApp's context.
     */
    private static final double PIXELS_PER_INCH = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            160.f,
            StaticApp.getContext().getResources().getDisplayMetrics()); //this is used when converting from pixels to inches

    // Can pan just one finger, or also zoom by using two
    private int numPointers;
    /**
     * Pointer A is the first finger down and B the second. The ids start at -1, and numPointers (0
     * to 2) says which slots are in use.
     */
    private int pointerAId;
    private float pointerAWindowX;
    private float pointerAWindowY;
    private int pointerBId;
    private float pointerBWindowX;
    private float pointerBWindowY;

    //this is pan and zoom
    private boolean knobGrabbed;
    /**
     * Knob center and diameter as of the last grab or move. manipulateKnob divides this diameter
     * by the new one to get the zoom ratio, and it keeps the world point under this center fixed.
     */
    private float knobCenterWindowX;
    private float knobCenterWindowY;
    private float knobDiameter;
    /**
     * Millisecond timestamp shared by manipulateKnob, which uses it for velocity, and update,
     * which uses it for friction steps, so a fling is timed from the last finger move.
     */
    private long lastKnobUpdate;
    private float windowCornerWorldX; // location of upper-left-hand corner of window
    private float windowCornerWorldY;
    private float windowCornerWorldXVelocity; // world units per second
    private float windowCornerWorldYVelocity;
    /**
     * A larger value shows more of the world; worldX adds windowX times this value to the corner.
     */
    private float worldUnitsPerWindowUnit;

    //THESE MUST BE SET BY THE CREATOR BEFORE USE
    private float windowWidth;
    private float windowHeight;
    private float worldWidth;
    private float worldHeight;

    private float topPadding, leftPadding, rightPadding, bottomPadding;

    /**
     * When set, enforceSizeConstraints snaps to the fit-whole-world zoom even from a closer zoom.
     * zoomAllTheWayOut sets it, and focusOn or any knob move clears it.
     */
    private boolean zoomAllTheWayOut;

    public Paint scrollbarPaint;
    /**
     * Reused for every scrollbar draw rather than allocated each time.
     */
    private RectF scrollbarRect;

    /**
     * Fling deceleration in inches per second squared. update converts it to world units using
     * PIXELS_PER_INCH and the current zoom.
     */
    public float frictionInchPerSecSquared;
    /**
     * Fixed diameter used for one-finger grabs and moves, so the diameter ratio in manipulateKnob
     * is 1 and one finger only pans.
     */
    private float ONE_FINGER_KNOB_DIAMETER; // window units

    public UnrotatableWorldWindowKnob()
    {
        numPointers = 0;
        pointerAId = -1;
        pointerAWindowX = 0;
        pointerAWindowY = 0;
        pointerBId = -1;
        pointerBWindowX = 0;
        pointerBWindowY = 0;

        knobGrabbed = false;
        lastKnobUpdate = 0;
        windowCornerWorldX = 0;
        windowCornerWorldY = 0;
        windowCornerWorldXVelocity = 0;
        windowCornerWorldYVelocity = 0;
        // Scale starts at 1, so windowX and windowY never divide by zero before a zoom is set.
        worldUnitsPerWindowUnit = 1;
        windowWidth = 0;
        windowHeight = 0;
        worldWidth = 0;
        worldHeight = 0;
        topPadding = 0;
        leftPadding = 0;
        rightPadding = 0;
        bottomPadding = 0;
        zoomAllTheWayOut = false;
        scrollbarPaint = new Paint();
        scrollbarPaint.setColor(Color.GRAY);
        scrollbarRect = new RectF();
        frictionInchPerSecSquared = 20;
        ONE_FINGER_KNOB_DIAMETER = 50;
    }

    /**
     * Window y grows downward while world y grows upward, so worldY subtracts and windowY reverses
     * the sign. The window's upper-left corner is at world (windowCornerWorldX,
     * windowCornerWorldY). Example: with corner (100, 50) and scale 2, window point (10, 5) maps
     * to world (120, 40), and back again.
     */
    public float worldX(float windowX, float windowY)
    {
        return windowCornerWorldX +(windowX*worldUnitsPerWindowUnit);
    }
    public float worldY(float windowX, float windowY)
    {
        return windowCornerWorldY -(windowY*worldUnitsPerWindowUnit);

    }
    public float windowX(float worldX, float worldY)
    {
        return (worldX-windowCornerWorldX)/worldUnitsPerWindowUnit;
    }
    public float windowY(float worldX, float worldY)
    {
        return (windowCornerWorldY-worldY)/worldUnitsPerWindowUnit;
    }

    public float worldUnitsPerWindowUnit()
    {
        return worldUnitsPerWindowUnit;
    }
    public float worldHeight() { return worldHeight; }
    public float worldWidth() { return worldWidth; }

    /**
     * Until all four sizes are positive, nothing is enforced and no scrollbars are drawn.
     */
    private boolean validConstraints()
    {
        // Assuming all of these are set:
        return windowWidth > 0 && windowHeight > 0 && worldWidth > 0 && worldHeight > 0;
    }

    //The size of the box around the world must be >= the size of the window
    private void enforceSizeConstraints()
    {
        if (!validConstraints()) return;

        //To figure out if we should resize, figure out which window edge the world edge extremes intersect
        //takes into account where the world is being displayed relative to the window (determined from windowCornerWorld[X,Y])
        float minLeft = windowX(0, 0);
        float maxRight = windowX(0, 0);
        float minBottom = windowY(0, 0);
        float maxTop =  windowY(0, 0);
        for (int i = 0; i < 3; ++i) { // Not including one corner because that isn't an extreme
            float x = 0;
            float y = 0;
            if (i == 0) x = worldWidth;
            else if (i == 1) y = -worldHeight;
            else { x = worldWidth; y = -worldHeight; }

            float projectedWindowX = windowX(x, y);
            float projectedWindowY = windowY(x, y);
            if (projectedWindowX > maxRight) maxRight = projectedWindowX;
            if (projectedWindowX < minLeft) minLeft = projectedWindowX;
            if (projectedWindowY > maxTop) maxTop = projectedWindowY;
            if (projectedWindowY < minBottom) minBottom = projectedWindowY;
        }
        float projectedWorldWidth = (maxRight-minLeft);
        float projectedWorldHeight = (maxTop-minBottom);
        float possibleWindowWidth = windowWidth-leftPadding-rightPadding;
        float possibleWindowHeight = windowHeight-topPadding-bottomPadding;
        // The aspect ratio does not depend on zoom, so it stays valid after the zoom changes below
        // and is reused to pick the slack axis.
        float projectedWorldAspectRatio = projectedWorldWidth/projectedWorldHeight;
        float possibleWindowAspectRatio = possibleWindowWidth/possibleWindowHeight;
        //this is the drawn world aspect ratio, not the "true" world aspect ratio.

        //this is the min size we want to zoom out to
        float minWorldUnitsPerWindowUnit;
        // Projected size times the current scale gives the world size in world units, and dividing
        // by the available window size gives the fit zoom. Example: a world 1000 wide in a window
        // 520 wide with padding 10 on each side gives 1000/500 = 2 world units per window unit
        // when width is the limiting side.
        if (projectedWorldAspectRatio > possibleWindowAspectRatio)
        {
            //can fit x exactly and not y, so base zoom off area
            minWorldUnitsPerWindowUnit = (projectedWorldWidth*worldUnitsPerWindowUnit)/possibleWindowWidth;
        }
        else
        {
            //can fit y exactly and not x, so base zoom off area
            minWorldUnitsPerWindowUnit = (projectedWorldHeight*worldUnitsPerWindowUnit)/possibleWindowHeight;
        }

        // A scale above the minimum means the view is zoomed out past the fit, so it is pulled
        // back. zoomAllTheWayOut forces the fit even from a closer zoom.
        if (zoomAllTheWayOut || worldUnitsPerWindowUnit > minWorldUnitsPerWindowUnit) // This "||" is intended! Be warned.
        {
            // While grabbed, the corner is recomputed so the world point under the knob center
            // stays under it through the zoom change, as manipulateKnob does.
            if (knobGrabbed)
            {
                //keep the world point under the knob in place while changing the zoom
                float knobWorldX = worldX(knobCenterWindowX, knobCenterWindowY);
                float knobWorldY = worldY(knobCenterWindowX, knobCenterWindowY);
                worldUnitsPerWindowUnit = minWorldUnitsPerWindowUnit;
                windowCornerWorldX = knobWorldX-(knobCenterWindowX*worldUnitsPerWindowUnit);
                windowCornerWorldY = knobWorldY+(knobCenterWindowY*worldUnitsPerWindowUnit);
            }
            else
            {
                worldUnitsPerWindowUnit = minWorldUnitsPerWindowUnit;
            }
        }

        // Extents are projected again because the zoom and corner may have just changed.
        minLeft = windowX(0, 0);
        maxRight = windowX(0, 0);
        minBottom = windowY(0, 0);
        maxTop = windowY(0, 0);
        for (int i = 0; i < 3; ++i) { // Not including one corner because that isn't an extreme
            float x = 0;
            float y = 0;
            if (i == 0) x = worldWidth;
            else if (i == 1) y = -worldHeight;
            else { x = worldWidth; y = -worldHeight; }

            float projectedWindowX = windowX(x, y);
            float projectedWindowY = windowY(x, y);
            if (projectedWindowX > maxRight) maxRight = projectedWindowX;
            if (projectedWindowX < minLeft) minLeft = projectedWindowX;
            if (projectedWindowY > maxTop) maxTop = projectedWindowY;
            if (projectedWindowY < minBottom) minBottom = projectedWindowY;
        }
        projectedWorldWidth = (maxRight-minLeft);
        projectedWorldHeight = (maxTop-minBottom);
        // Unused space is split evenly on both sides so the world is centered
        float xSlackSpace = 0;
        float ySlackSpace = 0;
        // Only the axis that does not fit exactly gets slack. Half the leftover space goes on each
        // side, so the world is centered on that axis.
        if (projectedWorldAspectRatio > possibleWindowAspectRatio)
        {
            if (projectedWorldHeight < possibleWindowHeight) {
                float slackSpace = possibleWindowHeight-projectedWorldHeight;
                ySlackSpace = slackSpace/2.f;
            }
        }
        else
        {
            if (projectedWorldWidth < possibleWindowWidth) {
                float slackSpace = possibleWindowWidth-projectedWorldWidth;
                xSlackSpace = slackSpace/2.f;
            }
        }

        // A gap between the padded left edge (plus slack) and the world's left edge pulls the
        // world left by that gap; otherwise, a gap on the right pushes it right. Example: scale 2,
        // left padding 10, no slack and minLeft 30 give wayOut 20, the corner moves 40 world
        // units, and the left edge lands at 10. A fling that hits an edge loses its velocity on
        // that axis.
        if (minLeft > leftPadding+xSlackSpace)
        {
            float minimumWindowXForWorldLeft = leftPadding+xSlackSpace;
            float wayOut = minLeft - minimumWindowXForWorldLeft; // In window units
            float shiftWorldXUnits = worldUnitsPerWindowUnit*wayOut;
            windowCornerWorldX += shiftWorldXUnits;
            windowCornerWorldXVelocity = 0;
        }
        else if (maxRight < (windowWidth-rightPadding-xSlackSpace))
        {
            float minimumWindowXForWorldRight = (windowWidth-rightPadding-xSlackSpace);
            float wayOut = maxRight - minimumWindowXForWorldRight; // In window units
            float shiftWorldXUnits = worldUnitsPerWindowUnit*wayOut;
            windowCornerWorldX += shiftWorldXUnits;
            windowCornerWorldXVelocity = 0;
        }

        // The same clamp applies on the vertical axis. Raising the corner's world y moves the
        // world down on screen, hence the negative shift.
        if (minBottom > topPadding+ySlackSpace)
        {
            float maximumWindowXForWorldBottom = topPadding+ySlackSpace;
            float wayOut = minBottom - maximumWindowXForWorldBottom; // In window units
            float shiftWorldYUnits = -worldUnitsPerWindowUnit*wayOut;
            windowCornerWorldY += shiftWorldYUnits;
            windowCornerWorldYVelocity = 0;
        }
        else if (maxTop < (windowHeight-bottomPadding-ySlackSpace))
        {
            float maximumWindowXForWorldTop = (windowHeight-bottomPadding-ySlackSpace);
            float wayOut = maxTop - maximumWindowXForWorldTop; // In window units
            float shiftWorldYUnits = -worldUnitsPerWindowUnit*wayOut;
            windowCornerWorldY += shiftWorldYUnits;
            windowCornerWorldYVelocity = 0;
        }
    }

    public void zoomAllTheWayOut()
    {
        // Stops any fling and snaps to the fit zoom. The flag stays set, so a later resize or
        // padding change keeps the world fitted until a knob move or focusOn clears it.
        zoomAllTheWayOut = true;
        windowCornerWorldXVelocity = 0;
        windowCornerWorldYVelocity = 0;
        enforceSizeConstraints();

    }

    public void focusOn(float x, float y, float worldUnitsPerWindowUnit)
    {
        // Centers world point (x, y) in the full window, ignoring padding, at the given zoom. It
        // drops any grab and pointers, then lets enforceSizeConstraints clamp the zoom and shift
        // the view back inside the world.
        windowCornerWorldX = x - (windowWidth*worldUnitsPerWindowUnit/2.f);
        windowCornerWorldY = y + (windowHeight*worldUnitsPerWindowUnit/2.f);
        windowCornerWorldXVelocity = 0;
        windowCornerWorldYVelocity = 0;
        this.worldUnitsPerWindowUnit = worldUnitsPerWindowUnit;
        knobGrabbed = false;
        numPointers = 0;
        zoomAllTheWayOut = false;
        enforceSizeConstraints();
    }

    private void grabKnob(float centerWindowX, float centerWindowY, float knobDiameter)
    {
        // Re-anchors the knob without moving the view. Resetting lastKnobUpdate starts velocity
        // timing from this grab.
        knobGrabbed = true;
        knobCenterWindowX = centerWindowX;
        knobCenterWindowY = centerWindowY;
        this.knobDiameter = knobDiameter;
        lastKnobUpdate = System.currentTimeMillis();
    }

    private void manipulateKnob(float centerWindowX, float centerWindowY, float knobDiameter)
    {
        // Let's have the point where the knob was touched be stationary, and let's have the knob's
        // diameter apply along the perspective of the computer screen.
        // So, first I need to get the world coordinates of the original knob position:
        float originalKnobWorldX = worldX(knobCenterWindowX, knobCenterWindowY);
        float originalKnobWorldY = worldY(knobCenterWindowX, knobCenterWindowY);
        // Next, I need to apply the scaling:
        worldUnitsPerWindowUnit = worldUnitsPerWindowUnit*(this.knobDiameter/knobDiameter);
        // Now, I need to see where the corner should be so the knob ends up at its new position:
        float origWindowCornerWorldX = windowCornerWorldX;
        float origWindowCornerWorldY = windowCornerWorldY;

        // With the new scale, this corner puts the saved world point at the new knob center, so
        // one finger drags the world along and a pinch zooms around the midpoint. The ratio is old
        // diameter over new, so fingers spreading from 100 to 200 halve the scale and zoom in
        // twofold.
        windowCornerWorldX = originalKnobWorldX-(centerWindowX*worldUnitsPerWindowUnit);
        windowCornerWorldY = originalKnobWorldY+(centerWindowY*worldUnitsPerWindowUnit);

        knobCenterWindowX = centerWindowX;
        knobCenterWindowY = centerWindowY;
        this.knobDiameter = knobDiameter;
        long currentTime = System.currentTimeMillis();
        // Velocity is measured only when time has passed, which avoids dividing by zero. It is the
        // corner's world displacement over the elapsed seconds.
        if (currentTime > lastKnobUpdate)
        {
            float dx = windowCornerWorldX-origWindowCornerWorldX;
            float dy = windowCornerWorldY-origWindowCornerWorldY;
            float dt = (currentTime-lastKnobUpdate)/1000.f;
            float calculatedVelocityX = dx/dt;
            float calculatedVelocityY = dy/dt;

            double diffVx = calculatedVelocityX-windowCornerWorldXVelocity;
            double diffVy = calculatedVelocityY-windowCornerWorldYVelocity;
            double vel2Pixel = java.lang.Math.sqrt(diffVx*diffVx+diffVy*diffVy);
            // The change from the stored velocity is divided by dt, converted to window units by
            // the zoom, and then converted by PIXELS_PER_INCH. Below 100, the new velocity is
            // taken as it is. Otherwise, the stored velocity moves toward it only by a step of
            // length PIXELS_PER_INCH*100*scale*dt in the same direction, which damps sudden jumps.
            if (vel2Pixel/dt/worldUnitsPerWindowUnit/PIXELS_PER_INCH < 100) //in inches per second
            {
                windowCornerWorldXVelocity = calculatedVelocityX;
                windowCornerWorldYVelocity = calculatedVelocityY;
            }
            else
            {
                double acceptableVel2Pixels = PIXELS_PER_INCH*100.0*worldUnitsPerWindowUnit*dt;
                float maxAcceptableDx = (float) (diffVx*acceptableVel2Pixels/vel2Pixel);
                float maxAcceptableDy = (float) (diffVy*acceptableVel2Pixels/vel2Pixel);
                windowCornerWorldXVelocity = windowCornerWorldXVelocity + maxAcceptableDx;
                windowCornerWorldYVelocity = windowCornerWorldYVelocity + maxAcceptableDy;
            }
            lastKnobUpdate = currentTime;
        }

        // Any knob move cancels a pending zoom-all-the-way-out, so enforcement stops forcing the
        // fit zoom.
        zoomAllTheWayOut = false;
        enforceSizeConstraints();
    }

    private void releaseKnob()
    {
        // Velocity is kept, so update carries on the fling after the last finger lifts.
        knobGrabbed = false;
    }

    public void drawKnob(Canvas canvas)
    {
        // Drawn only while grabbed, as a circle of the knob's diameter around its center, in
        // window units.
        if (knobGrabbed)
        {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.STROKE);

            canvas.drawCircle(knobCenterWindowX, knobCenterWindowY, knobDiameter / 2, paint);
        }
    }

    public void drawWorldBoundary(Canvas canvas, int color)
    {
        // Outlines world corners (0,0), (width,0), (width,-height) and (0,-height) projected into
        // window units.
        if (worldWidth > 0 && worldHeight > 0)
        {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.STROKE);

            Path boxPath = new Path();
            boxPath.moveTo(windowX(0,0), windowY(0,0));
            boxPath.lineTo(windowX(worldWidth,0), windowY(worldWidth,0));
            boxPath.lineTo(windowX(worldWidth,-worldHeight), windowY(worldWidth,-worldHeight));
            boxPath.lineTo(windowX(0,-worldHeight), windowY(0,-worldHeight));
            boxPath.close();

            canvas.drawPath(boxPath, paint);
        }
    }

    public void drawScrollBars(Canvas canvas, float thickness)
    {
        if (!validConstraints()) return;

        //Find the extent of the world in window coordinates
        float minLeft = windowX(0, 0);
        float maxRight = windowX(0, 0);
        float minBottom = windowY(0, 0);
        float maxTop =  windowY(0, 0);
        for (int i = 0; i < 3; ++i) { // Not including one corner because that isn't an extreme
            float x = 0;
            float y = 0;
            if (i == 0) x = worldWidth;
            else if (i == 1) y = -worldHeight;
            else { x = worldWidth; y = -worldHeight; }

            float projectedWindowX = windowX(x, y);
            float projectedWindowY = windowY(x, y);
            if (projectedWindowX > maxRight) maxRight = projectedWindowX;
            if (projectedWindowX < minLeft) minLeft = projectedWindowX;
            if (projectedWindowY > maxTop) maxTop = projectedWindowY;
            if (projectedWindowY < minBottom) minBottom = projectedWindowY;
        }
        // Padding is added to the projected extent, so the bar measures the world plus its padded
        // margins against the window.
        float projectedWorldWidth = (maxRight-minLeft)+(leftPadding+rightPadding);
        float projectedWorldHeight = (maxTop-minBottom)+(topPadding+bottomPadding);

        if (windowWidth < projectedWorldWidth)
        {
            // The start is how far the world's left edge, less padding, sits off-screen, as a
            // fraction of the padded extent, scaled to the canvas width. Example: with extent
            // 2000, window 500, minLeft -600 and no padding, the bar starts at 30% of the width
            // and is 25% long.
            float xProportionStart = -(minLeft-leftPadding)/projectedWorldWidth;
            float scrollbarStartX = canvas.getWidth()*(xProportionStart);
            scrollbarRect.left = scrollbarStartX;
            float scrollbarHeight = thickness;
            scrollbarRect.top = canvas.getHeight()- scrollbarHeight;
            float scrollbarWidth = canvas.getWidth()*(windowWidth/projectedWorldWidth);
            scrollbarRect.right = canvas.getWidth()*(xProportionStart)+scrollbarWidth;
            scrollbarRect.bottom = canvas.getHeight();
            canvas.drawRect(scrollbarRect, scrollbarPaint);
        }
        if (windowHeight < projectedWorldHeight)
        {
            // Same calculation for the vertical bar along the right edge, using the world's upper
            // on-screen edge.
            float yProportionStart = -(minBottom-topPadding)/projectedWorldHeight;
            float scrollbarStartY = canvas.getHeight()*(yProportionStart);
            scrollbarRect.left = canvas.getWidth()- thickness;
            scrollbarRect.top = scrollbarStartY;
            scrollbarRect.right = canvas.getWidth();
            float scrollbarHeight = canvas.getHeight()*(windowHeight/projectedWorldHeight);
            scrollbarRect.bottom = canvas.getHeight()*(yProportionStart)+scrollbarHeight;
            canvas.drawRect(scrollbarRect, scrollbarPaint);
        }
    }

    public boolean update() // adjust velocity due to friction, return true if moved around and false otherwise
    {
        // No friction step runs while a finger holds the knob, when already stopped, or when no
        // millisecond has passed. The last check also keeps dt nonzero.
        if (knobGrabbed) return false;

        if (windowCornerWorldXVelocity == 0 && windowCornerWorldYVelocity == 0) return false;

        long currentTime = System.currentTimeMillis();
        if (currentTime == lastKnobUpdate) return false;
        float dt = (currentTime-lastKnobUpdate)/1000.f; // Seconds between updates

        // Friction is converted from inches to pixels with PIXELS_PER_INCH and then to world units
        // with the zoom, so the on-screen deceleration is the same at any zoom.
        float frictionInPixelsPerSecSquared = frictionInchPerSecSquared*(float) PIXELS_PER_INCH;
        float acceleration = frictionInPixelsPerSecSquared*worldUnitsPerWindowUnit; // Deceleration along the way to 0 velocity
        float vx = windowCornerWorldXVelocity;
        float vy = windowCornerWorldYVelocity;
        float initSpeed = (float) java.lang.Math.sqrt(vx*vx+vy*vy);

        // Under constant deceleration, the move lasts until speed reaches zero or dt ends, and the
        // distance is v*t - a*t*t/2. Example: speed 300, deceleration 100 and dt 1 give distance
        // 250 and final speed 200; with dt 4 it stops after 3 s, having moved 450.
        float timeUntilZeroVelocity = initSpeed/acceleration;
        float moveTime;
        if (timeUntilZeroVelocity <= dt)
        {
            moveTime = timeUntilZeroVelocity;
        }
        else
        {
            moveTime = dt;
        }
        float distance = initSpeed*moveTime-0.5f*acceleration*moveTime*moveTime;
        float finalSpeed = 0;
        if (timeUntilZeroVelocity > dt)
        {
            finalSpeed = initSpeed-acceleration*moveTime;
        }

        // Direction comes from the velocity. initSpeed is nonzero here because the zero-velocity
        // case returned above.
        float cosTheta = vx/initSpeed;
        float sinTheta = vy/initSpeed;

        // current location:
        windowCornerWorldX = windowCornerWorldX + (distance*cosTheta);
        windowCornerWorldY = windowCornerWorldY + (distance*sinTheta);

        // current velocity:
        this.windowCornerWorldXVelocity = finalSpeed*cosTheta;
        this.windowCornerWorldYVelocity = finalSpeed*sinTheta;

        // Shares the timestamp with manipulateKnob, so the next step measures from here.
        lastKnobUpdate = currentTime;

        // May stop the fling on an axis if it carried the world past an edge.
        enforceSizeConstraints();

        return true;
    }

    public void addPointer(int id, float x, float y)
    {
        // The first pointer stops any fling and grabs a pan-only knob under the finger. The second
        // moves the knob to the midpoint, with the finger distance as its diameter, so later moves
        // pinch-zoom. Pointers beyond two are ignored.
        if (numPointers == 0)
        {
            numPointers++;
            pointerAId = id;
            pointerAWindowX = x;
            pointerAWindowY = y;
            windowCornerWorldXVelocity = 0;
            windowCornerWorldYVelocity = 0;
            grabKnob(pointerAWindowX, pointerAWindowY, ONE_FINGER_KNOB_DIAMETER);
        }
        else if (numPointers == 1)
        {
            numPointers++;
            pointerBId = id;
            pointerBWindowX = x;
            pointerBWindowY = y;
            float dx = pointerAWindowX-pointerBWindowX;
            float dy = pointerAWindowY-pointerBWindowY;
            float twoFingerKnobDiameter = (float) java.lang.Math.sqrt(dx*dx+dy*dy);
            grabKnob((pointerAWindowX+pointerBWindowX)/2, (pointerAWindowY+pointerBWindowY)/2, twoFingerKnobDiameter);
        }
    }

    public void removePointer(int id) {
        if (numPointers == 2) {
            // When B lifts, or when A lifts and B takes its slot, the knob is regrabbed at the
            // remaining finger with the fixed diameter. The jump from midpoint to finger therefore
            // neither pans nor zooms the view. Ids that are not tracked are ignored.
            if (pointerBId == id) {
                numPointers--;
                grabKnob(pointerAWindowX, pointerAWindowY, ONE_FINGER_KNOB_DIAMETER);
            } else if (pointerAId == id) {
                numPointers--;

                pointerAId = pointerBId;
                pointerAWindowX = pointerBWindowX;
                pointerAWindowY = pointerBWindowY;

                grabKnob(pointerAWindowX, pointerAWindowY, ONE_FINGER_KNOB_DIAMETER);
            }
        } else if (numPointers == 1) {
            // The last finger lifting releases the knob and leaves any velocity for update.
            if (pointerAId == id) {
                numPointers--;
                releaseKnob();
            }
        }
    }

    public void somePointersMoved(PointerHandler.PointerInfos pointerInfos)
    {
        if (numPointers == 1)
        {
            // Only the tracked ids are read; if one is missing from pointerInfos, the move is
            // ignored.
            PointerHandler.PointerInfo pointerInfo = pointerInfos.get(pointerAId);
            if (pointerInfo != null)
            {
                pointerAWindowX = pointerInfo.x;
                pointerAWindowY = pointerInfo.y;
                manipulateKnob(pointerAWindowX, pointerAWindowY, ONE_FINGER_KNOB_DIAMETER);
            }
        }
        else if (numPointers == 2)
        {
            PointerHandler.PointerInfo pointerInfoA = pointerInfos.get(pointerAId);
            PointerHandler.PointerInfo pointerInfoB = pointerInfos.get(pointerBId);
            if (pointerInfoA != null && pointerInfoB != null)
            {
                pointerAWindowX = pointerInfoA.x;
                pointerAWindowY = pointerInfoA.y;
                pointerBWindowX = pointerInfoB.x;
                pointerBWindowY = pointerInfoB.y;
                float dx = pointerAWindowX-pointerBWindowX;
                float dy = pointerAWindowY-pointerBWindowY;
                float twoFingerKnobDiameter = (float) java.lang.Math.sqrt(dx*dx+dy*dy);

                manipulateKnob((pointerAWindowX+pointerBWindowX)/2, (pointerAWindowY+pointerBWindowY)/2, twoFingerKnobDiameter);
            }
        }
    }

    public boolean hasVelocity()
    {
        // Lets a caller tell whether update still has a fling to decay.
        return !(windowCornerWorldXVelocity == 0 && windowCornerWorldYVelocity == 0);
    }
}

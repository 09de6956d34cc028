/*
 * Keeps a pannable, zoomable and rotatable view of a 2D world, and turns one- or two-finger
 * touches into changes of that view. addPointer, somePointersMoved and removePointer reduce the
 * touches to one virtual knob with a center, a diameter and an angle. manipulateKnob compares each
 * new knob with the previous one, then rotates, scales and pans so the world point under the knob
 * follows it, and it records a fling velocity. update is called per frame: after release it coasts
 * the view along that velocity with constant braking and reports whether a redraw is due. The
 * coordinate converters all read the shared center, zoom and cached sine and cosine, and
 * enforceSizeConstraints clamps the vertical center after size, zoom and knob changes.
 */
package com.garleno.sharedlibrary;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;

public class RotatableWorldWindowKnob {

    private static final double LN_2 = Math.log(2);
    /**
     * Pixels in one inch on this display: Android defines 160 density-independent pixels as one
     * inch, so the speeds and accelerations below can be written in inches per second whatever the
     * screen density.
     */
    private static final double PIXELS_PER_INCH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, StaticApp.getContext().getResources().getDisplayMetrics());

    // Current state.
    private int numPointers = 0;
    /**
     * Slot A holds the first tracked pointer and slot B the second; both ids start at -1, and no
     * pointer beyond two is tracked.
     */
    private int pointerAId = -1;
    private float pointerAWindowX = 0, pointerAWindowY = 0;
    private int pointerBId = -1;
    private float pointerBWindowX = 0, pointerBWindowY = 0;
    /**
     * zoomScalar is 2 to the power of zoom(), and knob gestures never take it below 1; window
     * pixels per world unit is always zoomScalar * zeroZoomPixelsPerWorldUnit.
     */
    private double windowCenterWorldX = 0, windowCenterWorldY = 0, zoomScalar = 1, zeroZoomPixelsPerWorldUnit = 1;
    /**
     * cosR and sinR cache the cosine and sine of the angle. Every method here that changes the
     * angle recomputes them, because the coordinate conversions read only the cached values.
     */
    private double angleFromWindowUpToWorldUpClockwiseRadians, cosR, sinR;
    public boolean disableRotation = false;
    public boolean disableRotationAndScrolling = false;
    /**
     * Set by setWindowPosition so that the next update() reports a redraw once; update() clears
     * it.
     */
    private boolean changedPositionSinceLastUpdate = false;
    private float windowWidth = 100, windowHeight = 100;
    /**
     * The scale calculation ignores a world side of zero or less, and a non-positive height turns
     * off vertical clamping.
     */
    private double worldWidth = 0, worldHeight = 1;

    // Knob.
    private float knobCenterWindowX, knobCenterWindowY;
    /**
     * The knob as last seen by grabKnob or manipulateKnob; each gesture step is measured as a
     * change from these values.
     */
    private float knobWindowDiameter;
    private double knobWindowAngle;
    /**
     * Fling velocity in window pixels per second, with y pointing down; nonzero values after
     * release make update() keep scrolling.
     */
    private float knobCenterWindowXvelocity = 0, knobCenterWindowYvelocity = 0;
    private boolean knobGrabbed = false;
    /**
     * Wall-clock milliseconds of the last grab, move or inertia step, used as the start of the
     * next interval.
     */
    private long lastKnobUpdate = 0;

    // Listener.
    public KnobListener knobListener = null;

    // Drawing stuff.
    private Paint worldBoundaryPaint;

    // Temporary arrays to use to avoid constantly allocating memory.
    private double[] outputWorldXy = new double[2];
    private float[] outputWindowXy = new float[2];

    /**
     * Inverse of Math.pow(2, zoom) in setWindowPosition: a zoomScalar of 8 gives 3, and the
     * minimum scalar of 1 gives 0.
     */
    public double zoom() {
        return Math.log(zoomScalar) / LN_2;
    }

    public double zoomScalar() {
        return zoomScalar;
    }

    public double windowCenterWorldX() {
        return windowCenterWorldX;
    }

    public double windowCenterWorldY() {
        return windowCenterWorldY;
    }

    /**
     * Jumps straight to a view given as a base-2 zoom. It stops any fling, clears knobGrabbed and
     * marks the view as changed for the next update().
     */
    public void setWindowPosition(double windowCenterWorldX, double windowCenterWorldY, double zoom, double angleFromWindowUpToWorldUpClockwiseRadians) {
        this.zoomScalar = Math.pow(2, zoom);
        knobCenterWindowXvelocity = 0;
        knobCenterWindowYvelocity = 0;
        this.angleFromWindowUpToWorldUpClockwiseRadians = angleFromWindowUpToWorldUpClockwiseRadians;
        sinR = Math.sin(this.angleFromWindowUpToWorldUpClockwiseRadians);
        cosR = Math.cos(this.angleFromWindowUpToWorldUpClockwiseRadians);
        this.windowCenterWorldX = windowCenterWorldX;
        this.windowCenterWorldY = windowCenterWorldY;
        knobGrabbed = false;
        changedPositionSinceLastUpdate = true;
    }

    public double angleFromWindowUpToWorldUpClockwiseRadians() {
        return angleFromWindowUpToWorldUpClockwiseRadians;
    }

    /**
     * Picks pixels per world unit at zoom 0 from the larger window side. When both world sides are
     * positive it divides by the smaller one: a 1080x1920 window over a 4x2 world gives 1920 / 2 =
     * 960. If only one world side is positive it uses that side, and if neither is, one unit spans
     * the larger window side.
     */
    private void updateZeroZoomPixelsPerWorldUnit() {
        float maxWindowSize = windowWidth;
        if (windowHeight > maxWindowSize)
            maxWindowSize = windowHeight;
        if (worldWidth <= 0) {
            if (worldHeight <= 0) {
                zeroZoomPixelsPerWorldUnit = maxWindowSize;
            } else {
                zeroZoomPixelsPerWorldUnit = maxWindowSize / worldHeight;
            }
        } else {
            if (worldHeight <= 0) {
                zeroZoomPixelsPerWorldUnit = maxWindowSize / worldWidth;
            } else {
                // Scale so the world fills the window. This constraint ensures that there will always be something in the window (rather than just white space).
                if (worldWidth > worldHeight) {
                    zeroZoomPixelsPerWorldUnit = maxWindowSize / worldHeight;
                } else {
                    zeroZoomPixelsPerWorldUnit = maxWindowSize / worldWidth;
                }
            }
        }
    }

    /**
     * Window pixel to world point: take the offset from the window center with y flipped to point
     * up, divide by the zoomed scale, rotate by the view angle, then add the center. With angle 0,
     * scale 100, a 200x200 window and center (0,0), pixel (150, 50) maps to (0.5, 0.5). x goes at
     * xIndex and y at xIndex + 1.
     */
    public void worldXY(float windowX, float windowY, double[] worldXyBuffer, int xIndex) {
        double tempX = windowX - windowWidth / 2;
        double tempY = windowHeight / 2 - windowY;
        double scaleWithZoom = zoomScalar * zeroZoomPixelsPerWorldUnit;
        tempX /= scaleWithZoom;
        tempY /= scaleWithZoom;
        worldXyBuffer[xIndex] = cosR * tempX + sinR * tempY + windowCenterWorldX;
        worldXyBuffer[xIndex + 1] = -sinR * tempX + cosR * tempY + windowCenterWorldY;
    }

    /**
     * Same arithmetic as worldXY, returning only x.
     */
    public double worldX(float windowX, float windowY) {
        double tempX = windowX - windowWidth / 2;
        double tempY = windowHeight / 2 - windowY;
        double scaleWithZoom = zoomScalar * zeroZoomPixelsPerWorldUnit;
        tempX /= scaleWithZoom;
        tempY /= scaleWithZoom;
        return cosR * tempX + sinR * tempY + windowCenterWorldX;
    }

    /**
     * Same arithmetic as worldXY, returning only y.
     */
    public double worldY(float windowX, float windowY) {
        double tempX = windowX - windowWidth / 2;
        double tempY = windowHeight / 2 - windowY;
        double scaleWithZoom = zoomScalar * zeroZoomPixelsPerWorldUnit;
        tempX /= scaleWithZoom;
        tempY /= scaleWithZoom;
        return -sinR * tempX + cosR * tempY + windowCenterWorldY;
    }

    /**
     * World point to window pixel, the exact inverse of worldXY: subtract the center, rotate the
     * other way, scale, then flip y back to point down.
     */
    public void windowXY(double worldX, double worldY, float[] windowXyBuffer, int xIndex) {
        double centeredWorldX = worldX - windowCenterWorldX;
        double centeredWorldY = worldY - windowCenterWorldY;
        float windowCenterX = windowWidth / 2f;
        float windowCenterY = windowHeight / 2f;
        double zoomedZeroZoomPixelsPerWorldUnit = zoomScalar * zeroZoomPixelsPerWorldUnit;
        windowXyBuffer[xIndex] = (float) ((cosR * centeredWorldX - sinR * centeredWorldY) * zoomedZeroZoomPixelsPerWorldUnit) + windowCenterX;
        windowXyBuffer[xIndex + 1] = windowCenterY - (float) ((sinR * centeredWorldX + cosR * centeredWorldY) * zoomedZeroZoomPixelsPerWorldUnit);
    }

    /**
     * Same arithmetic as windowXY, returning only x.
     */
    public float windowX(double worldX, double worldY) {
        double centeredWorldX = worldX - windowCenterWorldX;
        double centeredWorldY = worldY - windowCenterWorldY;
        float windowCenterX = windowWidth / 2f;
        double zoomedZeroZoomPixelsPerWorldUnit = zoomScalar * zeroZoomPixelsPerWorldUnit;
        return (float) ((cosR * centeredWorldX - sinR * centeredWorldY) * zoomedZeroZoomPixelsPerWorldUnit) + windowCenterX;
    }

    /**
     * Same arithmetic as windowXY, returning only y.
     */
    public float windowY(double worldX, double worldY) {
        double centeredWorldX = worldX - windowCenterWorldX;
        double centeredWorldY = worldY - windowCenterWorldY;
        float windowCenterY = windowHeight / 2f;
        double zoomedZeroZoomPixelsPerWorldUnit = zoomScalar * zeroZoomPixelsPerWorldUnit;
        return windowCenterY - (float) ((sinR * centeredWorldX + cosR * centeredWorldY) * zoomedZeroZoomPixelsPerWorldUnit);
    }

    public double worldHeight() {
        return worldHeight;
    }

    public double worldWidth() {
        return worldWidth;
    }

    /**
     * The scale must be recomputed before the clamp, because enforceSizeConstraints reads
     * zeroZoomPixelsPerWorldUnit.
     */
    public void setWindowSize(float w, float h) {
        windowWidth = w;
        windowHeight = h;
        updateZeroZoomPixelsPerWorldUnit();
        enforceSizeConstraints();
    }

    /**
     * Same order as setWindowSize: rescale first, then clamp the center to the new world height.
     */
    public void setWorldSize(double w, double h) {
        worldWidth = w;
        worldHeight = h;
        updateZeroZoomPixelsPerWorldUnit();
        enforceSizeConstraints();
    }

    /**
     * Starts unrotated. With the default 100x100 window and 0x1 world, the zero-zoom scale comes
     * out as 100 / 1 = 100 pixels per unit.
     */
    public RotatableWorldWindowKnob() {
        angleFromWindowUpToWorldUpClockwiseRadians = 0;
        cosR = 1;
        sinR = 0;
        updateZeroZoomPixelsPerWorldUnit();
        worldBoundaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        worldBoundaryPaint.setStrokeWidth(1);
        worldBoundaryPaint.setStyle(Paint.Style.STROKE);
        ONE_FINGER_KNOB_DIAMETER = 50;
    }

    // ************************** KNOB ************************* //

    private void enforceSizeConstraints() {
        // Clamps only the vertical center. The smaller window side, turned into world units, is
        // the visible span; when that span fits inside the world height, it is kept within plus or
        // minus worldHeight/2. With world height 2, a span of 1 and center y 0.8, the top edge 1.3
        // passes 1, so center y becomes 0.5. A span taller than the world leaves the center free.
        float maxW = windowHeight;
        if (windowWidth < maxW)
            maxW = windowWidth;
        double maxH = maxW / (zoomScalar * zeroZoomPixelsPerWorldUnit);
        if (worldHeight > 0 && !(maxH > worldHeight)) {
            double halfH = maxH / 2;
            if (windowCenterWorldY + halfH > worldHeight / 2)
                windowCenterWorldY = worldHeight / 2 - halfH;
            if (windowCenterWorldY - halfH < -worldHeight / 2)
                windowCenterWorldY = -worldHeight / 2 + halfH;
        }
    }

    /**
     * Knob diameter whenever one finger is down, so d / knobWindowDiameter stays 1 and a single
     * finger pans without zooming.
     */
    private float ONE_FINGER_KNOB_DIAMETER;

    /**
     * Goes back to the minimum zoom scalar of 1 and stops any fling, then clamps, since the
     * visible span has grown.
     */
    public void zoomAllTheWayOut() {
        knobCenterWindowXvelocity = 0;
        knobCenterWindowYvelocity = 0;
        zoomScalar = 1;
        enforceSizeConstraints();
    }

    /**
     * Sets a new baseline without moving the view. It is called whenever the pointer set changes,
     * so the switch between one-finger and two-finger knobs is not read as motion.
     */
    private void grabKnob(float u, float v, float d, double a) {
        knobGrabbed = true;
        knobCenterWindowX = u;
        knobCenterWindowY = v;
        knobWindowDiameter = d;
        knobWindowAngle = a;
        lastKnobUpdate = System.currentTimeMillis();
    }

    private void manipulateKnob(float u, float v, float d, double a) {
        // The world point under the old knob center must be taken before rotation and zoom change,
        // because worldXY reads the current angle and scale.
        worldXY(knobCenterWindowX, knobCenterWindowY, outputWorldXy, 0);
        double oldCenterWorldX = outputWorldXy[0];
        double oldCenterWorldY = outputWorldXy[1];
        if (!disableRotation && !disableRotationAndScrolling) {
            // Rotation follows the change in the finger-pair angle; with one finger both angles
            // are 0, so nothing turns.
            double rotationIncrement = a - knobWindowAngle;
            angleFromWindowUpToWorldUpClockwiseRadians += rotationIncrement;
            sinR = Math.sin(angleFromWindowUpToWorldUpClockwiseRadians);
            cosR = Math.cos(angleFromWindowUpToWorldUpClockwiseRadians);
        }
        // Zoom scales by the ratio of finger spacing: fingers moving from 200 to 300 pixels apart
        // take zoomScalar from 2 to 3.
        zoomScalar = zoomScalar * d / knobWindowDiameter;
        if (zoomScalar < 1) {
            zoomScalar = 1;
        }
        long display_time_millis = System.currentTimeMillis();
        // Velocity is estimated only when the clock has moved on, so events in the same
        // millisecond never divide by zero. For example, 10 pixels in 16 ms gives 625 pixels per
        // second.
        if (display_time_millis > lastKnobUpdate) {
            float windowVelocityX = u - knobCenterWindowX;
            float windowVelocityY = v - knobCenterWindowY;
            float deltaTimeMillis = (float) (display_time_millis - lastKnobUpdate);
            windowVelocityX *= 1000f / deltaTimeMillis;
            windowVelocityY *= 1000f / deltaTimeMillis;

            // Constrain so that sudden jumps in velocity don't happen (e.g., from dropped touch event).
            double velocityJumpX = windowVelocityX - knobCenterWindowXvelocity;
            double velocityJumpY = windowVelocityY - knobCenterWindowYvelocity;
            double manipulatedJumpSpeed = Math.sqrt(velocityJumpX * velocityJumpX + velocityJumpY * velocityJumpY);
            // The test compares the implied acceleration, in inches per second squared, with 100.
            // Above that limit, the velocity steps toward the new estimate in the same direction,
            // by a length of 100 inches per second squared times the interval.
            if (manipulatedJumpSpeed / (deltaTimeMillis / 1000.0) / PIXELS_PER_INCH < 100) {
                knobCenterWindowXvelocity = windowVelocityX;
                knobCenterWindowYvelocity = windowVelocityY;
            } else {
                double totalJumpSpeed = manipulatedJumpSpeed;
                double maxJumpSpeed = 100 * PIXELS_PER_INCH * (deltaTimeMillis / 1000.0);
                knobCenterWindowXvelocity += velocityJumpX * maxJumpSpeed / totalJumpSpeed;
                knobCenterWindowYvelocity += velocityJumpY * maxJumpSpeed / totalJumpSpeed;
            }

            // The listener gets both the raw estimate and the limited velocity.
            if (knobListener != null) {
                knobListener.manipulatedVelocityUpdate(windowVelocityX, windowVelocityY, knobCenterWindowXvelocity, knobCenterWindowYvelocity);
            }
        }
        // The new knob becomes the baseline for the next event even when no velocity was computed.
        lastKnobUpdate = display_time_millis;
        knobCenterWindowX = u;
        knobCenterWindowY = v;
        knobWindowDiameter = d;
        knobWindowAngle = a;
        // Places the center so the world point taken earlier lands under the new knob center. The
        // window offset from the knob to the window center, with y flipped, is rotated and scaled
        // using the new angle and zoom. As a result, pinches zoom and rotate about the fingers'
        // midpoint. When scrolling is disabled the center stays put, so zoom acts about the window
        // center.
        if (!disableRotationAndScrolling) {
            double deltaX = windowWidth / 2 - knobCenterWindowX;
            double deltaY = knobCenterWindowY - windowHeight / 2;
            double deltaU = (cosR * deltaX + sinR * deltaY) / (zoomScalar * zeroZoomPixelsPerWorldUnit);
            double deltaV = (-sinR * deltaX + cosR * deltaY) / (zoomScalar * zeroZoomPixelsPerWorldUnit);
            windowCenterWorldX = oldCenterWorldX + deltaU;
            windowCenterWorldY = oldCenterWorldY + deltaV;
        }
        // The clamp runs last so it sees the final zoom and center.
        enforceSizeConstraints();
    }

    /**
     * Only clears the flag; the velocity is left in place so update() carries on as a fling.
     */
    private void releaseKnob() {
        knobGrabbed = false;
    }

    /**
     * While the knob is grabbed, outlines it with a white circle of the knob's diameter, which is
     * 50 pixels for one finger.
     */
    public void drawKnob(Canvas canvas) {
        if (knobGrabbed) {
            Paint knobBoundaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            knobBoundaryPaint.setColor(Color.WHITE);
            knobBoundaryPaint.setStrokeWidth(1);
            knobBoundaryPaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(knobCenterWindowX, knobCenterWindowY, knobWindowDiameter / 2, knobBoundaryPaint);
        }
    }

    /**
     * Advances one frame and returns whether the view needs redrawing: always while grabbed, once
     * after setWindowPosition, and on each frame that moves or stops a fling.
     */
    public boolean update() {
        boolean updateCondition = changedPositionSinceLastUpdate;
        if (!knobGrabbed) {
            if (disableRotationAndScrolling) {
                if (knobCenterWindowXvelocity != 0 || knobCenterWindowYvelocity != 0) {
                    knobCenterWindowXvelocity = 0;
                    knobCenterWindowYvelocity = 0;
                    updateCondition = true;
                }
            } else {
                if (knobCenterWindowXvelocity != 0 || knobCenterWindowYvelocity != 0) {
                    long display_time_millis = System.currentTimeMillis();
                    if (display_time_millis > lastKnobUpdate) {
                        double deltaTimeSeconds = (display_time_millis - lastKnobUpdate) / 1000.0;
                        double acceleration = 20 * PIXELS_PER_INCH; // 20 inches per second squared.

                        // Brake at a constant deceleration. If the knob stops before the end of the frame,
                        // only the braking time t_brake = startSpeed / acceleration contributes to the jump.
                        float startVelocityU = knobCenterWindowXvelocity;
                        float startVelocityV = knobCenterWindowYvelocity;
                        // On a screen with 160 pixels per inch the deceleration is 3200 px/s². A
                        // 1600 px/s fling over a 16 ms frame moves 25.6 - 0.41 = about 25.19
                        // pixels and ends at 1548.8 px/s. When braking would end within the frame,
                        // endSpeed stays 0 and the fling stops.
                        double startSpeed = Math.sqrt(startVelocityU * startVelocityU + startVelocityV * startVelocityV);
                        double brakingTime = startSpeed / acceleration;
                        double timeDuringSlowdown = brakingTime;
                        if (timeDuringSlowdown > deltaTimeSeconds) {
                            timeDuringSlowdown = deltaTimeSeconds;
                        }
                        double jump = startSpeed * timeDuringSlowdown - 0.5 * acceleration * timeDuringSlowdown * timeDuringSlowdown;
                        double endSpeed = 0;
                        if (brakingTime > deltaTimeSeconds) {
                            endSpeed = startSpeed - acceleration * deltaTimeSeconds;
                        }

                        // Translate.
                        double ux = jump / (zoomScalar * zeroZoomPixelsPerWorldUnit);
                        // The jump is turned into world units and applied against the fling
                        // direction, using worldXY's window-to-world rotation with y flipped, so
                        // the content keeps moving the way it was thrown. The nonzero-velocity
                        // check above keeps startSpeed from being used as a zero divisor.
                        double unitDx = knobCenterWindowXvelocity / startSpeed;
                        double unitDy = knobCenterWindowYvelocity / startSpeed;
                        windowCenterWorldX -= ux * (cosR * unitDx - sinR * unitDy);
                        windowCenterWorldY -= ux * (-sinR * unitDx - cosR * unitDy);

                        // Reduce knob's speed.
                        knobCenterWindowXvelocity = (float) (endSpeed * unitDx);
                        knobCenterWindowYvelocity = (float) (endSpeed * unitDy);

                        // Moves on only when the clock has advanced, so a frame in the same
                        // millisecond does nothing and the next frame covers the whole interval.
                        lastKnobUpdate = display_time_millis;

                        // Constrain center.
                        enforceSizeConstraints();
                        updateCondition = true;
                    }
                }
            }
        } else {
            updateCondition = true;
        }
        // Cleared on every call, so a single setWindowPosition yields exactly one forced true.
        changedPositionSinceLastUpdate = false;
        return updateCondition;
    }

    /**
     * The first pointer grabs a one-finger knob at its position. The second re-grabs at the pair's
     * midpoint, with their distance as the diameter and an atan2 angle negated because window y
     * points down. Further pointers are not tracked.
     */
    public void addPointer(int pointerId, float windowX, float windowY) {
        if (numPointers == 0) {
            ++numPointers;
            pointerAId = pointerId;
            pointerAWindowX = windowX;
            pointerAWindowY = windowY;
            grabKnob(pointerAWindowX, pointerAWindowY, ONE_FINGER_KNOB_DIAMETER, 0);
        } else if (numPointers == 1) {
            ++numPointers;
            pointerBId = pointerId;
            pointerBWindowX = windowX;
            pointerBWindowY = windowY;
            double tempX = pointerAWindowX - pointerBWindowX;
            double tempY = pointerAWindowY - pointerBWindowY;
            grabKnob((pointerAWindowX + pointerBWindowX) / 2, (pointerAWindowY + pointerBWindowY) / 2, (float) Math.sqrt(tempX * tempX + tempY * tempY), -Math.atan2(tempY, tempX));
        }
    }

    /**
     * Returns true only for a tracked pointer. Losing either of two fingers leaves a one-finger
     * knob on the one that remains, moving B into slot A when A left. Lifting the last finger
     * releases the knob without clearing its velocity.
     */
    public boolean removePointer(int pointerId) {
        if (numPointers == 2 && pointerBId == pointerId) {
            --numPointers;
            grabKnob(pointerAWindowX, pointerAWindowY, ONE_FINGER_KNOB_DIAMETER, 0);
            return true;
        } else if (numPointers == 2 && pointerAId == pointerId) {
            --numPointers;
            pointerAId = pointerBId;
            pointerAWindowX = pointerBWindowX;
            pointerAWindowY = pointerBWindowY;
            grabKnob(pointerAWindowX, pointerAWindowY, ONE_FINGER_KNOB_DIAMETER, 0);
            return true;
        } else if (numPointers == 1 && pointerAId == pointerId) {
            --numPointers;
            releaseKnob();
            return true;
        }
        return false;
    }

    /**
     * Reads the tracked pointers' new positions by id and passes the resulting knob to
     * manipulateKnob. If a tracked id is missing from pointerInfos, that event is skipped but true
     * is still returned; false means no pointer is tracked.
     */
    public boolean somePointersMoved(PointerHandler.PointerInfos pointerInfos) {
        if (numPointers == 1) {
            PointerHandler.PointerInfo pointerA = pointerInfos.get(pointerAId);
            if (pointerA != null) {
                pointerAWindowX = pointerA.x;
                pointerAWindowY = pointerA.y;
                manipulateKnob(pointerAWindowX, pointerAWindowY, ONE_FINGER_KNOB_DIAMETER, 0);
            }
            return true;
        } else if (numPointers == 2) {
            PointerHandler.PointerInfo pointerA = pointerInfos.get(pointerAId);
            PointerHandler.PointerInfo pointerB = pointerInfos.get(pointerBId);
            if (pointerA != null && pointerB != null) {
                pointerAWindowX = pointerA.x;
                pointerAWindowY = pointerA.y;
                pointerBWindowX = pointerB.x;
                pointerBWindowY = pointerB.y;
                double tempX = pointerAWindowX - pointerBWindowX;
                double tempY = pointerAWindowY - pointerBWindowY;
                manipulateKnob((pointerAWindowX + pointerBWindowX) / 2, (pointerAWindowY + pointerBWindowY) / 2, (float) Math.sqrt(tempX * tempX + tempY * tempY), -Math.atan2(tempY, tempX));
            }
            return true;
        }
        return false;
    }

    /**
     * A nonzero velocity is what makes update() keep moving the view after release.
     */
    public boolean hasVelocity() {
        return knobCenterWindowXvelocity != 0 || knobCenterWindowYvelocity != 0;
    }

}

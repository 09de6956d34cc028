/*
 * Computes, for one canvas size and one layout mode, the rectangles where a visual feed and a
 * thermal feed are placed, plus two flags that say which heads-up display overlays to draw.
 * Callers set the feed resolutions, digital zoom levels and canvas size through updateFeedInfo or
 * updateCanvasInfo; each stores its inputs and then calls update, which recomputes every output
 * from the current state. The constructor runs update once with the field defaults. For each feed,
 * the crop window is the canvas area the feed is allotted, and the actual canvas position is where
 * the full feed image lands so its aspect ratio is kept. The without-digital-zoom rectangle scales
 * the actual position about its centre by the zoom level. A mode that lays out only one feed
 * leaves the other feed's crop window and actual position at their previous values.
 */
package com.garleno.sharedlibrary.hud;

import android.graphics.RectF;

/**
 * Holds both the inputs (mode, resolutions, zoom levels, canvas size) and the outputs (rectangles
 * and flags) of one layout. The RectF outputs are final and are mutated in place, so callers can
 * keep references to them and see them change after each update. All fields are public, so writing
 * one directly changes no rectangle until update runs.
 */
public class PictureInPicturePosition {
    /**
     * No branch in update matches MODE_NO_FEED, so it takes the fallback, which sets the visual
     * feed's rectangles to the whole canvas and turns both flags off.
     */
    public static final int MODE_NO_FEED = -1;
    /**
     * In the crop modes the feed covers the whole canvas and whatever extends past the canvas is
     * cut off; the margin modes instead fit the whole feed inside the canvas and leave empty
     * bands.
     */
    public static final int MODE_VISUAL_ONLY_CROP = 0;
    public static final int MODE_THERMAL_ONLY_CROP = 1;
    public static final int MODE_VISUAL_ONLY_MARGIN = 2;
    public static final int MODE_THERMAL_ONLY_MARGIN = 3;
    /**
     * This constant has the value 19, outside the contiguous ranges 6 to 14 and 15 to 18 that
     * update tests with range comparisons. A new mode must avoid those ranges, or that range's
     * branch will lay it out.
     */
    public static final int MODE_THERMAL_ONLY_MARGIN_RIGHT = 19;
    public static final int MODE_SIDE_BY_SIDE = 4;
    /**
     * In MODE_ALIGN, update only clears both flags and leaves every crop window and actual
     * position as the previous mode left it.
     */
    public static final int MODE_ALIGN = 5;

    /**
     * The nine values 6 to 14 name where the thermal picture-in-picture sits on a 3 by 3 grid.
     * update selects them with one range test from MODE_TOP_LEFT to MODE_BOTTOM_RIGHT, so their
     * values must stay contiguous.
     */
    public static final int MODE_TOP_LEFT = 6;
    public static final int MODE_TOP_CENTER = 7;
    public static final int MODE_TOP_RIGHT = 8;
    public static final int MODE_CENTER_LEFT = 9;
    public static final int MODE_CENTER = 10;
    public static final int MODE_CENTER_RIGHT = 11;
    public static final int MODE_BOTTOM_LEFT = 12;
    public static final int MODE_BOTTOM_CENTER = 13;
    public static final int MODE_BOTTOM_RIGHT = 14;

    /**
     * The four values 15 to 18 are likewise selected as one range. The INSPECTION and SECURITY
     * pairs pick a set of layout sizes, and VISUAL or THERMAL picks which feed gets the large
     * area.
     */
    public static final int MODE_WORKSWELL_VISUAL_INSPECTION = 15;
    public static final int MODE_WORKSWELL_THERMAL_INSPECTION = 16;
    public static final int MODE_WORKSWELL_VISUAL_SECURITY = 17;
    public static final int MODE_WORKSWELL_THERMAL_SECURITY = 18;

    /**
     * Layout sizes in pixels on a 1280 by 720 reference canvas: update divides widths by 1280 and
     * heights by 720, then multiplies by the real canvas size. Main width plus secondary width
     * sums to 1280 for the visual inspection layout (978 + 302) and for the security layout (900 +
     * 380), so those two areas meet edge to edge. The thermal inspection main width of 827.5
     * leaves a gap before the secondary area.
     */
    public static final float wirisProInspectionMainFeedHeight = 662.0f;
    public static final float wirisProInspectionThermalModeMainFeedWidth = 827.5f;
    public static final float wirisProInspectionVisualModeMainFeedWidth = 978.0f;
    public static final float wirisProInspectionSecondaryFeedWidth = 302.0f;
    public static final float wirisProInspectionSecondaryFeedHeight = 240.0f;
    public static final float wirisProSecurityMainFeedHeight = 720.0f;
    public static final float wirisProSecurityMainFeedWidth = 900.0f;
    public static final float wirisProSecuritySecondaryFeedHeight = 304.0f;
    public static final float wirisProSecuritySecondaryFeedWidth = 380.0f;

    /**
     * The visual resolution enters update only through its width-to-height ratio, which is
     * 1920/1080 ≈ 1.778 by default. A zero vertical resolution gives an infinite or NaN ratio
     * rather than an exception, because the division is done in floating point.
     */
    public int visualFeedHorizontalResolution = 1920;
    public int visualFeedVerticalResolution = 1080;
    public boolean visualSensorIsCroppedToFeed = false;
    /**
     * The thermal resolution sets the thermal aspect ratio (640/512 = 1.25 by default). In the
     * picture-in-picture modes it also sets the absolute size of the thermal picture, so there its
     * pixel values matter and not just their proportion.
     */
    public int thermalFeedHorizontalResolution = 640;
    public int thermalFeedVerticalResolution = 512;
    /**
     * Zoom levels affect only the without-digital-zoom rectangles at the end of update. Each
     * edge's distance from the actual position's centre is multiplied by the level, so a level of
     * 1.0 makes the two rectangles equal.
     */
    public float visualFeedDigitalZoomLevel = 1.0f;
    public float thermalFeedDigitalZoomLevel = 1.0f;

    /**
     * The canvas defaults to 1920 by 1080 so that the constructor's first update has a positive
     * size to lay out; update does nothing while either dimension is zero or negative.
     */
    public int canvasWidth = 1920;
    public int canvasHeight = 1080;
    /**
     * With the default 1920 by 1080 feed and canvas, this default mode gives the visual feed
     * exactly the whole canvas on construction: the aspect ratios match, so the crop margin is
     * zero.
     */
    public int mode = MODE_VISUAL_ONLY_CROP;

    /**
     * Rewritten by every mode branch of update. It is true only where the thermal feed is the full
     * or main feed: the thermal-only crop and margin modes and the two WORKSWELL thermal modes.
     */
    public boolean drawMainHudOnThermalInsteadOfVisual = false;
    /**
     * True in every mode that lays out the thermal feed. False in MODE_ALIGN, the visual-only
     * modes and the fallback.
     */
    public boolean drawThermalHud = false;
    /**
     * The canvas area allotted to the visual feed. In the crop modes it is the whole canvas, while
     * the actual position extends past it. In the side-by-side and WORKSWELL modes it is the
     * sub-area within which the actual position is centred.
     */
    public final RectF visualFeedCropWindow = new RectF();
    public final RectF visualFeedActualCanvasPosition = new RectF(); // Where the whole feed lands on the canvas; may extend past visualFeedCropWindow.
    /**
     * Derived from visualFeedActualCanvasPosition at the end of every update that passes the size
     * check, so nothing sets it independently.
     */
    public final RectF visualFeedActualCanvasPositionWithoutDigitalZoom = new RectF();
    /**
     * The thermal counterparts of the visual rectangles, with the same meanings. In the
     * picture-in-picture modes the thermal crop window and actual position are identical.
     */
    public final RectF thermalFeedCropWindow = new RectF();
    public final RectF thermalFeedActualCanvasPosition = new RectF();
    public final RectF thermalFeedActualCanvasPositionWithoutDigitalZoom = new RectF();

    /**
     * Runs update once so the rectangles hold a valid layout for the default canvas and feeds
     * before any setter is called.
     */
    public PictureInPicturePosition() {
        update();
    }

    /**
     * Replaces all feed inputs and the mode at once, then recomputes. update reads every field, so
     * the order of these assignments does not matter. Setting these public fields one by one
     * without a later update leaves the rectangles stale.
     */
    public void updateFeedInfo(int mode, int visualFeedHorizontalResolution, int visualFeedVerticalResolution, float visualFeedDigitalZoomLevel, boolean visualSensorIsCroppedToFeed, int thermalFeedHorizontalResolution, int thermalFeedVerticalResolution, float thermalFeedDigitalZoomLevel) {
        this.mode = mode;
        this.visualFeedDigitalZoomLevel = visualFeedDigitalZoomLevel;
        this.visualFeedHorizontalResolution = visualFeedHorizontalResolution;
        this.visualFeedVerticalResolution = visualFeedVerticalResolution;
        this.visualSensorIsCroppedToFeed = visualSensorIsCroppedToFeed;
        this.thermalFeedDigitalZoomLevel = thermalFeedDigitalZoomLevel;
        this.thermalFeedHorizontalResolution = thermalFeedHorizontalResolution;
        this.thermalFeedVerticalResolution = thermalFeedVerticalResolution;
        update();
    }

    /**
     * Stores the new canvas size and recomputes. A zero or negative size is still stored, but
     * update returns early, so the rectangles keep the previous layout until a positive size
     * arrives.
     */
    public void updateCanvasInfo(int canvasWidth, int canvasHeight) {
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        update();
    }
    /**
     * Dispatches on mode to one branch that writes the crop windows, actual positions and flags.
     * Then, for every mode, it derives both without-digital-zoom rectangles from the actual
     * positions. The tested values and ranges do not overlap, so each mode value reaches exactly
     * one branch, and unmatched values reach the final fallback.
     */
    public void update() {
        // The early return also skips the zoom step, so every output, flags included, keeps its
        // previous value. It also keeps the canvas aspect ratio below from becoming infinite or
        // NaN.
        if (this.canvasWidth <= 0 || this.canvasHeight <= 0) return;
        // Fit-inside letterboxing, where the crop window and the actual position are the same
        // rectangle, so none of the feed is cut off.
        if (mode == MODE_VISUAL_ONLY_MARGIN) {
            drawMainHudOnThermalInsteadOfVisual = false;
            drawThermalHud = false;
            // Fit the whole feed inside the canvas, leaving margins where the feed's aspect ratio differs from the canvas's:
            double feedAspectRatio = (double)visualFeedHorizontalResolution / (double)visualFeedVerticalResolution;
            // Comparing the canvas ratio with the feed ratio picks which axis gets the margins.
            // Equal ratios take the else branch, where the computed margin is zero.
            double actualCanvasPositionAspectRatio = (double)canvasWidth / (double)canvasHeight;
            if (actualCanvasPositionAspectRatio > feedAspectRatio) {
                // Canvas is wider than the feed; leave margins on the left and right:
                double marginRatio = 1.0 - (double)canvasHeight * feedAspectRatio / (double)canvasWidth;
                // Example: a 2400 by 1080 canvas with a 1920 by 1080 feed has ratio 2.222 > 1.778.
                // Then marginRatio = 1 − 1080 × 1.778 / 2400 = 0.2 and newMargin = 2400 × 0.2 / 2
                // = 240, so the feed spans x 240 to 2160, exactly 1920 px wide at full height.
                double newMargin = (double)canvasWidth * marginRatio / 2.0;
                visualFeedActualCanvasPosition.left = visualFeedCropWindow.left = (float)newMargin;
                visualFeedActualCanvasPosition.right = visualFeedCropWindow.right = (float)((double)canvasWidth - newMargin);
                visualFeedActualCanvasPosition.top = visualFeedCropWindow.top = 0.0f;
                visualFeedActualCanvasPosition.bottom = visualFeedCropWindow.bottom = (float)canvasHeight;
            } else {
                // Canvas is taller than the feed; leave margins on the top and bottom:
                visualFeedActualCanvasPosition.left = visualFeedCropWindow.left = 0.0f;
                visualFeedActualCanvasPosition.right = visualFeedCropWindow.right = (float)canvasWidth;
                // Example: a 1920 by 1200 canvas with a 16:9 feed gives marginRatio = 1 − (1920 /
                // 1.778) / 1200 = 1 − 1080 / 1200 = 0.1 and newMargin = 60, so the feed spans y 60
                // to 1140.
                double marginRatio = 1.0 - ((double)canvasWidth / feedAspectRatio) / (double)canvasHeight;
                double newMargin = (double)canvasHeight * marginRatio / 2.0;
                visualFeedActualCanvasPosition.top = visualFeedCropWindow.top = (float)newMargin;
                visualFeedActualCanvasPosition.bottom = visualFeedCropWindow.bottom = (float)((double)canvasHeight - newMargin);
            }
        } else if ((mode == MODE_THERMAL_ONLY_MARGIN) || (mode == MODE_THERMAL_ONLY_MARGIN_RIGHT)) {
            // The thermal margin modes make the thermal feed the only feed, so both HUD flags
            // point at it; the visual rectangles are not touched here.
            drawMainHudOnThermalInsteadOfVisual = true;
            drawThermalHud = true;
            // Fit the whole feed inside the canvas, leaving margins where the feed's aspect ratio differs from the canvas's:
            double feedAspectRatio = (double)thermalFeedHorizontalResolution / (double)thermalFeedVerticalResolution;
            double actualCanvasPositionAspectRatio = (double)canvasWidth / (double)canvasHeight;
            if (mode == MODE_THERMAL_ONLY_MARGIN) {
                if (actualCanvasPositionAspectRatio > feedAspectRatio) {
                    // Canvas is wider than the feed; leave margins on the left and right:
                    double marginRatio = 1.0 - (double) canvasHeight * feedAspectRatio / (double) canvasWidth;
                    // Example with the default 640 by 512 thermal feed on a 1920 by 1080 canvas:
                    // marginRatio = 1 − 1080 × 1.25 / 1920 = 0.296875 and newMargin = 285. The
                    // feed spans x 285 to 1635, which is 1350 px wide, and 1350 / 1080 = 1.25.
                    double newMargin = (double) canvasWidth * marginRatio / 2.0;
                    thermalFeedActualCanvasPosition.left = thermalFeedCropWindow.left = (float) newMargin;
                    thermalFeedActualCanvasPosition.right = thermalFeedCropWindow.right = (float) ((double) canvasWidth - newMargin);
                    thermalFeedActualCanvasPosition.top = thermalFeedCropWindow.top = 0.0f;
                    thermalFeedActualCanvasPosition.bottom = thermalFeedCropWindow.bottom = (float) canvasHeight;
                } else {
                    // Canvas is taller than the feed; leave margins on the top and bottom:
                    thermalFeedActualCanvasPosition.left = thermalFeedCropWindow.left = 0.0f;
                    thermalFeedActualCanvasPosition.right = thermalFeedCropWindow.right = (float) canvasWidth;
                    double marginRatio = 1.0 - ((double) canvasWidth / feedAspectRatio) / (double) canvasHeight;
                    double newMargin = (double) canvasHeight * marginRatio / 2.0;
                    thermalFeedActualCanvasPosition.top = thermalFeedCropWindow.top = (float) newMargin;
                    thermalFeedActualCanvasPosition.bottom = thermalFeedCropWindow.bottom = (float) ((double) canvasHeight - newMargin);
                }
            } else { // MODE_THERMAL_ONLY_MARGIN_RIGHT
                // The right-margin variant differs from the centred one only when the canvas is
                // wider than the feed; a taller canvas still gets symmetric top and bottom
                // margins.
                if (actualCanvasPositionAspectRatio > feedAspectRatio) {
                    // Canvas is wider than the feed; keep the feed on the left and put the whole margin on the right:
                    double marginRatio = 1.0 - (double) canvasHeight * feedAspectRatio / (double) canvasWidth;
                    // No halving here, because the whole margin goes to the right. With the same
                    // 1920 by 1080 canvas, newMargin = 570 and the feed spans x 0 to 1350.
                    double newMargin = (double) canvasWidth * marginRatio;
                    thermalFeedActualCanvasPosition.left = thermalFeedCropWindow.left = 0.0f;
                    thermalFeedActualCanvasPosition.right = thermalFeedCropWindow.right = (float) ((double) canvasWidth - newMargin);
                    thermalFeedActualCanvasPosition.top = thermalFeedCropWindow.top = 0.0f;
                    thermalFeedActualCanvasPosition.bottom = thermalFeedCropWindow.bottom = (float) canvasHeight;
                } else {
                    // Canvas is taller than the feed; leave margins on the top and bottom:
                    thermalFeedActualCanvasPosition.left = thermalFeedCropWindow.left = 0.0f;
                    thermalFeedActualCanvasPosition.right = thermalFeedCropWindow.right = (float) canvasWidth;
                    double marginRatio = 1.0 - ((double) canvasWidth / feedAspectRatio) / (double) canvasHeight;
                    double newMargin = (double) canvasHeight * marginRatio / 2.0;
                    thermalFeedActualCanvasPosition.top = thermalFeedCropWindow.top = (float) newMargin;
                    thermalFeedActualCanvasPosition.bottom = thermalFeedCropWindow.bottom = (float) ((double) canvasHeight - newMargin);
                }
            }
        } else if (mode == MODE_SIDE_BY_SIDE) {
            // Each half is sized to the thermal aspect ratio, so the combined ratio is twice the
            // thermal one (2 × 640 / 512 = 2.5 by default). The visual feed is then fitted to the
            // height of its half.
            drawMainHudOnThermalInsteadOfVisual = false;
            drawThermalHud = true;
            // Give thermal feed the right half of the screen and the visual feed the left half, and include margins such that neither is distorted:
            double sideBySideAspectRatio = (double)thermalFeedHorizontalResolution * 2.0 / (double)thermalFeedVerticalResolution;
            // Example for the else branch: a 1920 by 1080 canvas has ratio 1.778 < 2.5, so
            // marginRatio = 1 − 1920 / 2.5 / 1080 ≈ 0.2889 and newMargin = 156. The thermal half
            // spans x 960 to 1920, and both halves span y 156 to 924, 768 px high.
            double actualCanvasPositionAspectRatio = (double)canvasWidth / (double)canvasHeight;
            // The rectangle representing the thermal feed space:
            if (actualCanvasPositionAspectRatio > sideBySideAspectRatio) {
                // Canvas is wider than both feeds together; leave margins on the left and right:
                thermalFeedActualCanvasPosition.left = thermalFeedCropWindow.left = (float)((double)canvasWidth / 2.0);
                // Example for this branch: a 3000 by 1000 canvas (ratio 3 > 2.5) gives marginRatio
                // = 1 − 1000 × 2.5 / 3000 = 1/6 and newMargin = 250. Thermal spans x 1500 to 2750
                // and the visual half x 250 to 1500, each 1250 px wide and 1000 px high.
                double marginRatio = 1.0 - (double) canvasHeight * sideBySideAspectRatio / (double) canvasWidth;
                double newMargin = (double) canvasWidth * marginRatio / 2.0;
                // The thermal rectangle starts at the canvas centre, so only its right edge moves
                // in; the left margin goes to the visual half below.
                thermalFeedActualCanvasPosition.right = thermalFeedCropWindow.right = (float) ((double) canvasWidth - newMargin);
                thermalFeedActualCanvasPosition.top = thermalFeedCropWindow.top = 0.0f;
                thermalFeedActualCanvasPosition.bottom = thermalFeedCropWindow.bottom = (float) canvasHeight;
                // visual
                visualFeedCropWindow.left = (float) newMargin;
                // Only the visual crop window gets its left and right edges here; the visual
                // actual position's left and right are computed after this if/else from the visual
                // feed's own ratio.
                visualFeedCropWindow.right = (float)((double)canvasWidth / 2.0);
                visualFeedActualCanvasPosition.top = visualFeedCropWindow.top = 0.0f;
                visualFeedActualCanvasPosition.bottom = visualFeedCropWindow.bottom = (float)canvasHeight;
            } else {
                // Canvas is taller than both feeds together; leave margins on the top and bottom:
                double marginRatio = 1.0 - (double) canvasWidth / sideBySideAspectRatio / (double) canvasHeight;
                double newMargin = (double) canvasHeight * marginRatio / 2.0;
                thermalFeedActualCanvasPosition.left = thermalFeedCropWindow.left = (float)((double)canvasWidth / 2.0);
                thermalFeedActualCanvasPosition.right = thermalFeedCropWindow.right = (float)canvasWidth;
                thermalFeedActualCanvasPosition.top = thermalFeedCropWindow.top = (float) newMargin;
                thermalFeedActualCanvasPosition.bottom = thermalFeedCropWindow.bottom = (float) ((double) canvasHeight - newMargin);
                //visual
                visualFeedCropWindow.left = 0.0f;
                visualFeedCropWindow.right = (float)((double)canvasWidth / 2.0);
                visualFeedActualCanvasPosition.top = visualFeedCropWindow.top = (float) newMargin;
                visualFeedActualCanvasPosition.bottom = visualFeedCropWindow.bottom = (float) ((double) canvasHeight - newMargin);
            }
            // The rectangle representing the visual feed space within its allotted area:
            float visualFeedWidthInCanvasPx = (float) visualFeedHorizontalResolution *
                    (visualFeedActualCanvasPosition.bottom - visualFeedActualCanvasPosition.top) / (float) visualFeedVerticalResolution;
            // Centres the visual feed horizontally in its half, at the half's height. When the
            // visual ratio exceeds the thermal one, the actual position extends past the half.
            // Example: a 1920 by 1080 feed in the 960 by 768 half above gets width 1920 × 768 /
            // 1080 ≈ 1365.3, centred at x 480. It spans about −202.7 to 1162.7, while the crop
            // window stays 0 to 960.
            float xOfCenter = (visualFeedCropWindow.left + visualFeedCropWindow.right) / 2.0f;
            visualFeedActualCanvasPosition.left = xOfCenter - visualFeedWidthInCanvasPx / 2.0f;
            visualFeedActualCanvasPosition.right = xOfCenter + visualFeedWidthInCanvasPx / 2.0f;
        } else if ((mode >= MODE_TOP_LEFT) && (mode <= MODE_BOTTOM_RIGHT)) {
            // The visual feed is fitted inside the canvas exactly as in MODE_VISUAL_ONLY_MARGIN,
            // and the thermal feed is placed as a smaller rectangle on top of it.
            drawMainHudOnThermalInsteadOfVisual = false;
            drawThermalHud = true;
            // The visual feed fills the canvas, leaving margins where the feed's aspect ratio differs from the canvas's:
            double feedAspectRatio = (double)visualFeedHorizontalResolution / (double)visualFeedVerticalResolution;
            double actualCanvasPositionAspectRatio = (double)canvasWidth / (double)canvasHeight;
            // Same fit-inside arithmetic as the visual margin mode, including its 2400 by 1080 and
            // 1920 by 1200 examples.
            if (actualCanvasPositionAspectRatio > feedAspectRatio) {
                double marginRatio = 1.0 - (double)canvasHeight * feedAspectRatio / (double)canvasWidth;
                double newMargin = (double)canvasWidth * marginRatio / 2.0;
                visualFeedActualCanvasPosition.left = visualFeedCropWindow.left = (float)newMargin;
                visualFeedActualCanvasPosition.right = visualFeedCropWindow.right = (float)((double)canvasWidth - newMargin);
                visualFeedActualCanvasPosition.top = visualFeedCropWindow.top = 0.0f;
                visualFeedActualCanvasPosition.bottom = visualFeedCropWindow.bottom = (float)canvasHeight;
            } else {
                visualFeedActualCanvasPosition.left = visualFeedCropWindow.left = 0.0f;
                visualFeedActualCanvasPosition.right = visualFeedCropWindow.right = (float)canvasWidth;
                double marginRatio = 1.0 - ((double)canvasWidth / feedAspectRatio) / (double)canvasHeight;
                double newMargin = (double)canvasHeight * marginRatio / 2.0;
                visualFeedActualCanvasPosition.top = visualFeedCropWindow.top = (float)newMargin;
                visualFeedActualCanvasPosition.bottom = visualFeedCropWindow.bottom = (float)((double)canvasHeight - newMargin);
            }
            // Put the thermal feed into a smaller, user-selected area of the screen (pip stands for "Picture in picture")
            // If there are margins that arise due to the discrepancy between the feed's aspect ratio and the full canvas area's aspect ratio on the specific screen being used:
            float sidesMargin = 0.0f;
            // Both margins start at zero because the 16:9 test below sets only one of them; the
            // other stays zero.
            float topBottomMargin = 0.0f;
            float pipWidthPx;
            float pipHeightPx;
            // Calculate the dimensions of the PiP based on the canvas size (which might have margins due to mismatch between the canvas's and feed's aspect ratios)
            double canvasAspectRatio = (double) canvasWidth / (double) canvasHeight;
            // The picture's size and margins come from a 16:9 reference area fitted inside the
            // canvas. It is computed from the canvas alone, independent of the visual feed's
            // resolution. A canvas of exactly 16:9 takes the else branch with a zero margin.
            if (canvasAspectRatio > 16.0 / 9.0) {
                // The canvas is wider than desired. Add margins on the left and right to achieve a 16:9-like feed size:
                double widthWouldBe = (double) canvasHeight * (16.0 / 9.0);
                sidesMargin = (float) ((double) canvasWidth * (1.0 - widthWouldBe / (double) canvasWidth) / 2.0);
                // The thermal feed gets the size its pixels would have on a 1920-wide reference,
                // scaled to the real reference width. Example: a 2400 by 1080 canvas gives
                // widthWouldBe = 1920 and sidesMargin = 240, so the picture is 640 by 512.
                pipWidthPx = (float) (widthWouldBe * (double) thermalFeedHorizontalResolution / 1920.0);
                pipHeightPx = (float) (widthWouldBe * (double) thermalFeedVerticalResolution / 1920.0);
            } else {
                // The canvas is taller than desired. Add margins on the top and bottom to achieve a 16:9-like feed size:
                double heightWouldBe = (double) canvasWidth / (16.0 / 9.0);
                topBottomMargin = (float) ((double) canvasHeight * (1.0 - heightWouldBe / (double) canvasHeight) / 2.0);
                // Example: a 1920 by 1200 canvas gives heightWouldBe = 1080, topBottomMargin = 60
                // and pipWidthPx = 1080 × 640 / 1080 = 640, so the picture is 640 by 512. On a
                // 1920 by 1080 canvas both margins are zero.
                pipWidthPx = (float) (heightWouldBe * (double) thermalFeedHorizontalResolution / 1080.0);
                pipHeightPx = (float) (heightWouldBe * (double) thermalFeedVerticalResolution / 1080.0);
            }

            // The above dimensions are fixed regardless of pip mode
            // Now set the picture-in-picture position:
            if (mode == MODE_TOP_LEFT) {
                // Corner and edge placements are inset by the reference margins, so the picture
                // stays inside the 16:9 area. With zero margins, TOP_LEFT on a 1920 by 1080 canvas
                // spans x 0 to 640 and y 0 to 512.
                thermalFeedActualCanvasPosition.left = thermalFeedCropWindow.left = sidesMargin;
                thermalFeedActualCanvasPosition.right = thermalFeedCropWindow.right = sidesMargin + pipWidthPx;
                thermalFeedActualCanvasPosition.top = thermalFeedCropWindow.top = topBottomMargin;
                thermalFeedActualCanvasPosition.bottom = thermalFeedCropWindow.bottom = topBottomMargin + pipHeightPx;
            } else if (mode == MODE_TOP_RIGHT) {
                // Right-aligned placements subtract both the margin and the picture width from
                // canvasWidth. On a 2400 by 1080 canvas this gives x 2400 − 240 − 640 = 1520 to
                // 2160.
                thermalFeedActualCanvasPosition.left = thermalFeedCropWindow.left = canvasWidth - sidesMargin - pipWidthPx;
                thermalFeedActualCanvasPosition.right = thermalFeedCropWindow.right = canvasWidth - sidesMargin;
                thermalFeedActualCanvasPosition.top = thermalFeedCropWindow.top = topBottomMargin;
                thermalFeedActualCanvasPosition.bottom = thermalFeedCropWindow.bottom = topBottomMargin + pipHeightPx;
            } else if (mode == MODE_BOTTOM_RIGHT) {
                thermalFeedActualCanvasPosition.left = thermalFeedCropWindow.left = canvasWidth - sidesMargin - pipWidthPx;
                thermalFeedActualCanvasPosition.right = thermalFeedCropWindow.right = canvasWidth - sidesMargin;
                // Bottom-aligned placements measure up from canvasHeight. On a 1920 by 1200 canvas
                // the picture spans y 1200 − 60 − 512 = 628 to 1140.
                thermalFeedActualCanvasPosition.top = thermalFeedCropWindow.top = canvasHeight - topBottomMargin - pipHeightPx;
                thermalFeedActualCanvasPosition.bottom = thermalFeedCropWindow.bottom = canvasHeight - topBottomMargin;
            } else if (mode == MODE_BOTTOM_LEFT) {
                thermalFeedActualCanvasPosition.left = thermalFeedCropWindow.left = sidesMargin;
                thermalFeedActualCanvasPosition.right = thermalFeedCropWindow.right = sidesMargin + pipWidthPx;
                thermalFeedActualCanvasPosition.top = thermalFeedCropWindow.top = canvasHeight - topBottomMargin - pipHeightPx;
                thermalFeedActualCanvasPosition.bottom = thermalFeedCropWindow.bottom = canvasHeight - topBottomMargin;
            } else if (mode == MODE_CENTER) {
                // Centred axes ignore the margins: the margins are symmetric, so centring on the
                // full canvas gives the same result. On a 1920 by 1080 canvas the picture spans x
                // 640 to 1280 and y 284 to 796.
                thermalFeedActualCanvasPosition.left = thermalFeedCropWindow.left = (canvasWidth - pipWidthPx) / 2.0f;
                thermalFeedActualCanvasPosition.right = thermalFeedCropWindow.right = (canvasWidth + pipWidthPx) / 2.0f;
                thermalFeedActualCanvasPosition.top = thermalFeedCropWindow.top = (canvasHeight - pipHeightPx) / 2.0f;
                thermalFeedActualCanvasPosition.bottom = thermalFeedCropWindow.bottom = (canvasHeight + pipHeightPx) / 2.0f;
            } else if (mode == MODE_CENTER_LEFT) {
                thermalFeedActualCanvasPosition.left = thermalFeedCropWindow.left = sidesMargin;
                thermalFeedActualCanvasPosition.right = thermalFeedCropWindow.right = sidesMargin + pipWidthPx;
                thermalFeedActualCanvasPosition.top = thermalFeedCropWindow.top = (canvasHeight - pipHeightPx) / 2.0f;
                thermalFeedActualCanvasPosition.bottom = thermalFeedCropWindow.bottom = (canvasHeight + pipHeightPx) / 2.0f;
            } else if (mode == MODE_CENTER_RIGHT) {
                thermalFeedActualCanvasPosition.left = thermalFeedCropWindow.left = canvasWidth - sidesMargin - pipWidthPx;
                thermalFeedActualCanvasPosition.right = thermalFeedCropWindow.right = canvasWidth - sidesMargin;
                thermalFeedActualCanvasPosition.top = thermalFeedCropWindow.top = (canvasHeight - pipHeightPx) / 2.0f;
                thermalFeedActualCanvasPosition.bottom = thermalFeedCropWindow.bottom = (canvasHeight + pipHeightPx) / 2.0f;
            } else if (mode == MODE_TOP_CENTER) {
                thermalFeedActualCanvasPosition.left = thermalFeedCropWindow.left = (canvasWidth - pipWidthPx) / 2.0f;
                thermalFeedActualCanvasPosition.right = thermalFeedCropWindow.right = (canvasWidth + pipWidthPx) / 2.0f;
                thermalFeedActualCanvasPosition.top = thermalFeedCropWindow.top = topBottomMargin;
                thermalFeedActualCanvasPosition.bottom = thermalFeedCropWindow.bottom = topBottomMargin + pipHeightPx;
            } else if (mode == MODE_BOTTOM_CENTER) {
                thermalFeedActualCanvasPosition.left = thermalFeedCropWindow.left = (canvasWidth - pipWidthPx) / 2.0f;
                thermalFeedActualCanvasPosition.right = thermalFeedCropWindow.right = (canvasWidth + pipWidthPx) / 2.0f;
                thermalFeedActualCanvasPosition.top = thermalFeedCropWindow.top = canvasHeight - topBottomMargin - pipHeightPx;
                thermalFeedActualCanvasPosition.bottom = thermalFeedCropWindow.bottom = canvasHeight - topBottomMargin;
            }
        } else if ((mode >= MODE_WORKSWELL_VISUAL_INSPECTION) && (mode <= MODE_WORKSWELL_THERMAL_SECURITY)) { // 15 through 18
            // The sizes are scaled from the 1280 by 720 reference constants. The main area sits in
            // the top-left corner and the secondary area in the top-right corner, and each feed's
            // actual position is then fitted to cover its area.
            final float mainFeedWidth;
            final float mainFeedHeight;
            final float secondaryFeedWidth;
            final float secondaryFeedHeight;
            final float secondaryFeedLeft;
            if ((mode == MODE_WORKSWELL_VISUAL_INSPECTION) || (mode == MODE_WORKSWELL_THERMAL_INSPECTION)) {
                // Example on a 1920 by 1080 canvas: the main height is 1080 × 662 / 720 = 993. The
                // secondary area is 1920 × 302 / 1280 = 453 wide by 1080 × 240 / 720 = 360 high
                // and starts at x 1467. The main width is 1467 for visual or 1241.25 for thermal.
                mainFeedHeight = canvasHeight * wirisProInspectionMainFeedHeight / 720.0f;
                secondaryFeedHeight = canvasHeight * wirisProInspectionSecondaryFeedHeight / 720.0f;
                secondaryFeedWidth = canvasWidth * wirisProInspectionSecondaryFeedWidth / 1280.0f;
                mainFeedWidth = (mode == MODE_WORKSWELL_THERMAL_INSPECTION) ? (canvasWidth * wirisProInspectionThermalModeMainFeedWidth / 1280.0f) : (canvasWidth * wirisProInspectionVisualModeMainFeedWidth / 1280.0f);
                secondaryFeedLeft = canvasWidth - secondaryFeedWidth;
            } else {
                // Example on a 1920 by 1080 canvas: the main area is 1350 by 1080, the full canvas
                // height, and the secondary area is 570 by 456, starting at x 1350.
                secondaryFeedHeight = canvasHeight * wirisProSecuritySecondaryFeedHeight / 720.0f;
                secondaryFeedWidth = canvasWidth * wirisProSecuritySecondaryFeedWidth / 1280.0f;
                mainFeedWidth = canvasWidth * wirisProSecurityMainFeedWidth / 1280.0f;
                mainFeedHeight = canvasHeight * wirisProSecurityMainFeedHeight / 720.0f;
                secondaryFeedLeft = canvasWidth - secondaryFeedWidth;
            }
            // The secondary feed sits in the top right corner:
            if ((mode == MODE_WORKSWELL_VISUAL_INSPECTION) || (mode == MODE_WORKSWELL_VISUAL_SECURITY)) {
                // The visual modes put the visual feed in the main area and the thermal feed in
                // the secondary one. The thermal modes swap the feeds and point the main HUD at
                // the thermal feed. Only crop windows are set here; the actual positions follow.
                drawMainHudOnThermalInsteadOfVisual = false;
                drawThermalHud = true;
                visualFeedCropWindow.left = 0.0f;
                visualFeedCropWindow.right = mainFeedWidth;
                visualFeedCropWindow.top = 0.0f;
                visualFeedCropWindow.bottom = mainFeedHeight;
                thermalFeedCropWindow.left = secondaryFeedLeft;
                thermalFeedCropWindow.right = (float) canvasWidth;
                thermalFeedCropWindow.top = 0.0f;
                thermalFeedCropWindow.bottom = secondaryFeedHeight;
            } else {
                drawMainHudOnThermalInsteadOfVisual = true;
                drawThermalHud = true;
                visualFeedCropWindow.left = secondaryFeedLeft;
                visualFeedCropWindow.right = (float) canvasWidth;
                visualFeedCropWindow.top = 0.0f;
                visualFeedCropWindow.bottom = secondaryFeedHeight;
                thermalFeedCropWindow.left = 0.0f;
                thermalFeedCropWindow.right = mainFeedWidth;
                thermalFeedCropWindow.top = 0.0f;
                thermalFeedCropWindow.bottom = mainFeedHeight;
            }

            // Cut off as needed to preserve the feed's aspect ratio:
            //visual:
            float feedSpaceWidth = visualFeedCropWindow.right - visualFeedCropWindow.left;
            // Both branches make the feed cover its whole crop window. A wider space is filled
            // across its width, and the feed extends past the top and bottom. Otherwise the feed
            // fills the height, and its width, feedAspectRatio × height, is at least the space
            // width, so it extends past the left and right.
            float feedSpaceHeight = visualFeedCropWindow.bottom - visualFeedCropWindow.top;
            float feedSpaceAspectRatio = feedSpaceWidth / feedSpaceHeight;
            float feedAspectRatio = (float) visualFeedHorizontalResolution / (float) visualFeedVerticalResolution;
            if (feedSpaceAspectRatio > feedAspectRatio) {
                // Feed space is wider than the feed; fill its width and crop the top and bottom:
                float yCenter = (visualFeedCropWindow.bottom + visualFeedCropWindow.top) / 2.0f;
                visualFeedActualCanvasPosition.left = visualFeedCropWindow.left;
                visualFeedActualCanvasPosition.right = visualFeedCropWindow.right;
                visualFeedActualCanvasPosition.top =  yCenter - ((feedSpaceWidth / feedAspectRatio) / 2.0f);
                visualFeedActualCanvasPosition.bottom = yCenter + ((feedSpaceWidth / feedAspectRatio) / 2.0f);
            } else {
                // Otherwise, no crop needed
                float xCenter = (visualFeedCropWindow.left + visualFeedCropWindow.right) / 2.0f;
                // Example: a 16:9 visual feed in the 1467 by 993 main area (ratio ≈ 1.477 < 1.778)
                // gets width ≈ 1765.3, centred at x 733.5, so it spans about −149.2 to 1616.2.
                visualFeedActualCanvasPosition.left = xCenter - feedAspectRatio * feedSpaceHeight / 2.0f;
                visualFeedActualCanvasPosition.right = xCenter + feedAspectRatio * feedSpaceHeight / 2.0f;
                visualFeedActualCanvasPosition.top = visualFeedCropWindow.top;
                visualFeedActualCanvasPosition.bottom = visualFeedCropWindow.bottom;
            }

            //thermal:
            feedSpaceWidth = thermalFeedCropWindow.right - thermalFeedCropWindow.left;
            feedSpaceHeight = thermalFeedCropWindow.bottom - thermalFeedCropWindow.top;
            feedSpaceAspectRatio = feedSpaceWidth / feedSpaceHeight;
            feedAspectRatio = (float) thermalFeedHorizontalResolution / (float) thermalFeedVerticalResolution;
            if (feedSpaceAspectRatio > feedAspectRatio) {
                // Feed space is wider than the feed; fill its width and crop the top and bottom:
                float yCenter = (thermalFeedCropWindow.bottom + thermalFeedCropWindow.top) / 2.0f;
                thermalFeedActualCanvasPosition.left = thermalFeedCropWindow.left;
                thermalFeedActualCanvasPosition.right = thermalFeedCropWindow.right;
                // Example: the 640 by 512 thermal feed in the 453 by 360 secondary area (ratio ≈
                // 1.258 > 1.25) keeps x 1467 to 1920. It gets height 453 / 1.25 = 362.4, centred
                // at y 180, so it spans −1.2 to 361.2.
                thermalFeedActualCanvasPosition.top =  yCenter - ((feedSpaceWidth / feedAspectRatio) / 2.0f);
                thermalFeedActualCanvasPosition.bottom = yCenter + ((feedSpaceWidth / feedAspectRatio) / 2.0f);
            } else {
                // Otherwise, no crop needed
                float xCenter = (thermalFeedCropWindow.left + thermalFeedCropWindow.right) / 2.0f;
                thermalFeedActualCanvasPosition.left = xCenter - feedAspectRatio * feedSpaceHeight / 2.0f;
                thermalFeedActualCanvasPosition.right = xCenter + feedAspectRatio * feedSpaceHeight / 2.0f;
                thermalFeedActualCanvasPosition.top = thermalFeedCropWindow.top;
                thermalFeedActualCanvasPosition.bottom = thermalFeedCropWindow.bottom;
            }
        } else if (mode == MODE_ALIGN) {
            // Only the flags are written here; every rectangle keeps what the previous update
            // produced. The zoom step below still recomputes the without-zoom rectangles from
            // those kept positions, using the current zoom levels.
            drawMainHudOnThermalInsteadOfVisual = false;
            drawThermalHud = false;
        } else if (mode == MODE_VISUAL_ONLY_CROP) {
            // The crop window is the whole canvas, and the actual position is enlarged so the feed
            // covers it without distortion, extending past the canvas on one axis.
            drawMainHudOnThermalInsteadOfVisual = false;
            drawThermalHud = false;
            visualFeedActualCanvasPosition.left = visualFeedCropWindow.left = 0.0f;
            visualFeedActualCanvasPosition.right = visualFeedCropWindow.right = (float)this.canvasWidth;
            visualFeedActualCanvasPosition.top = visualFeedCropWindow.top = 0.0f;
            visualFeedActualCanvasPosition.bottom = visualFeedCropWindow.bottom = (float)this.canvasHeight;
            double feedAspectRatio = (double)visualFeedHorizontalResolution / (double)this.visualFeedVerticalResolution;
            double actualCanvasPositionAspectRatio = (double)this.canvasWidth / (double)this.canvasHeight;
            // Crop as needed to avoid stretching/distorting the feed on the android screen being used:
            if (actualCanvasPositionAspectRatio > feedAspectRatio) {
                // Too tall; crop top and bottom instead of left and right (like letterboxing):
                double marginRatio = 1.0 - (double) this.canvasHeight / ((double) this.canvasWidth / feedAspectRatio);
                // Example: a 2400 by 1080 canvas with a 16:9 feed. The feed's height at full width
                // is 2400 / 1.778 = 1350, so marginRatio = 1 − 1080 / 1350 = 0.2 and newMargin =
                // 1350 × 0.2 / 2 = 135. The feed spans y −135 to 1215, and 135 px lie beyond the
                // canvas at the top and at the bottom.
                double newMargin = ((double) this.canvasWidth / feedAspectRatio) * marginRatio / 2.0;
                visualFeedActualCanvasPosition.left = 0.0f;
                visualFeedActualCanvasPosition.right = visualFeedCropWindow.right = (float) this.canvasWidth;
                visualFeedActualCanvasPosition.top = (float) -newMargin;
                visualFeedActualCanvasPosition.bottom = (float) ((double) this.canvasHeight + newMargin);
            } else {
                // Too wide, or perfect; crop left and right margins:
                double marginRatio = 1.0 - (double) this.canvasWidth / ((double) this.canvasHeight * feedAspectRatio);
                // Example: a 1920 by 1200 canvas. The feed's width at full height is 1200 × 1.778
                // ≈ 2133.3, so marginRatio = 0.1 and newMargin ≈ 106.7, and the feed spans x about
                // −106.7 to 2026.7. Equal ratios give a zero margin and an exact fit.
                double newMargin = ((double) this.canvasHeight * feedAspectRatio) * marginRatio / 2.0;
                visualFeedActualCanvasPosition.left = (float) -newMargin;
                visualFeedActualCanvasPosition.right = (float) ((double) this.canvasWidth + newMargin);
                visualFeedActualCanvasPosition.top = 0.0f;
                visualFeedActualCanvasPosition.bottom = (float) this.canvasHeight;
            }
        } else if (mode == MODE_THERMAL_ONLY_CROP) {
            // Mirrors the visual crop mode using the thermal ratio, and leaves the visual
            // rectangles as they were.
            drawMainHudOnThermalInsteadOfVisual = true;
            drawThermalHud = true;
            thermalFeedActualCanvasPosition.left = thermalFeedCropWindow.left = 0.0f;
            thermalFeedActualCanvasPosition.right = thermalFeedCropWindow.right = (float)this.canvasWidth;
            thermalFeedActualCanvasPosition.top = thermalFeedCropWindow.top = 0.0f;
            thermalFeedActualCanvasPosition.bottom = thermalFeedCropWindow.bottom = (float)this.canvasHeight;
            double feedAspectRatio = (double)thermalFeedHorizontalResolution / (double)this.thermalFeedVerticalResolution;
            double actualCanvasPositionAspectRatio = (double)this.canvasWidth / (double)this.canvasHeight;
            // Crop as needed to avoid stretching/distorting the feed on the android screen being used:
            if (actualCanvasPositionAspectRatio > feedAspectRatio) {
                // Too tall; crop top and bottom instead of left and right (like letterboxing):
                double marginRatio = 1.0 - (double) this.canvasHeight / ((double) this.canvasWidth / feedAspectRatio);
                // Example: the default 640 by 512 feed on a 1920 by 1080 canvas. The height at
                // full width is 1920 / 1.25 = 1536, so marginRatio = 1 − 1080 / 1536 = 0.296875
                // and newMargin = 228, and the feed spans y −228 to 1308.
                double newMargin = ((double) this.canvasWidth / feedAspectRatio) * marginRatio / 2.0;
                thermalFeedActualCanvasPosition.left = 0.0f;
                thermalFeedActualCanvasPosition.right = (float) this.canvasWidth;
                thermalFeedActualCanvasPosition.top = (float) -newMargin;
                thermalFeedActualCanvasPosition.bottom = (float) ((double) this.canvasHeight + newMargin);
            } else {
                // Too wide, or perfect; crop left and right:
                double marginRatio = 1.0 - (double) this.canvasWidth / ((double) this.canvasHeight * feedAspectRatio);
                double newMargin = ((double) this.canvasHeight * feedAspectRatio) * marginRatio / 2.0;
                thermalFeedActualCanvasPosition.left = (float) -newMargin;
                thermalFeedActualCanvasPosition.right = (float) ((double) this.canvasWidth + newMargin);
                thermalFeedActualCanvasPosition.top = 0.0f;
                thermalFeedActualCanvasPosition.bottom = (float) this.canvasHeight;
            }
        } else {
            // Handles MODE_NO_FEED and any value no branch above matches, such as 20 or anything
            // below −1. Both visual rectangles are set to the whole canvas with no aspect-ratio
            // fit.
            drawMainHudOnThermalInsteadOfVisual = false;
            drawThermalHud = false;
            visualFeedActualCanvasPosition.left = visualFeedCropWindow.left = 0.0f;
            visualFeedActualCanvasPosition.right = visualFeedCropWindow.right = (float)this.canvasWidth;
            visualFeedActualCanvasPosition.top = visualFeedCropWindow.top = 0.0f;
            visualFeedActualCanvasPosition.bottom = visualFeedCropWindow.bottom = (float)this.canvasHeight;
        }
        // Runs for every mode once the size check passes. Each edge's offset from the actual
        // position's centre is multiplied by the zoom level. At level 2.0, a rectangle from 0 to
        // 1920 centred at 960 becomes −960 to 2880; a level of 1.0 leaves it unchanged.
        float visualFeedActualCanvasCenterX = (visualFeedActualCanvasPosition.left + visualFeedActualCanvasPosition.right) / 2.0f;
        float visualFeedActualCanvasCenterY = (visualFeedActualCanvasPosition.top + visualFeedActualCanvasPosition.bottom) / 2.0f;
        visualFeedActualCanvasPositionWithoutDigitalZoom.left = visualFeedActualCanvasCenterX + (visualFeedActualCanvasPosition.left - visualFeedActualCanvasCenterX) * visualFeedDigitalZoomLevel;
        visualFeedActualCanvasPositionWithoutDigitalZoom.right = visualFeedActualCanvasCenterX + (visualFeedActualCanvasPosition.right - visualFeedActualCanvasCenterX) * visualFeedDigitalZoomLevel;
        visualFeedActualCanvasPositionWithoutDigitalZoom.top = visualFeedActualCanvasCenterY + (visualFeedActualCanvasPosition.top - visualFeedActualCanvasCenterY) * visualFeedDigitalZoomLevel;
        visualFeedActualCanvasPositionWithoutDigitalZoom.bottom = visualFeedActualCanvasCenterY + (visualFeedActualCanvasPosition.bottom - visualFeedActualCanvasCenterY) * visualFeedDigitalZoomLevel;

        // The thermal rectangle is recomputed the same way even in modes that did not lay out the
        // thermal feed, using whatever thermal actual position is current.
        float thermalFeedActualCanvasCenterX = (thermalFeedActualCanvasPosition.left + thermalFeedActualCanvasPosition.right) / 2.0f;
        float thermalFeedActualCanvasCenterY = (thermalFeedActualCanvasPosition.top + thermalFeedActualCanvasPosition.bottom) / 2.0f;
        thermalFeedActualCanvasPositionWithoutDigitalZoom.left = thermalFeedActualCanvasCenterX + (thermalFeedActualCanvasPosition.left - thermalFeedActualCanvasCenterX) * thermalFeedDigitalZoomLevel;
        thermalFeedActualCanvasPositionWithoutDigitalZoom.right = thermalFeedActualCanvasCenterX + (thermalFeedActualCanvasPosition.right - thermalFeedActualCanvasCenterX) * thermalFeedDigitalZoomLevel;
        thermalFeedActualCanvasPositionWithoutDigitalZoom.top = thermalFeedActualCanvasCenterY + (thermalFeedActualCanvasPosition.top - thermalFeedActualCanvasCenterY) * thermalFeedDigitalZoomLevel;
        thermalFeedActualCanvasPositionWithoutDigitalZoom.bottom = thermalFeedActualCanvasCenterY + (thermalFeedActualCanvasPosition.bottom - thermalFeedActualCanvasCenterY) * thermalFeedDigitalZoomLevel;
    }

}

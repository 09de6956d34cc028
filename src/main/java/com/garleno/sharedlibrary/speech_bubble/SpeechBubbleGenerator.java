/*
 * Renders lines of text into a new bitmap shaped as a rounded speech bubble with a downward arrow
 * centred under it. It measures the lines to size the bitmap, then paints the bubble and arrow in
 * the border colour. Next it paints a smaller background bubble and arrow over them so a border of
 * borderWidthPx stays visible, then draws the lines top to bottom. The Rect, Paints and Path
 * fields are reused and overwritten on each call.
 */
package com.garleno.sharedlibrary.speech_bubble;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import java.util.ArrayList;

public class SpeechBubbleGenerator {
    private Rect textBounds;
    private Paint backgroundPaint;
    private Paint borderPaint;
    private Path arrowPath;

    public SpeechBubbleGenerator() {
        textBounds = new Rect();
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arrowPath = new Path();
    }

    public Bitmap newSpeechBubble(ArrayList<String> textLines, Paint textPaint, int backgroundColor, int borderColor, float textPaddingPx, float borderWidthPx, float arrowSizePx) {
        backgroundPaint.setColor(backgroundColor);
        borderPaint.setColor(borderColor);
        final Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Per-line height: top is negative because it lies above the baseline, so top=-30 and
        // bottom=8 give 38 px.
        float textHeightPx = fontMetrics.bottom-fontMetrics.top;
        float totalTextHeight = 0;
        float textWidth = 0;
        for (int row=0; row<textLines.size(); ++row) {
            textPaint.getTextBounds(textLines.get(row), 0, textLines.get(row).length(), textBounds);
            totalTextHeight += textHeightPx;
            if (textBounds.width()>textWidth) {
                textWidth = textBounds.width();
            }
            // Leading goes only between lines, so two 38 px lines with leading 2 total 78 px; an
            // empty list gives a bubble sized only by padding, border and arrow.
            if (row<(textLines.size()-1)) {
                totalTextHeight += fontMetrics.leading;
            }
        }
        // Example: a widest line of 100 px with padding 10 and border 2 gives a 124 px wide
        // bitmap; the arrow adds to the height only.
        int speechBubbleWidth = (int)Math.ceil(textWidth+2*textPaddingPx+2*borderWidthPx);
        int speechBubbleHeight = (int)Math.ceil(totalTextHeight+2*textPaddingPx+arrowSizePx+2*borderWidthPx);
        final Bitmap speechBubbleBitmap = Bitmap.createBitmap(speechBubbleWidth, speechBubbleHeight, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(speechBubbleBitmap);
        final float speechBubbleCenterX = speechBubbleWidth/2.0f;
        // The horizontal span equals the bitmap width before ceil, so left comes out at 0
        // (62-2-50-10 in the example) and right at the width.
        final float speechBubbleLeft = speechBubbleCenterX-borderWidthPx-textWidth/2.0f-textPaddingPx;
        final float speechBubbleRight = speechBubbleCenterX+borderWidthPx+textWidth/2.0f+textPaddingPx;
        final float speechBubbleTop = 0;
        final float speechBubbleBottom = speechBubbleTop+2*borderWidthPx+2*textPaddingPx+totalTextHeight;
        canvas.drawRoundRect(speechBubbleLeft, speechBubbleTop, speechBubbleRight, speechBubbleBottom, borderWidthPx+textPaddingPx,borderWidthPx+textPaddingPx, borderPaint);
        arrowPath.reset();
        arrowPath.moveTo(speechBubbleCenterX, speechBubbleBottom+arrowSizePx);
        arrowPath.lineTo(speechBubbleCenterX+arrowSizePx/2.0f, speechBubbleBottom);
        arrowPath.lineTo(speechBubbleCenterX-arrowSizePx/2.0f, speechBubbleBottom);
        arrowPath.close();
        canvas.drawPath(arrowPath, borderPaint);
        canvas.drawRoundRect(speechBubbleLeft+borderWidthPx, speechBubbleTop+borderWidthPx, speechBubbleRight-borderWidthPx, speechBubbleBottom-borderWidthPx, textPaddingPx, textPaddingPx, backgroundPaint);
        arrowPath.reset();
        // The inner arrow is the same size shifted up by 1.9 border widths. Its base therefore
        // sits 0.9 border widths inside the background rectangle, leaving no seam. The
        // border-coloured triangle still shows along its sides and below its tip.
        arrowPath.moveTo(speechBubbleCenterX, speechBubbleBottom-2*borderWidthPx+arrowSizePx+borderWidthPx*0.1f);
        arrowPath.lineTo(speechBubbleCenterX+arrowSizePx/2.0f, speechBubbleBottom-2*borderWidthPx+borderWidthPx*0.1f);
        arrowPath.lineTo(speechBubbleCenterX-arrowSizePx/2.0f, speechBubbleBottom-2*borderWidthPx+borderWidthPx*0.1f);
        arrowPath.close();
        canvas.drawPath(arrowPath, backgroundPaint);
        // The baseline walk mirrors the measuring loop: each line adds -top to reach its baseline,
        // then adds bottom and, between lines, leading. The last line thus ends exactly at the
        // measured text height.
        float baselineY = speechBubbleTop+borderWidthPx+textPaddingPx;
        for (int row=0; row<textLines.size(); ++row) {
            textPaint.getTextBounds(textLines.get(row), 0, textLines.get(row).length(), textBounds);
            baselineY = baselineY-fontMetrics.top;
            // x is the bubble centre, so the lines come out centred only when textPaint's
            // alignment is Paint.Align.CENTER.
            canvas.drawText(textLines.get(row), speechBubbleCenterX, baselineY, textPaint);
            baselineY += fontMetrics.bottom;
            if (row<(textLines.size()-1)) {
                baselineY += fontMetrics.leading;
            }
        }
        return speechBubbleBitmap;
    }
}

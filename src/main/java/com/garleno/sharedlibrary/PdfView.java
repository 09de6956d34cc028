package com.garleno.sharedlibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;

import com.garleno.sharedlibrary.backwards_compatibility.DocFile;

/**
 * Shows every PDF page stacked vertically. Pages appear as thumbnails or white rectangles, and at
 * most five pages closest to the view's center are fully rendered. A background pass renders at
 * most one page each time it runs.
 */
public class PdfView extends ZoomableScrollView {
	private int[] pageTopsHeightsAndWidths = null; // top, then height, then width for each page. (Y values go from 0 at the top to -totalHeight at the bottom.)
	private Bitmap[] pageThumbnails = null;
	// Don't fully render more than 5 pages at once. Display full renders where available and fill in remaining pages with thumbnails.
	private static final int MAX_NUM_PAGES_FULLY_RENDERED = 5;
	/**
	 * Full renders are twice the page size: a 612x792 page becomes a 1224x1584 bitmap. Thumbnails
	 * are a tenth of that, 122x158 after integer division.
	 */
	static final int bitmapScaleFactor = 2;
	static final int thumbnailDownscaleFactorFromBitmap = 10;
	private int[] pageNumbersRendered = new int[MAX_NUM_PAGES_FULLY_RENDERED];
	private Bitmap[] renderedPages = new Bitmap[MAX_NUM_PAGES_FULLY_RENDERED];
	static final Paint pageBackgroundPaint = new Paint();
	private DocFile pdfFile = null;

	static {
		pageBackgroundPaint.setColor(Color.WHITE);
		pageBackgroundPaint.setStyle(Paint.Style.FILL);
	}

	public PdfView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean drawingThings() {
		return pageTopsHeightsAndWidths != null;
	}

	public void setPdfFile(DocFile pdfFile) {
		if (pdfFile != this.pdfFile) {
			this.pdfFile = pdfFile;
			invalidate();
		}
	}

	/**
	 * Set by onDraw before queuing parsePdfRunnable and cleared when the pass ends, so at most one
	 * pass is queued at a time.
	 */
	boolean runningRunnable = false;
	private Runnable parsePdfRunnable = new Runnable() {
		private PdfRenderer pdfRenderer = null;
		private DocFile renderedFile = null;
		private Rect src = new Rect();
		private RectF dest = new RectF();

		@Override
		public void run() {
			// Read once so the whole pass works on one file even if setPdfFile swaps it meanwhile.
			DocFile file = pdfFile;
			try {

			// A cleared or different file drops the renderer and every cached bitmap before
			// anything is reopened.
			if (file == null || file != renderedFile) { // Once file has been rendered, it will not be re-rendered.
				// Close old PDF file
				if (pdfRenderer != null) {
					pdfRenderer.close();
					pdfRenderer = null;
				}
				pageTopsHeightsAndWidths = null;
				pageThumbnails = null;
				for (int i = 0; i < MAX_NUM_PAGES_FULLY_RENDERED; i++) {
					pageNumbersRendered[i] = 0;
					renderedPages[i] = null;
				}
			}

			// Open new PDF file
			if (file != null && pdfRenderer == null) {
				try {
					ParcelFileDescriptor pfd = StaticApp.openInputPfd(file);
					pdfRenderer = new PdfRenderer(pfd); // It's closed above.

					int numPages = pdfRenderer.getPageCount();
					int[] pageDimensions = new int[numPages*3];
					int totalHeight = 0;
					int maxWidth = 0;

					for (int pageNum = 0; pageNum < numPages; pageNum++) {
						PdfRenderer.Page page = pdfRenderer.openPage(pageNum);

						int pageHeight = page.getHeight();
						int pageWidth = page.getWidth();

						pageDimensions[pageNum*3+1] = pageHeight;
						pageDimensions[pageNum*3+2] = pageWidth;

						totalHeight += pageHeight;
						if (pageWidth > maxWidth) {
							maxWidth = pageWidth;
						}

						page.close();
					}

					// The gap between pages is a twentieth of totalHeight/(numPages+1). Example:
					// three 800-high pages give 2400/4/20 = 30, tops at -30, -860 and -1690, and a
					// world height of 2400 + 4*30 = 2520.
					int pixelsHighApart = ((totalHeight / (numPages+1))/20);
					int runningTotalHeight = -pixelsHighApart;
					for (int pageNum = 0; pageNum < numPages; pageNum++) {
						pageDimensions[pageNum*3] = runningTotalHeight;
						runningTotalHeight = runningTotalHeight - pageDimensions[pageNum*3+1] - pixelsHighApart;
					}

					Bitmap[] tmpPageThumbnails = new Bitmap[numPages];
					// Set these variables as soon as they are set so that other threads can use the partially loaded data
					pageThumbnails = tmpPageThumbnails;
					pageTopsHeightsAndWidths = pageDimensions;
					worldWindowKnob.setWorldSize(maxWidth, totalHeight + (numPages+1) * pixelsHighApart);
					// Set only on success. After a failure renderedFile still differs from file,
					// so the next pass, queued by the next redraw, resets and tries to open it again.
					renderedFile = file;
					// The redraw queues another pass, which starts rendering pages.
					postInvalidate(); // Render next page if necessary.
				} catch (Exception e) {
					if (pdfRenderer != null) {
						pdfRenderer.close();
						pdfRenderer = null;
					}
					pageTopsHeightsAndWidths = null;
				}
			}

			// render next page if necessary
			if (pdfRenderer != null) {
				// World Y of the window's center. Y decreases downward, so a page's center is its
				// top minus half its height.
				float centerY = worldWindowKnob.worldY(viewWidth/2,viewHeight/2);
				int numPages = pageTopsHeightsAndWidths.length/3;
				float minSquaredDistanceBetweenMidpoints = Float.POSITIVE_INFINITY;
				int centralPageNum = 0;
				for (int pageNum = 0; pageNum < numPages; pageNum++) {
					float pageCenter = (pageTopsHeightsAndWidths[pageNum*3] - pageTopsHeightsAndWidths[pageNum*3+1]/2f) - centerY;
					float squaredDistanceToCenter = pageCenter*pageCenter;
					if (squaredDistanceToCenter < minSquaredDistanceBetweenMidpoints) {
						minSquaredDistanceBetweenMidpoints = squaredDistanceToCenter;
						centralPageNum = pageNum;
					}
				}
				// Alternate between rendering pages after and before the central page (0, 1, -1, 2, -2, ...).
				for (int LOADING_DISTANCE = 0; LOADING_DISTANCE != numPages; LOADING_DISTANCE = (LOADING_DISTANCE <= 0) ? 1 - LOADING_DISTANCE : -LOADING_DISTANCE) {
					int pageToRender = centralPageNum + LOADING_DISTANCE;
					int distanceToPageRendered = (pageToRender > centralPageNum) ? pageToRender - centralPageNum : centralPageNum - pageToRender;
					if (pageToRender < 0 || pageToRender >= numPages) { // If pageToRender is out of bounds, then continue.
						continue;
					}
					// Find a slot to render into (an empty slot, or the one whose page is farthest from the central page)
					int indexToRender = 0;
					int maxDistanceToExistingPage = 0;
					boolean alreadyRendered = false;
					for (int i = 0; i < MAX_NUM_PAGES_FULLY_RENDERED; i++) {
						if (renderedPages[i] == null) {
							if (Integer.MAX_VALUE > maxDistanceToExistingPage) {
								maxDistanceToExistingPage = Integer.MAX_VALUE;
								indexToRender = i;
							}
						} else {
							if (pageNumbersRendered[i] == pageToRender) {
								alreadyRendered = true;
								break;
							}
							int distanceToIndex = (pageNumbersRendered[i] > centralPageNum) ? pageNumbersRendered[i] - centralPageNum : centralPageNum - pageNumbersRendered[i];
							if (distanceToIndex > maxDistanceToExistingPage) {
								maxDistanceToExistingPage = distanceToIndex;
								indexToRender = i;
							}
						}
					}
					// A full render happens only if this page is closer to the center than the
					// page it would replace. Otherwise the page at least gets a thumbnail if it
					// lacks one.
					if (!alreadyRendered && distanceToPageRendered < maxDistanceToExistingPage) {
						int pageHeight = pageTopsHeightsAndWidths[pageToRender * 3 + 1];
						int pageWidth = pageTopsHeightsAndWidths[pageToRender * 3 + 2];

						Bitmap pageRendering = Bitmap.createBitmap(pageWidth*bitmapScaleFactor, pageHeight*bitmapScaleFactor, Bitmap.Config.ARGB_8888);
						PdfRenderer.Page page = pdfRenderer.openPage(pageToRender);
						Canvas bitmapCanvas = new Canvas(pageRendering);
						// Filled white first so parts of the page the PDF leaves unpainted are not
						// transparent.
						bitmapCanvas.drawColor(Color.WHITE);
						bitmapCanvas.drawBitmap(pageRendering, 0, 0, null);
						page.render(pageRendering, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
						page.close();

						// Create thumbnail if necessary
						boolean pagesDiffer = (pageThumbnails[pageToRender] == null);
						if (pagesDiffer) {
							Bitmap thumbnail = Bitmap.createBitmap(pageWidth*bitmapScaleFactor/thumbnailDownscaleFactorFromBitmap, pageHeight*bitmapScaleFactor/thumbnailDownscaleFactorFromBitmap, Bitmap.Config.ARGB_8888);
							bitmapCanvas = new Canvas(thumbnail);
							// src and dest rects
							src.left = 0;
							src.top = 0;
							src.bottom = pageHeight*bitmapScaleFactor;
							src.right = pageWidth*bitmapScaleFactor;
							dest.left = 0;
							dest.top = 0;
							dest.right = pageWidth*bitmapScaleFactor/thumbnailDownscaleFactorFromBitmap;
							dest.bottom = pageHeight*bitmapScaleFactor/thumbnailDownscaleFactorFromBitmap;
							bitmapCanvas.drawBitmap(pageRendering, src, dest, pageBackgroundPaint);
							pageThumbnails[pageToRender] = thumbnail;
						}
						pageNumbersRendered[indexToRender] = pageToRender;
						renderedPages[indexToRender] = pageRendering;

						postInvalidate(); // Render next page if necessary.
						// One page per pass. postInvalidate leads to onDraw queuing the next pass,
						// so rendering continues while the view keeps drawing.
						break; // Only render one page at a time.
					} else if (!alreadyRendered && pageThumbnails[pageToRender] == null) { // Create thumbnail if necessary
						int pageHeight = pageTopsHeightsAndWidths[pageToRender * 3 + 1];
						int pageWidth = pageTopsHeightsAndWidths[pageToRender * 3 + 2];

						Bitmap thumbnail = Bitmap.createBitmap(pageWidth*bitmapScaleFactor/thumbnailDownscaleFactorFromBitmap, pageHeight*bitmapScaleFactor/thumbnailDownscaleFactorFromBitmap, Bitmap.Config.ARGB_8888);
						PdfRenderer.Page page = pdfRenderer.openPage(pageToRender);
						Canvas bitmapCanvas = new Canvas(thumbnail);
						bitmapCanvas.drawColor(Color.WHITE);
						bitmapCanvas.drawBitmap(thumbnail, 0, 0, null);
						page.render(thumbnail, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
						page.close();
						pageThumbnails[pageToRender] = thumbnail;
						postInvalidate(); // Render next page if necessary.
						break; // Only render one page at a time.
					}
				}
			}
			} finally {
				// Allows the next onDraw to queue another pass, also after a pass that threw.
				runningRunnable = false;
			}
		}
	};

	@Override
	public boolean pointerDown(int pointerID, double x, double y, double pressure) {
		return false;
	}

	@Override
	public void pointerMoved(int pointerID, double x, double y, double pressure) {

	}

	@Override
	public void pointerUp(int pointerID) {

	}

	private Rect onDraw_src = new Rect();
	private RectF onDraw_dest = new RectF();

	@Override
	public void onDraw(Canvas canvas) {
		// Keeps redrawing while the view still has scroll or zoom velocity.
		worldWindowKnob.update();
		if (worldWindowKnob.hasVelocity()) {
			invalidate();
		}

		if (!runningRunnable) {
			runningRunnable = true;
			StaticApp.getInstance().executorService.execute(parsePdfRunnable);
		}

		// Local copies, because the background pass can null or replace these fields at any time.
		int[] pageTopsHeightsAndWidthsTmp = pageTopsHeightsAndWidths;
		Bitmap[] pageThumbnailsTmp = pageThumbnails;

		if (pageTopsHeightsAndWidthsTmp != null) {
			// Display thumbnails
			int numPages = pageTopsHeightsAndWidthsTmp.length/3;
			for (int i = 0; i < numPages; i++) {
				float pageTopPxls = pageTopsHeightsAndWidthsTmp[i*3];
				float pageHeightPxls = pageTopsHeightsAndWidthsTmp[i*3+1];
				float pageWidthPxls = pageTopsHeightsAndWidthsTmp[i*3+2];
				// Pages are centered horizontally within the world width.
				float windowTop = worldWindowKnob.windowY(worldWindowKnob.worldWidth()/2 - pageWidthPxls/2, pageTopPxls); // Change upper left corner of rect
				float windowBottom = worldWindowKnob.windowY(worldWindowKnob.worldWidth()/2 + pageWidthPxls/2, pageTopPxls - pageHeightPxls); // Change lower right corner of rect
				float windowLeft = worldWindowKnob.windowX(worldWindowKnob.worldWidth()/2 - pageWidthPxls/2, pageTopPxls); // Change upper left corner of rect
				float windowRight = worldWindowKnob.windowX(worldWindowKnob.worldWidth()/2 + pageWidthPxls/2, pageTopPxls - pageHeightPxls); // Change lower right corner of rect
				// Pages entirely above or below the canvas are skipped.
				if (windowBottom < 0 || windowTop > canvas.getHeight()) {
					// do nothing, since is off the screen
				} else {
					Bitmap pageThumbnail = null;
					if (pageThumbnailsTmp != null) {
						pageThumbnail = pageThumbnailsTmp[i];
					}
					if (pageThumbnail != null) {
						// src and dest rects
						onDraw_src.left = 0;
						onDraw_src.top = 0;
						onDraw_src.bottom = pageThumbnail.getHeight();
						onDraw_src.right = pageThumbnail.getWidth();
						onDraw_dest.left = windowLeft;
						onDraw_dest.top = windowTop;
						onDraw_dest.right = windowRight;
						onDraw_dest.bottom = windowBottom;
						canvas.drawBitmap(pageThumbnail, onDraw_src, onDraw_dest, pageBackgroundPaint);
					} else {
						// just draw rect
						canvas.drawRect(windowLeft, windowTop, windowRight, windowBottom, pageBackgroundPaint);
					}
				}
			}

			// Display fully-rendered pages -- note that ALL rendered pages must be drawn
			for (int i = 0; i < renderedPages.length; i++) {
				// Drawn after the thumbnails so full renders cover them.
				Bitmap pageRendered = renderedPages[i];
				if (pageRendered != null) {
					int pageNum = pageNumbersRendered[i];
					float pageTopPxls = pageTopsHeightsAndWidthsTmp[pageNum*3];
					float pageHeightPxls = pageTopsHeightsAndWidthsTmp[pageNum*3+1];
					float pageWidthPxls = pageTopsHeightsAndWidthsTmp[pageNum*3+2];
					float windowTop = worldWindowKnob.windowY(worldWindowKnob.worldWidth()/2 - pageWidthPxls/2, pageTopPxls); // Change upper left corner of rect
					float windowBottom = worldWindowKnob.windowY(worldWindowKnob.worldWidth()/2 + pageWidthPxls/2, pageTopPxls - pageHeightPxls); // Change lower right corner of rect
					float windowLeft = worldWindowKnob.windowX(worldWindowKnob.worldWidth()/2 - pageWidthPxls/2, pageTopPxls); // Change upper left corner of rect
					float windowRight = worldWindowKnob.windowX(worldWindowKnob.worldWidth()/2 + pageWidthPxls/2, pageTopPxls - pageHeightPxls); // Change lower right corner of rect
					if (windowBottom < 0 || windowTop > canvas.getHeight()) {
						// do nothing, since is off the screen
					} else {
						// src and dest rects
						onDraw_src.bottom = pageRendered.getHeight();
						onDraw_src.top = 0;
						onDraw_src.left = 0;
						onDraw_src.right = pageRendered.getWidth();
						onDraw_dest.top = windowTop;
						onDraw_dest.left = windowLeft;
						onDraw_dest.right = windowRight;
						onDraw_dest.bottom = windowBottom;
						canvas.drawBitmap(pageRendered, onDraw_src, onDraw_dest, pageBackgroundPaint); // background and picture
					}
				}
			}
		}

		// Drawn last so the scroll bars sit above the pages.
		worldWindowKnob.drawScrollBars(canvas, 5);
	}
}

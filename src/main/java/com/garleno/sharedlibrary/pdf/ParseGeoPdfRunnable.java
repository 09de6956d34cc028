/*
 * Turns a PDF file into georeferenced map pages: after checking the file, it parses it with
 * Pdf.readPdf, links each page's viewports to their geo objects, fits a perspective transform from
 * four page-space points to their unit Mercator positions, and uses it to find the latitude and
 * longitude of the page's four MediaBox corners. Each qualifying page is rendered to a bitmap with
 * PdfRenderer and kept in a local list, one entry per page index. Every notice reaches the
 * ProgressCallback through runnables posted to StaticApp's handler, never by a direct call from
 * run(). At the end, the kept entries go into the app's GeoPdf cache and onSuccess is posted;
 * otherwise a single error says why nothing was found.
 */
package com.garleno.sharedlibrary.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.ProgressCallback;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.backwards_compatibility.DocFile;
import com.garleno.sharedlibrary.geometry2d.Point;
import com.garleno.sharedlibrary.geometry2d.Polygon;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.maps.MapCanvasProjection;

import java.io.IOException;
import java.util.ArrayList;

class ParseGeoPdfRunnable implements Runnable {
    /**
     * One rendered page ready for the cache: file name, modification time, 0-based page index, the
     * geographic positions of its four corners, the bitmap, and the area of the polygon formed by
     * its geo object's local points in page units, which decides between viewports on the same
     * page.
     */
    private class SuccessfullyParsedGeoPdf {
        String pdfFileName;
        long lastModifiedDate;
        int pageNumber;
        LatLng ll, ul, ur, lr;
        Bitmap bmp;
        double pageArea;

        SuccessfullyParsedGeoPdf(String pdfFileName, long lastModifiedDate, int pageNumber, LatLng ll, LatLng ul, LatLng ur, LatLng lr, Bitmap bmp, double pageArea){
            this.pdfFileName = pdfFileName;
            this.lastModifiedDate = lastModifiedDate;
            this.pageNumber = pageNumber;
            this.ll = ll;
            this.ul = ul;
            this.ur = ur;
            this.lr = lr;
            this.bmp = bmp;
            this.pageArea = pageArea;
        }
    }

    /**
     * File to parse; run() reports an error and stops if it is null, missing, a directory or not a
     * regular file.
     */
    DocFile file;
    /**
     * Receives every progress, error and success notice, always by way of the handler.
     */
    ProgressCallback callback;

    ParseGeoPdfRunnable(DocFile file, ProgressCallback callback){
        this.file = file;
        this.callback = callback;
    }

    /**
     * Posts instead of calling the callback directly, so onError runs on the handler's thread; the
     * anonymous Runnable's initialize copies the message into a field before it is posted.
     */
    private void reportError(String error){
        StaticApp.getHandler().post(new Runnable(){
            String error;

            public void run(){
                callback.onError(error);
            }

            Runnable initialize(String error){
                this.error = error;
                return this;
            }
        }.initialize(error));
    }

    /**
     * Same posting pattern as reportError, carrying a progress value and its maximum.
     */
    private void reportProgress(final String str, final int progress, final int maxProgress){
        StaticApp.getHandler().post(new Runnable(){
            String str;
            int progress, maxProgress;

            public void run(){
                callback.onProgressUpdate(str, progress, maxProgress);
            }

            Runnable initialize(String str, int progress, int maxProgress){
                this.str = str;
                this.progress = progress;
                this.maxProgress = maxProgress;
                return this;
            }
        }.initialize(str, progress, maxProgress));
    }

    /**
     * Same posting pattern, for progress with no known total.
     */
    private void reportIndeterminateProgress(final String str){
        StaticApp.getHandler().post(new Runnable(){
            String str;

            public void run(){
                callback.onIndeterminateProgressUpdate(str);
            }

            Runnable initialize(String str){
                this.str = str;
                return this;
            }
        }.initialize(str));
    }

    /**
     * The checks run in order, so the first that fails picks the message; after parsing, each page
     * found in the page tree is examined, and results are cached only when at least one page
     * succeeds.
     */
    public void run(){
        if(file == null){
            reportError(StaticApp.getStr(R.string.file_does_not_exist));
            return;
        }
        if(!file.exists()){
            reportError(StaticApp.getStr(R.string.file_does_not_exist));
            return;
        }
        if(file.isDirectory()){
            reportError(StaticApp.getStr(R.string.file_is_a_directory));
            return;
        }
        if(!file.isFile()){
            reportError(StaticApp.getStr(R.string.file_is_not_a_normal_file));
            return;
        }

        // Read before parsing, so the cache entry records the modification time seen when this run
        // started.
        long lastModifiedDate = file.lastModified();

        // Routes Pdf.readPdf's notices onto the posted report methods; onSuccess does nothing here
        // because success is only known after the geo analysis below.
        ProgressCallback parsingCallback = new ProgressCallback(){
            @Override
            public void	onProgressUpdate(String progressSummary, int progress, int maxProgress){
                reportProgress(progressSummary, progress, maxProgress);
            }
            @Override
            public void	onIndeterminateProgressUpdate(String progressSummary){
                reportIndeterminateProgress(progressSummary);
            }
            @Override
            public void onSuccess(){}
            @Override
            public void	onError(String errorMessage){
                reportError(errorMessage);
            }
        };

        // A null result ends the run with no further report from this method.
        Pdf pdf = Pdf.readPdf(file, parsingCallback);
        if(pdf == null) return;

        ArrayList<SuccessfullyParsedGeoPdf> successes = new ArrayList<SuccessfullyParsedGeoPdf>();

        // Without a page tree object no page gets an index, so the run falls through to the error
        // reports at the end.
        if(pdf.pagesObject != null){
            PdfPagesObject pagesObject = pdf.pagesObject;

            for(int i = 0; i < pdf.pageObjects.size(); i++){
                PdfPageObject pageObject = pdf.pageObjects.get(i);
                // Kids are stored as flat (object, generation) pairs, and the page index is the
                // number of pairs before the matching one. For example, Kids 12 0, 15 0, 20 0 give
                // index 1 for object 15 gen 0. A page with no match, as in a nested page tree,
                // has no index here and is skipped.
                int pageNumber = 0;
                for(int j = 1; j < pagesObject.numPageObjectAndGenerationIds; j += 2){
                    int objectNumber = pagesObject.pageObjectAndGenerationIds[j - 1];
                    int generationNumber = pagesObject.pageObjectAndGenerationIds[j];
                    if(pageObject.objectNumber == objectNumber && pageObject.generationNumber == generationNumber){
                        break;
                    }
                    pageNumber++;
                }
                // Rejects the page when the search ran past the last pair: with three Kids pairs
                // the count is 6, and no match leaves pageNumber at 3, giving 7 >= 6, while a
                // match at index 2 gives 5 and is kept.
                if(pageNumber * 2 + 1 >= pagesObject.numPageObjectAndGenerationIds) continue;

                for(int j = 0; j < pageObject.viewports.size(); j++){
                    PdfViewportObject viewport = pageObject.viewports.get(j);
                    // Resolves a viewport's geo object only once, by matching its measure object
                    // and generation numbers against every parsed geo object; the link is stored
                    // on the viewport and reused later.
                    if(viewport.geoObject == null){
                        for(int k = 0; k < pdf.geoObjects.size(); k++){
                            PdfGeoObject geoObject = pdf.geoObjects.get(k);
                            if(viewport.measureObjectNumber == geoObject.objectNumber && viewport.measureGenerationNumber == geoObject.generationNumber){
                                viewport.geoObject = geoObject;
                                break;
                            }
                        }
                    }

                    // Needs as many geographic as local points, and at least four, because only
                    // the first four pairs feed the four-point transform.
                    if(viewport.geoObject != null && viewport.geoObject.gpts.size() == viewport.geoObject.lpts.size() && viewport.geoObject.gpts.size() >= 4){
                        Polygon lptsShapePage = new Polygon();
                        for(int k = 0; k < viewport.geoObject.lpts.size(); k++){
                            // Local points are converted to page coordinates through the viewport,
                            // so the fitted transform maps page space to geography.
                            Point p = viewport.convertToPageCoordinates(viewport.geoObject.lpts.get(k));
                            lptsShapePage.points.add(p);
                        }

                        // ---- begin normalization step ---------------

                        float[] pts = new float[16];


                        // pts holds four source x,y pairs in slots 0-7 and four destination pairs
                        // in 8-15, and is reused for each mapping below; the loop over points 1 to
                        // 3 builds bounding boxes of the page points and of the Mercator points.
                        double minX = lptsShapePage.points.get(0).x, maxX = lptsShapePage.points.get(0).x;
                        double minY = lptsShapePage.points.get(0).y, maxY = lptsShapePage.points.get(0).y;
                        double minXMerc = MapCanvasProjection.unitMercatorX(viewport.geoObject.gpts.get(0).longitude);
                        double minYMerc = MapCanvasProjection.unitMercatorY(viewport.geoObject.gpts.get(0).latitude);
                        double maxXMerc = minXMerc;
                        double maxYMerc = minYMerc;
                        for(int k = 1; k < 4; k++){
                            double x = lptsShapePage.points.get(k).x;
                            double y = lptsShapePage.points.get(k).y;
                            if(x < minX) minX = x;
                            if(x > maxX) maxX = x;
                            // minY collects the largest page y and maxY the smallest, which is why
                            // rangeY is minY - maxY and comes out positive.
                            if(y < maxY) maxY = y;
                            if(y > minY) minY = y;
                            double xMerc = MapCanvasProjection.unitMercatorX(viewport.geoObject.gpts.get(k).longitude);
                            double yMerc = MapCanvasProjection.unitMercatorY(viewport.geoObject.gpts.get(k).latitude);
                            if(xMerc < minXMerc) minXMerc = xMerc;
                            if(xMerc > maxXMerc) maxXMerc = xMerc;
                            if(yMerc < minYMerc) minYMerc = yMerc;
                            if(yMerc > maxYMerc) maxYMerc = yMerc;
                        }
                        // Centers and ranges scale each side to about -0.5..0.5; page x from 100
                        // to 500 gives centerX 300 and rangeX 400, so x = 100 becomes -0.5 and x =
                        // 500 becomes 0.5. If all four x values are equal, rangeX is zero and the
                        // divisions give infinite or NaN values.
                        double centerX = (minX + maxX) / 2.0;
                        double rangeX = maxX - minX;
                        double centerY = (maxY + minY) / 2.0;
                        double rangeY = minY - maxY; // positive
                        double centerXMerc = (minXMerc + maxXMerc) / 2.0;
                        double rangeXMerc = maxXMerc - minXMerc;
                        double centerYMerc = (minYMerc + maxYMerc) / 2.0;
                        double rangeYMerc = maxYMerc - minYMerc;
                        // Source slots get normalized page points and destination slots the
                        // normalized Mercator points of the same index, pairing lpts[k] with
                        // gpts[k].
                        for(int k = 0; k < 4; k++){
                            double x = lptsShapePage.points.get(k).x;
                            double y = lptsShapePage.points.get(k).y;
                            pts[k * 2] = (float)((x - centerX) / rangeX); // -0.5 to 0.5
                            pts[k * 2 + 1] = (float)((y - centerY) / rangeY);
                            double xMerc = MapCanvasProjection.unitMercatorX(viewport.geoObject.gpts.get(k).longitude);
                            double yMerc = MapCanvasProjection.unitMercatorY(viewport.geoObject.gpts.get(k).latitude);
                            pts[8 + k * 2] = (float)((xMerc - centerXMerc) / rangeXMerc);
                            pts[8 + k * 2 + 1] = (float)((yMerc - centerYMerc) / rangeYMerc);
                        }

                        Matrix matrix = new Matrix();
                        // With four point pairs, setPolyToPoly fits a perspective transform taking
                        // each normalized page point to its normalized Mercator point.
                        matrix.setPolyToPoly(pts, 0, pts, 8, 4);

                        // Map the page corners in the order ll, lr, ur, ul
                        for(int k = 0; k < 4; k++){
                            double x, y;
                            if(k == 0){
                                x = pageObject.ll.x;
                                y = pageObject.ll.y;
                            } else if(k == 1){
                                x = pageObject.lr.x;
                                y = pageObject.lr.y;
                            } else if(k == 2){
                                x = pageObject.ur.x;
                                y = pageObject.ur.y;
                            } else {
                                x = pageObject.ul.x;
                                y = pageObject.ul.y;
                            }
                            // Corners are normalized with the same centers and ranges as the
                            // fitted points so the matrix applies to them unchanged; the ll, lr,
                            // ur, ul order fixes which slot becomes which corner below.
                            pts[k * 2] = (float)((x - centerX) / rangeX); // -0.5 to 0.5
                            pts[k * 2 + 1] = (float)((y - centerY) / rangeY);
                        }
                        // Writes the mapped corners into slots 8-15, replacing the Mercator
                        // targets, which the already fitted matrix no longer needs.
                        matrix.mapPoints(pts, 8, pts, 0, 4);

                        LatLng ll = null, ul = null, ur = null, lr = null;
                        for(int k = 0; k < 4; k++){
                            float x = pts[8 + k * 2];
                            float y = pts[8 + k * 2 + 1];
                            // Undoes the Mercator normalization before converting back to degrees.
                            double yMerc = centerYMerc + y * rangeYMerc;
                            double xMerc = centerXMerc + x * rangeXMerc;
                            double lat = MapCanvasProjection.latitudeFromUnitMercatorY(yMerc);
                            double lng = MapCanvasProjection.longitudeFromUnitMercatorX(xMerc);
                            LatLng coordinate = new LatLng(lat, lng);
                            if(k == 0){
                                ll = coordinate;
                            } else if(k == 1){
                                lr = coordinate;
                            } else if(k == 2){
                                ur = coordinate;
                            } else {
                                ul = coordinate;
                            }
                        }

                        // ---- end normalization step ---------------


                        // ---- begin sanity check to ensure the conversion is working ---------------

                        StringBuilder errorString = new StringBuilder();
                        // test to ensure that the mapping seems correct
                        for(int k = 0; k < 4; k++){
                            // Check to see if the original points are close to the transformed points
                            double x = lptsShapePage.points.get(k).x;
                            double y = lptsShapePage.points.get(k).y;
                            pts[k * 2] = (float)((x - centerX) / rangeX); // -0.5 to 0.5
                            pts[k * 2 + 1] = (float)((y - centerY) / rangeY);
                        }
                        matrix.mapPoints(pts, 8, pts, 0, 4);
                        for(int k = 0; k < 4; k++){
                            float x = pts[8 + k * 2];
                            float y = pts[8 + k * 2 + 1];
                            double yMerc = centerYMerc + y * rangeYMerc;
                            double xMerc = centerXMerc + x * rangeXMerc;
                            double calculatedLat = MapCanvasProjection.latitudeFromUnitMercatorY(yMerc);
                            double calculatedLng = MapCanvasProjection.longitudeFromUnitMercatorX(xMerc);
                            LatLng calculatedCoordinate = new LatLng(calculatedLat, calculatedLng);
                            errorString.append("Estimated point " + viewport.geoObject.gpts.get(k).toString() + " to be at " + calculatedCoordinate.toString() + " " + LatLngToMeters.distanceBetween(viewport.geoObject.gpts.get(k), calculatedCoordinate) + " meters away\n");
                        }
                        // ---- end sanity check to ensure the conversion is working ---------------

                        errorString.toString();

                        // Labels shown to the user are 1-based while pageNumber stays 0-based.
                        reportIndeterminateProgress(StaticApp.getStr(R.string.rendering_page, pageNumber + 1));
                        ParcelFileDescriptor pfd = null;
                        PdfRenderer renderer = null;
                        PdfRenderer.Page page = null;
                        try{
                            // A fresh descriptor and renderer are opened for each qualifying
                            // viewport, so a page is rendered again for every viewport on it that
                            // passes the checks.
                            pfd = StaticApp.openInputPfd(file);
                            renderer = new PdfRenderer(pfd);
                            // The Kids index is used directly as the renderer's page index.
                            page = renderer.openPage(pageNumber);
                            int height = page.getHeight();
                            int width = page.getWidth();
                            // Pages under five million pixels are drawn at double size: a 612 x
                            // 792 page (484,704 pixels) becomes 1224 x 1584.
                            if(width * height < 5000000){
                                width *= 2;
                                height *= 2;
                            }
                            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bmp);
                            canvas.drawColor(Color.WHITE);
                            canvas.drawBitmap(bmp, 0f, 0f, null);
                            page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                            // Resources are closed in the order page, renderer, descriptor and
                            // each is set to null, so the finally block closes only what an
                            // exception left open.
                            page.close();
                            page = null;
                            renderer.close();
                            renderer = null;
                            pfd.close();
                            pfd = null;
                            SuccessfullyParsedGeoPdf successfullyParsedGeoPdf = new SuccessfullyParsedGeoPdf(file.getName(), lastModifiedDate, pageNumber, ll, ul, ur, lr, bmp, lptsShapePage.area());
                            // Keeps one entry per page index, the one whose local-point polygon
                            // has the larger area, and on equal areas the newer one replaces the
                            // older; an existing area of 200 blocks a new 150, but a new 250
                            // removes it and is added.
                            boolean canAdd = true;

                            // replace pages in successes which are equivalent to this, if we beat that page's area
                            for(int k = 0; k < successes.size(); k++){
                                SuccessfullyParsedGeoPdf otherPdf = successes.get(k);
                                if(otherPdf.pageNumber == successfullyParsedGeoPdf.pageNumber){
                                    if(otherPdf.pageArea > successfullyParsedGeoPdf.pageArea){
                                        canAdd = false;
                                    } else {
                                        successes.remove(k);
                                    }
                                    break;
                                }
                            }

                            if(canAdd) successes.add(successfullyParsedGeoPdf);
                        } catch(IOException e){
                            // A rendering failure posts an error and ends the whole run, so
                            // entries already collected are not cached.
                            reportError(StaticApp.getStr(R.string.error_rendering_page, pageNumber + 1, e.getLocalizedMessage()));
                            return;
                        } finally {
                            if(page != null) page.close();
                            if(renderer != null) renderer.close();
                            if(pfd != null){
                                try{ pfd.close(); } catch(IOException ignored){}
                            }
                        }
                        // Restores the general analyzing message once the page has been rendered.
                        reportIndeterminateProgress(StaticApp.getStr(R.string.analyzing_file));
                    }
                }
            }

        }

        // Any kept page counts as success; the compressed-stream error below is reported only when
        // nothing was kept.
        if(successes.size() > 0){
            for(int i = 0; i < successes.size(); i++){
                SuccessfullyParsedGeoPdf success = successes.get(i);
                StaticApp.getInstance().geoPdfCache.addGeoPdfToCache(GeoPdf.createNew(success.pdfFileName, success.lastModifiedDate, success.pageNumber, success.ll, success.ul, success.ur, success.lr, success.bmp));
            }
            // Posted after all cache additions have been made on this thread.
            StaticApp.getHandler().post(new Runnable(){
                public void run(){
                    callback.onSuccess();
                }
            });
            return;
        }

        // With no success, a recorded unsupported object stream encoding is reported ahead of the
        // generic no-maps message.
        if(pdf.unsupportedObjStmEncodingType != null){
            reportError(StaticApp.getStr(R.string.error_pdf_compressed, pdf.unsupportedObjStmEncodingType));
            return;
        }

        reportError(StaticApp.getStr(R.string.pdf_file_did_not_contain_any_georeferenced_maps));
    }
}

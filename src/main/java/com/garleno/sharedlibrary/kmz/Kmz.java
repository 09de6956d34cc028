/*
 * Turns a KMZ archive or raw KML into marker groups, polygons and polylines, and writes them back
 * out as a KMZ, a thumbnail and a binary cache record. readKmz unzips the archive and passes the
 * first .kml entry to readKml, which streams the XML into Style, StyleMap and Placemark records
 * using per-element flags, then resolves styles, loads and re-centres icons, and fills this
 * object's lists. Each feature takes its placemark's 1-based index as z-order, bounded by
 * maxZOrder. generateMapAnnotations builds the layers used by embed, draw and getLatLngBounds, and
 * toBinaryBytes and fromBinaryBytes round-trip the cache that rename rewrites.
 */
package com.garleno.sharedlibrary.kmz;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.MediaScannerConnection;
import android.util.Log;
import android.util.Xml;

import com.garleno.sharedlibrary.LatLngToMeters;
import com.garleno.sharedlibrary.ProgressCallback;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.ZipFile;
import com.garleno.sharedlibrary.backwards_compatibility.DocFile;
import com.garleno.sharedlibrary.geometry2d.Point;
import com.garleno.sharedlibrary.maps.EmbeddedMapAnnotationRemover;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.maps.LatLngBounds;
import com.garleno.sharedlibrary.maps.MapAnnotation;
import com.garleno.sharedlibrary.maps.MapAnnotationLayers;
import com.garleno.sharedlibrary.maps.MapCanvasProjection;
import com.garleno.sharedlibrary.maps.MapInterface;
import com.garleno.sharedlibrary.maps.MapMarkerGroup;
import com.garleno.sharedlibrary.maps.MapPolygon;
import com.garleno.sharedlibrary.maps.MapPolyline;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A whole loaded file acts as one MapAnnotation. The three feature lists hold the parsed data, and
 * mapAnnotationLayers is built from them by generateMapAnnotations. The map-facing overrides at
 * the end only delegate to those layers, so editing the lists alone does not change what the map
 * shows.
 */
public class Kmz extends MapAnnotation{

    /**
     * Shared decode options for every icon that readKml loads. Turning off inScaled keeps decoded
     * bitmaps at their stored pixel size instead of scaling them for screen density. This matters
     * because the hotspot padding and the 32-pixel scale arithmetic below work in real image
     * pixels.
     */
    public static final BitmapFactory.Options options = new BitmapFactory.Options();
    static{
        options.inScaled = false;
    }
    /**
     * Highest z-order held by any feature. readKml sets it to the placemark count because
     * placemark i gets z-order i+1, and fromBinaryBytes recomputes it as the maximum it reads.
     * generateIcon and exportKmzFile only visit z-orders 1 through this value, so a feature above
     * it is neither drawn nor exported.
     */
    public int maxZOrder = 0;
    /**
     * The 256 by 256 thumbnail made by generateIcon, or the copy decoded from the cache.
     * toBinaryBytes compresses it without a null check, so it must be set before the object is
     * serialised.
     */
    public Bitmap icon = null;
    /**
     * Each group holds the point placemarks of one placemark that share one icon and scale.
     * Polygons and polylines carry their own copied colours and widths, so export can regroup them
     * by value.
     */
    public ArrayList<MarkerGroup> markerGroups = new ArrayList<>();
    public ArrayList<Polygon> polygons = new ArrayList<>();
    public ArrayList<Polyline> polylines = new ArrayList<>();
    public boolean draw = false;
    /**
     * Most recent non-fatal problem found while reading. Each new warning overwrites the previous
     * one, so only the last survives; readKml appends it to the error when no feature could be
     * built.
     */
    public String lastWarning = null;
    /**
     * Set after a successful export, by rename from the result of renaming the exported file, and
     * by fromBinaryBytes when a file with this name is found in the export folder.
     */
    public boolean existsInExportedKmzsDirectory = false;
    /**
     * Z-ordered map layers derived from the feature lists; generateMapAnnotations appends to it
     * and setIconScale rescales the marker layers inside it.
     */
    public MapAnnotationLayers mapAnnotationLayers = new MapAnnotationLayers();
    private String filename;
    private long lastModifiedTime;
    /**
     * Cached display form of lastModifiedTime, formatted as a short date in the device's default
     * locale. It is rebuilt whenever the time changes so callers never format it themselves.
     */
    private String lastModifiedTimeString;
    /**
     * Stores the name and timestamp and preformats the date string; the feature lists start empty
     * and are filled by readKml or fromBinaryBytes.
     */
    public Kmz(String filename, long lastModifiedTime){
        this.filename = filename;
        this.lastModifiedTime = lastModifiedTime;
        Date date = new Date(this.lastModifiedTime);
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        this.lastModifiedTimeString = dateFormat.format(date);
    }
    public String getFileName(){
        return filename;
    }
    /**
     * Renames in four steps: rename the exported KMZ if one exists, delete the cache record under
     * the old name, update the name and timestamp, then write a fresh cache record under the new
     * name. The cache file name is derived from filename, so the old record has to be deleted
     * before filename changes or it could no longer be located. Errors while writing the new
     * record are swallowed.
     */
    public void rename(String newFileName){
        DocFile docFile = StaticApp.getInstance().openFileWithinGarleNoFolder("Exported Kmzs", null, filename, null, false);
        if (docFile != null) {
            // The flag only follows the rename result when an exported file was found; if none
            // exists the flag keeps its previous value.
            existsInExportedKmzsDirectory = docFile.renameTo(newFileName);
            // Asks the media scanner to reindex the path so the file is visible to other apps
            // under its new name.
            MediaScannerConnection.scanFile(StaticApp.getContext(), new String[]{docFile.getUri().getPath()}, null, null);
        }
        docFile = StaticApp.getInstance().openFileWithinGarleNoFolder(".kmz_overlay_cache", null, filename + ".bin", null, false);
        if (docFile != null) {
            docFile.delete();
        }
        filename = newFileName;
        // A rename counts as a modification, so the timestamp is reset to now and the short date
        // string is rebuilt to match.
        lastModifiedTime = System.currentTimeMillis();
        Date date = new Date(this.lastModifiedTime);
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        this.lastModifiedTimeString = dateFormat.format(date);
        // Passing a MIME type and true here creates the cache file, unlike the earlier lookups
        // that only open an existing one.
        docFile = StaticApp.getInstance().openFileWithinGarleNoFolder(".kmz_overlay_cache", null, filename + ".bin", "application/octet-stream", true);
        if (docFile != null){
            // toBinaryBytes needs icon to be set; the record also stores the new filename and
            // timestamp assigned just above.
            byte[] bytes = toBinaryBytes();
            OutputStream os = null;
            // Any write failure is ignored, leaving no cache record under the new name; the stream
            // is still closed in finally.
            try{
                os = StaticApp.openOutputStream(docFile);
                os.write(bytes);
            } catch (Exception e){
            } finally {
                if (os != null){
                    try{
                        os.close();
                    } catch (Exception e){}
                }
            }
        }
    }
    public long getLastModifiedTime() {
        return lastModifiedTime;
    }
    public String getLastModifiedTimeString(){
        return lastModifiedTimeString;
    }
    /**
     * Unzips the document and parses only the first entry whose name ends in ".kml", a
     * case-sensitive test. The full entry list is passed on so that icon hrefs naming other
     * entries in the archive can be decoded. If no entry matches, an error is reported through the
     * callback and null is returned.
     */
    public static Kmz readKmz(DocFile uri, ProgressCallback progressCallback){
        progressCallback.onIndeterminateProgressUpdate(StaticApp.getStr(R.string.unzipping_file,0));
        ArrayList<ZipFile> zipFiles = ZipFile.unzip(uri);
        for (int i = 0; i < zipFiles.size(); ++i){
            if (zipFiles.get(i).name.endsWith(".kml")) {
                return readKml(zipFiles.get(i).bytes, zipFiles, progressCallback, uri.getName(), uri.lastModified());
            }
        }
        progressCallback.onError(StaticApp.getStr(R.string.no_kml_file));
        return null;
    }
    /**
     * Works in two phases. The first streams the XML and collects raw Style, StyleMap and
     * Placemark records. The second resolves each placemark's style, loads its icon and converts
     * its geometry into the lists of a new Kmz. Errors are reported through onError and give null;
     * warnings only set lastWarning. zipFiles may be null, in which case only http or https icons
     * can be loaded.
     */
    public static Kmz readKml(byte[] kmlBytes, ArrayList<ZipFile> zipFiles, ProgressCallback progressCallback, String filename, long time){
        progressCallback.onIndeterminateProgressUpdate(StaticApp.getStr(R.string.parsing_kml_file,0));
        ArrayList<Style> styles = new ArrayList<>();
        ArrayList<StyleMap> styleMaps = new ArrayList<>();
        ArrayList<Placemark> placemarks = new ArrayList<>();
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try{
            // With namespace processing off, prefixed names arrive unchanged, which is why tags
            // are compared with strings like "gx:CascadingStyle" and the attribute is looked up by
            // its literal name "kml:id".
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xmlPullParser.setInput(new ByteArrayInputStream(kmlBytes), null);
            // Objects currently being built, plus flags for the enclosing elements. Each holds
            // only one open element at a time: a new start tag of the same kind replaces the
            // object, and the matching end tag clears the flag or hands the object to its list.
            Style style = null;
            StyleMap styleMap = null;
            Placemark placemark = null;
            Polygon polygon = null;
            boolean inLineStyle = false;
            boolean inPolyStyle = false;
            boolean inIcon = false;
            boolean inIconStyle = false;
            boolean inPoint = false;
            boolean inLineString = false;
            boolean inOuterBoundary = false;
            boolean inInnerBoundary = false;
            // The inner try turns any runtime failure while handling one event, such as an
            // unparsable number or a missing attribute, into a reported error and a null result.
            // The outer catch handles pull-parser syntax errors and reports their position.
            while (true){
                try{
                    int event = xmlPullParser.next();
                    if (event == XmlPullParser.END_DOCUMENT){
                        break;
                    }
                    if (xmlPullParser.getEventType() == XmlPullParser.START_TAG){
                        String tag = xmlPullParser.getName();
                        // A cascading style begins a new Style. Because of the null check at the
                        // Style branch, a Style element nested inside it adds its fields to the
                        // same object instead of replacing it.
                        if (tag.equals("gx:CascadingStyle")){
                            style = new Style();
                            style.id = xmlPullParser.getAttributeValue(null, "kml:id");
                        } else if (tag.equals("Style")){
                            if (style == null) {
                                style = new Style();
                                style.id = xmlPullParser.getAttributeValue(null, "id");
                            }
                        } else if (tag.equals("LineStyle")){
                            inLineStyle = true;
                        } else if (tag.equals("color")){

                            // Text-valued elements are read by advancing the parser one event. If
                            // that event is not TEXT, as for an empty element, the value stays
                            // null and nothing is set; the consumed event is then not seen by the
                            // rest of the loop.
                            String color = null;
                            event = xmlPullParser.next();
                            if (event == XmlPullParser.TEXT){
                                color = xmlPullParser.getText();
                            }
                            // Each channel is built from two hex digits, the first shifted left by
                            // four. Example "7f00ff00": a = 0x7f = 127, b = 0, g = 0xff = 255, r =
                            // 0, giving half-transparent green. Digits missing from a short string
                            // count as 0, and getHexFromCodePoint also maps non-hex characters to
                            // 0.
                            if (color != null){
                                //RGB color is opposite order in kml file (alpha, blue, green, red) compared to android (alpha, red, green, blue)
                                int r = color.length() > 6 ? (getHexFromCodePoint(color.codePointAt(6)) << 4) : 0;
                                if (color.length() > 7){
                                    r+= getHexFromCodePoint(color.codePointAt(7));
                                }
                                int g = color.length() > 4 ? (getHexFromCodePoint(color.codePointAt(4)) << 4) : 0;
                                if (color.length() > 5){
                                    g += getHexFromCodePoint(color.codePointAt(5));
                                }
                                int b = color.length() > 2 ? (getHexFromCodePoint(color.codePointAt(2)) << 4) : 0;
                                if (color.length() > 3){
                                    b += getHexFromCodePoint(color.codePointAt(3));
                                }
                                int a = color.length() > 0 ? (getHexFromCodePoint(color.codePointAt(0)) << 4) : 0;
                                if (color.length() > 1){
                                    a += getHexFromCodePoint(color.codePointAt(1));
                                }
                                // A colour is stored only inside a LineStyle or PolyStyle of an
                                // open Style, and LineStyle wins if both flags are set. Colours
                                // elsewhere, such as in IconStyle, are read and then discarded.
                                if (style != null){
                                    if (inLineStyle){
                                        style.lineColor = Color.argb(a, r, g, b);
                                    } else if (inPolyStyle){
                                        style.polyColor = Color.argb(a, r, g, b);
                                    }
                                }
                            }
                        } else if (tag.equals("width")){
                            // Only a width inside a LineStyle is kept. Float.parseFloat throws on
                            // text it cannot parse, which ends the whole parse through the catch
                            // below.
                            String width = null;
                            event = xmlPullParser.next();
                            if (event == XmlPullParser.TEXT){
                                width = xmlPullParser.getText();
                            }
                            if (width != null){
                                if (style != null) {
                                    if (inLineStyle) {
                                        style.lineWidth = Float.parseFloat(width);
                                    }
                                }
                            }
                        } else if (tag.equals("PolyStyle")){
                            inPolyStyle = true;
                        } else if (tag.equals("fill")){
                            // The text must parse as an integer: any non-zero value enables fill,
                            // zero disables it, and any other text throws and aborts the parse
                            // with an error. Outside a PolyStyle the value is ignored.
                            String fill = null;
                            event = xmlPullParser.next();
                            if (event == XmlPullParser.TEXT){
                                fill = xmlPullParser.getText();
                            }
                            if (fill != null){
                                if (style != null){
                                    if (inPolyStyle) {
                                        if (Integer.parseInt(fill) != 0) {
                                            style.polyFill = true;
                                        } else {
                                            style.polyFill = false;
                                        }
                                    }
                                }
                            }
                        }  else if (tag.equals("outline")){
                            // Same integer rule as fill, applied to whether the polygon's edge is
                            // drawn.
                            String outline = null;
                            event = xmlPullParser.next();
                            if (event == XmlPullParser.TEXT){
                                outline = xmlPullParser.getText();
                            }
                            if (outline != null){
                                if (style != null){
                                    if (inPolyStyle) {
                                        if (Integer.parseInt(outline) != 0) {
                                            style.polyOutline = true;
                                        } else {
                                            style.polyOutline = false;
                                        }
                                    }
                                }
                            }
                        } else if (tag.equals("IconStyle")){
                            inIconStyle = true;
                        } else if (tag.equals("Icon")){
                            inIcon = true;
                        } else if (tag.equals("href")){
                            // An href only becomes the style's icon name when it sits in an Icon
                            // inside an IconStyle, so an href anywhere else in the file is read
                            // and dropped.
                            String iconName = null;
                            event = xmlPullParser.next();
                            if (event == XmlPullParser.TEXT){
                                iconName = xmlPullParser.getText();
                            }
                            if (iconName != null){
                                if (style != null){
                                    if (inIcon && inIconStyle){
                                        style.iconName = iconName;
                                    }
                                }
                            }
                        } else if (tag.equals("hotSpot")){
                            // Both x and y must be present and numeric, otherwise parseFloat
                            // throws and the parse fails. The unit codes are chosen separately for
                            // each axis, and a missing or unknown unit falls back to fraction,
                            // code 0.
                            if (style != null) {
                                style.iconHotspotX = Float.parseFloat(xmlPullParser.getAttributeValue(null, "x"));
                                style.iconHotspotY = Float.parseFloat(xmlPullParser.getAttributeValue(null, "y"));

                                //Units: 0 = fraction, 1 = pixels, 2 = insetPixels
                                String xunits = xmlPullParser.getAttributeValue(null, "xunits");
                                String yunits = xmlPullParser.getAttributeValue(null, "yunits");
                                if ("fraction".equals(xunits)) {
                                    style.iconHotspotXUnits = 0;
                                } else if ("pixels".equals(xunits)) {
                                    style.iconHotspotXUnits = 1;
                                } else if ("insetPixels".equals(xunits)) {
                                    style.iconHotspotXUnits = 2;
                                } else {
                                    style.iconHotspotXUnits = 0;
                                }
                                if ("fraction".equals(yunits)) {
                                    style.iconHotspotYUnits = 0;
                                } else if ("pixels".equals(yunits)) {
                                    style.iconHotspotYUnits = 1;
                                } else if ("insetPixels".equals(yunits)) {
                                    style.iconHotspotYUnits = 2;
                                } else {
                                    style.iconHotspotYUnits = 0;
                                }
                            }
                        } else if (tag.equals("scale")){
                            // Only a scale inside IconStyle is kept, so scales in other style
                            // elements do not change the icon size.
                            String scale = null;
                            event = xmlPullParser.next();
                            if (event == XmlPullParser.TEXT){
                                scale = xmlPullParser.getText();
                            }
                            if (scale != null){
                                if (style != null){
                                    if (inIconStyle){
                                        style.iconScale = Float.parseFloat(scale);
                                    }
                                }
                            }
                        } else if (tag.equals("StyleMap")){
                            // Pairs fill two fixed slots. numPairs counts closed Pair elements, so
                            // the first pair's key and styleUrl go to slot 0 and the second pair's
                            // to slot 1; a third pair is ignored.
                            styleMap = new StyleMap();
                            styleMap.id = xmlPullParser.getAttributeValue(null, "id");
                        } else if (tag.equals("Pair")){
                            //nothing to do here
                        } else if (tag.equals("key")){
                            event = xmlPullParser.next();
                            if (event == XmlPullParser.TEXT){
                                String key = xmlPullParser.getText();
                                if (styleMap != null){
                                    if (styleMap.numPairs == 0){
                                        styleMap.key0 = key;
                                    } else if (styleMap.numPairs == 1){
                                        styleMap.key1 = key;
                                    }
                                }
                            }
                        } else if (tag.equals("styleUrl")){
                            // Only local references that start with '#' are used, with the '#'
                            // removed. An open placemark takes the reference before an open
                            // StyleMap does, so a styleUrl inside a Placemark never lands in a
                            // pair slot.
                            String styleUrl = null;
                            event = xmlPullParser.next();
                            if (event == XmlPullParser.TEXT){
                                styleUrl = xmlPullParser.getText();
                            }
                            if (styleUrl != null){
                                if (styleUrl.startsWith("#")){
                                    String styleId = styleUrl.substring(1);
                                    if (placemark != null){
                                        placemark.styleId = styleId;
                                    } else if (styleMap != null){
                                        if (styleMap.numPairs == 0){
                                            styleMap.styleId0 = styleId;
                                        } else if (styleMap.numPairs == 1){
                                            styleMap.styleId1 = styleId;
                                        }
                                    }
                                }
                            }
                        } else if (tag.equals("Placemark")){
                            placemark = new Placemark();
                        } else if (tag.equals("Polygon")){
                            polygon = new Polygon();
                        } else if (tag.equals("Point")){
                            inPoint = true;
                        } else if (tag.equals("LineString")){
                            inLineString = true;
                        } else if (tag.equals("coordinates")){
                            // getTuples splits the text into tuples. In KML each tuple is ordered
                            // longitude, latitude, altitude, which is why index 1 becomes latitude
                            // and index 0 longitude below.
                            String coordinates = null;
                            event = xmlPullParser.next();
                            if (event == XmlPullParser.TEXT){
                                coordinates = xmlPullParser.getText();
                            }
                            if (coordinates != null){
                                ArrayList<ArrayList<Double>> tuples = getTuples(coordinates);
                                // A Point keeps only its first tuple, and only if it has at least
                                // two values. Each Point element in a placemark adds one location,
                                // so several Points build up one marker group.
                                if (inPoint) {
                                    if (tuples.size() >= 1 && tuples.get(0).size() >= 2 && placemark != null){
                                        placemark.points.add(new LatLng(tuples.get(0).get(1),tuples.get(0).get(0)));
                                    }
                                } else if (inLineString) {
                                    // A single tuple means the values were separated only by
                                    // commas, so this path reads them in threes. Example: the six
                                    // values 1,2,0,3,4,0 give vertices at (lat 2, lng 1) and (lat
                                    // 4, lng 3). Otherwise each tuple with at least two values
                                    // becomes one vertex, altitude is dropped, and the empty tuple
                                    // left by trailing whitespace is skipped.
                                    Polyline polyline = new Polyline();
                                    if (tuples.size() == 1){
                                        ArrayList<Double> list = tuples.get(0);
                                        for (int i =0 ; i < list.size() - 2; i += 3){
                                            polyline.locations.add(new LatLng(list.get(i+1),list.get(i)));
                                        }
                                    } else {
                                        for (int j = 0; j < tuples.size(); ++j){
                                            ArrayList<Double> list = tuples.get(j);
                                            if (list.size() >= 2){
                                                polyline.locations.add(new LatLng(list.get(1),list.get(0)));
                                            }
                                        }
                                    }
                                    placemark.lineStrings.add(polyline);
                                } else if (polygon != null){
                                    if (inOuterBoundary) {
                                        polygon.outerVertices.clear();
                                        if (tuples.size() == 1){
                                            ArrayList<Double> list = tuples.get(0);
                                            for (int i =0 ; i < list.size() - 2; i += 3){
                                                polygon.outerVertices.add(new LatLng(list.get(i+1),list.get(i)));
                                            }
                                        } else {
                                            for (int j = 0; j < tuples.size(); ++j){
                                                ArrayList<Double> list = tuples.get(j);
                                                if (list.size() >= 2){
                                                    polygon.outerVertices.add(new LatLng(list.get(1),list.get(0)));
                                                }
                                            }
                                        }
                                    } else if (inInnerBoundary){
                                        ArrayList<LatLng> inner = new ArrayList<>();
                                        if (tuples.size() == 1){
                                            ArrayList<Double> list = tuples.get(0);
                                            for (int i =0 ; i < list.size() - 2; i += 3){
                                                inner.add(new LatLng(list.get(i+1),list.get(i)));
                                            }
                                        } else {
                                            for (int j = 0; j < tuples.size(); ++j){
                                                ArrayList<Double> list = tuples.get(j);
                                                if (list.size() >= 2){
                                                    inner.add(new LatLng(list.get(1),list.get(0)));
                                                }
                                            }
                                        }
                                        polygon.innerVertices.add(inner);
                                    }
                                }
                            }
                        } else if (tag.equals("outerBoundaryIs")){
                            inOuterBoundary = true;
                        } else if (tag.equals("innerBoundaryIs")){
                            inInnerBoundary = true;
                        }
                    } else if (xmlPullParser.getEventType() == XmlPullParser.END_TAG){
                        String tag = xmlPullParser.getName();
                        // A closed style inside a StyleMap becomes the inline style of the current
                        // pair; otherwise a non-null style joins the top-level list. Resetting
                        // style to null lets the next Style start a fresh object.
                        if (tag.equals("gx:CascadingStyle") || tag.equals("Style")){
                            if (styleMap != null){
                                if (styleMap.numPairs == 0){
                                    styleMap.style0 = style;
                                } else if (styleMap.numPairs == 1){
                                    styleMap.style1 = style;
                                }
                            } else {
                                if (style != null) {
                                    styles.add(style);
                                }
                            }
                            style = null;
                        } else if (tag.equals("LineStyle")){
                            inLineStyle = false;
                        } else if (tag.equals("PolyStyle")){
                            inPolyStyle = false;
                        }else if (tag.equals("IconStyle")){
                            inIconStyle = false;
                        } else if (tag.equals("Icon")){
                            inIcon = false;
                        } else if (tag.equals("StyleMap")){
                            if (styleMap != null) {
                                styleMaps.add(styleMap);
                            }
                            styleMap = null;
                        } else if (tag.equals("Pair")){
                            // Closing a Pair moves later keys and styleUrls of this StyleMap into
                            // the next slot.
                            if (styleMap != null) {
                                ++styleMap.numPairs;
                            }
                        }
                        else if (tag.equals("Placemark")){
                            // A placemark's position in this list later becomes its z-order, so
                            // the order in the document sets the drawing order.
                            if (placemark != null) {
                                placemarks.add(placemark);
                            }
                            placemark = null;
                        } else if (tag.equals("Polygon")){
                            // A polygon is only kept when it is inside a placemark; outside one it
                            // is discarded when its end tag is reached.
                            if (polygon != null && placemark != null) {
                                placemark.polygons.add(polygon);
                            }
                            polygon = null;
                        } else if (tag.equals("Point")){
                            inPoint = false;
                        } else if (tag.equals("LineString")){
                            inLineString = false;
                        } else if (tag.equals("outerBoundaryIs")){
                            inOuterBoundary = false;
                        } else if (tag.equals("innerBoundaryIs")){
                            inInnerBoundary = false;
                        }
                    }
                } catch (Exception e){
                    progressCallback.onError(StaticApp.getStr(R.string.error_parsing_kml_file, e.getLocalizedMessage()));
                    return null;
                }
            }
        } catch (XmlPullParserException e){
            progressCallback.onError(StaticApp.getStr(R.string.error_parsing_kml_file_at, e.getLineNumber(), e.getColumnNumber(), e.getDetail().getLocalizedMessage()));
            return null;
        }
        progressCallback.onIndeterminateProgressUpdate(StaticApp.getStr(R.string.analyzing_file));
        // Resolution phase. maxZOrder is the placemark count because placemark i is given z-order
        // i+1 below.
        Kmz kmz = new Kmz(filename, time);
        kmz.maxZOrder = placemarks.size();
        // Links each StyleMap slot that names a style id to the first top-level Style with that
        // id, a linear search. If no match is found, any inline style already in the slot stays,
        // and a warning is set only when the slot ends up empty.
        for (int i = 0; i < styleMaps.size(); ++i){
            StyleMap styleMap = styleMaps.get(i);
            if (styleMap.styleId0 != null){
                for (int j = 0; j < styles.size(); ++j){
                    Style style = styles.get(j);
                    if (styleMap.styleId0.equals(style.id)){
                        styleMap.style0 = style;
                        break;
                    }
                }
                if (styleMap.style0 == null){
                    kmz.lastWarning = "Didn't find a Style with id "+styleMap.styleId0;
                }
            }
            if (styleMap.styleId1 != null){
                for (int j = 0; j < styles.size(); ++j){
                    Style style = styles.get(j);
                    if (styleMap.styleId1.equals(style.id)){
                        styleMap.style1 = style;
                        break;
                    }
                }
                if (styleMap.style1 == null){
                    kmz.lastWarning = "Didn't find a Style with id "+styleMap.styleId1;
                }
            }
            // Prefers the pair keyed "normal". Example: pairs (highlight, #h) then (normal, #n)
            // pick style1. With neither key "normal", slot 0 is used even if it is null.
            if (styleMap.key0 != null && styleMap.key0.equals("normal")){
                styleMap.preferredStyle = styleMap.style0;
            } else if (styleMap.key1 != null && styleMap.key1.equals("normal")){
                styleMap.preferredStyle = styleMap.style1;
            } else {
                styleMap.preferredStyle = styleMap.style0;
            }
        }
        // Fallback for placemarks whose styleId matches no Style or StyleMap id, or whose StyleMap
        // has no preferred style. It is one shared object, so changes made to it apply to every
        // placemark that falls back to it.
        Style defaultStyle = new Style();
        defaultStyle.icon = StaticApp.getInstance().geofenceCornerImage;
        for (int i = 0; i < placemarks.size(); ++i){
            Placemark placemark = placemarks.get(i);
            Style style = null;
            // Top-level Style ids are checked first, then StyleMap ids. A placemark with no
            // styleId matches nothing, because equals on a non-null id returns false for null.
            for (int j = 0; j < styles.size(); ++j){
                if (styles.get(j).id != null){
                    if (styles.get(j).id.equals(placemark.styleId)){
                        style = styles.get(j);
                        break;
                    }
                }
            }
            if (style == null){
                for (int j = 0; j < styleMaps.size(); ++j){
                    StyleMap styleMap = styleMaps.get(j);
                    if (styleMap.id != null){
                        if (styleMap.id.equals(placemark.styleId)){
                            style = styleMap.preferredStyle;
                            break;
                        }
                    }
                }
            }
            if (style == null){
                style = defaultStyle;
            }
            if (placemark.points.size() > 0) {
                if (style.iconName == null) {
                    kmz.lastWarning = "Style " + style.id + " for a Point placemark didn't have an Icon href defined";
                    progressCallback.onIndeterminateProgressUpdate(kmz.lastWarning);
                } else {
                    // Icons are loaded once per Style: loadIconAttempted stops a retry after a
                    // failure, and later placemarks with the same Style reuse the icon and scale
                    // already padded and adjusted below.
                    if (style.icon == null && !style.loadIconAttempted) {
                        style.loadIconAttempted = true;
                        if (style.iconName.startsWith("http://") || style.iconName.startsWith("https://")){
                            HttpURLConnection httpURLConnection = null;
                            try{
                                URL url = new URL(style.iconName);
                                httpURLConnection = (HttpURLConnection) url.openConnection();
                                httpURLConnection.connect();
                                // Nothing is read unless the server reports a positive length, so
                                // a response without one leaves the icon unset and no warning is
                                // recorded.
                                int total = httpURLConnection.getContentLength();
                                if (total > 0) {
                                    ByteArrayOutputStream downloaded = new ByteArrayOutputStream();
                                    byte[] chunk = new byte[8192];
                                    int count = 0;
                                    InputStream inputStream = httpURLConnection.getInputStream();
                                    progressCallback.onProgressUpdate("Downloading "+style.iconName,count,total);
                                    // Each read is capped at the remaining byte count, and
                                    // progress is reported after every chunk. An early end of
                                    // stream leaves count below total, which is reported below as
                                    // a failed download.
                                    while (count < total) {
                                        int read = inputStream.read(chunk, 0, Math.min(chunk.length, total - count));
                                        if (read == -1) {
                                            break;
                                        }
                                        downloaded.write(chunk, 0, read);
                                        count += read;
                                        progressCallback.onProgressUpdate("Downloading "+style.iconName,count,total);
                                    }
                                    inputStream.close();
                                    byte[] bytes = downloaded.toByteArray();
                                    if (count == total){
                                        progressCallback.onIndeterminateProgressUpdate("Download of "+style.iconName+" complete");
                                        style.icon = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                                        if (style.icon == null) {
                                            kmz.lastWarning = "Failed to decode the image file " + style.iconName;
                                            progressCallback.onIndeterminateProgressUpdate(kmz.lastWarning);
                                        }
                                    } else {
                                        kmz.lastWarning = "Failed to download the file " + style.iconName;
                                        progressCallback.onIndeterminateProgressUpdate(kmz.lastWarning);
                                    }
                                }
                            } catch (Exception e){
                                kmz.lastWarning = "Failed to download the file " + style.iconName + ": "+e.toString();
                                progressCallback.onIndeterminateProgressUpdate(kmz.lastWarning);
                            } finally {
                                if (httpURLConnection != null) {
                                    httpURLConnection.disconnect();
                                }
                            }

                        } else {
                            // The href must equal an entry name in the archive exactly; it is not
                            // resolved against any base path. A null entry list counts as not
                            // found.
                            boolean found = false;
                            if (zipFiles != null) {
                                for (int j = 0; j < zipFiles.size(); ++j) {
                                    ZipFile zipFile = zipFiles.get(j);
                                    if (zipFile.name.equals(style.iconName)) {
                                        style.icon = BitmapFactory.decodeByteArray(zipFile.bytes, 0, zipFile.bytes.length, options);
                                        if (style.icon == null) {
                                            kmz.lastWarning = "Failed to decode the image file " + style.iconName;
                                            progressCallback.onIndeterminateProgressUpdate(kmz.lastWarning);
                                        }
                                        found = true;
                                        break;
                                    }
                                }
                            }
                            if (!found){
                                kmz.lastWarning = "Didn't find the file " + style.iconName + " in the kmz file";
                                progressCallback.onIndeterminateProgressUpdate(kmz.lastWarning);
                            }
                        }
                        // Pads the icon so its hotspot becomes the exact centre. Fraction x and
                        // pixel x count from the left and inset from the right. y is measured from
                        // the bottom, as the padding shows: with hotspotY at or below half the
                        // height, rows are added below the image so the hotspot row ends up in the
                        // middle.
                        if (style.icon != null) {
                            //Pad the icon so that the hotspot is in the center. The scale unit is 32 image pixel widths
                            int width = style.icon.getWidth();
                            int height = style.icon.getHeight();
                            float hotspotX;
                            if (style.iconHotspotXUnits == 0) {
                                hotspotX = width * style.iconHotspotX;
                            } else if (style.iconHotspotXUnits == 1) {
                                hotspotX = style.iconHotspotX;
                            } else if (style.iconHotspotXUnits == 2) {
                                hotspotX = width - style.iconHotspotX;
                            } else {
                                hotspotX = width * 0.5f;
                            }
                            float hotspotY;
                            if (style.iconHotspotYUnits == 0) {
                                hotspotY = height * style.iconHotspotY;
                            } else if (style.iconHotspotYUnits == 1) {
                                hotspotY = style.iconHotspotY;
                            } else if (style.iconHotspotYUnits == 2) {
                                hotspotY = height - style.iconHotspotY;
                            } else {
                                hotspotY = height * 0.5f;
                            }
                            // Example: a 32 by 32 icon with pixel hotspot (0, 0). hotspotX = 0, so
                            // w = 64 and dx = 32, moving the image right. hotspotY = 0, so h = 64
                            // and dy = 0, keeping the image at the top. The bottom-left corner now
                            // sits at (32, 32), the centre. No padding is done when the hotspot is
                            // already centred, e.g. fraction 0.5 on both axes.
                            if (hotspotX * 2 != width || hotspotY * 2 != height) {
                                float dx, dy;
                                int w, h;
                                if (hotspotX * 2 <= width) {
                                    //hotspot is on left half of icon
                                    w = Math.round(2 * (width - hotspotX));
                                    dx = (width - hotspotX * 2);
                                } else {
                                    w = Math.round(hotspotX * 2);
                                    dx = 0;
                                }
                                if (hotspotY * 2 <= height) {
                                    h = Math.round(2 * (height - hotspotY));
                                    dy = 0;
                                } else {
                                    h = Math.round(hotspotY * 2);
                                    dy = (hotspotY * 2 - height);
                                }
                                Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(bitmap);
                                canvas.drawBitmap(style.icon, dx, dy, null);
                                style.icon = bitmap;

                                // Rescales so the original image keeps the same on-screen size
                                // inside the larger bitmap, using the shorter side as reference.
                                // Continuing the 32 by 32 example with iconScale s: correctedScale
                                // = s * 32 / 32 = s, and the new iconScale = s * 64 / 32 = 2s,
                                // matching the doubled bitmap.
                                float correctedScale;
                                if (width < height) {
                                    correctedScale = style.iconScale * 32f / width;
                                } else {
                                    correctedScale = style.iconScale * 32f / height;
                                }
                                if (w < h) {
                                    style.iconScale = correctedScale * w / 32f;
                                } else {
                                    style.iconScale = correctedScale * h / 32f;
                                }
                            }
                        }
                    }
                    // Only points with a usable icon become a marker group, with z-order i+1 and
                    // the Style's icon, scale, point list and id.
                    if (style.icon != null) {
                        kmz.markerGroups.add(new MarkerGroup(i+1, style.icon, style.iconScale, placemark.points, style.id));
                    }
                }
            }
            // Each polygon is checked and normalised: at least three outer vertices, a repeated
            // closing vertex removed, then the count checked again. Example: a square written as
            // five points whose last equals its first becomes four vertices. LatLng.equals decides
            // whether the endpoints match.
            if (placemark.polygons.size() > 0){
                for (int j = 0; j < placemark.polygons.size(); ++j){
                    Polygon polygon = placemark.polygons.get(j);
                    if (polygon.outerVertices.size() < 3){
                        kmz.lastWarning = "Insufficient number of vertices for a polygon (found "+polygon.outerVertices.size()+") in placemark with Style "+placemark.styleId;
                        progressCallback.onIndeterminateProgressUpdate(kmz.lastWarning);
                        continue;
                    }
                    if (polygon.outerVertices.get(0).equals(polygon.outerVertices.get(polygon.outerVertices.size()-1))){
                        polygon.outerVertices.remove(polygon.outerVertices.size()-1);
                    }
                    if (polygon.outerVertices.size() < 3){
                        kmz.lastWarning = "Insufficient number of vertices for a polygon (found "+polygon.outerVertices.size()+" after removing last) in placemark with Style "+placemark.styleId;
                        progressCallback.onIndeterminateProgressUpdate(kmz.lastWarning);
                        continue;
                    }
                    // The orientation test treats longitude as x and latitude as y; clockwise
                    // outer rings are reversed, so every kept outer ring runs counter-clockwise in
                    // that plane.
                    com.garleno.sharedlibrary.geometry2d.Polygon temp = new com.garleno.sharedlibrary.geometry2d.Polygon();
                    for (int k = 0; k < polygon.outerVertices.size(); ++k){
                        temp.points.add(new Point(polygon.outerVertices.get(k).longitude, polygon.outerVertices.get(k).latitude));
                    }
                    boolean clockwise = temp.isClockwise();
                    if (clockwise){
                        Collections.reverse(polygon.outerVertices);
                    }
                    // Holes are normalised the opposite way, to clockwise. One bad hole clears
                    // valid and drops the whole polygon, but the loop keeps going, so later bad
                    // holes can still add warnings.
                    boolean valid = true;
                    for (int b = 0; b < polygon.innerVertices.size(); ++b){
                        ArrayList<LatLng> inner = polygon.innerVertices.get(b);
                        if (inner.size() < 3){
                            kmz.lastWarning = "Insufficient number of vertices for a polygon (found "+polygon.outerVertices.size()+") in placemark with Style "+placemark.styleId;
                            progressCallback.onIndeterminateProgressUpdate(kmz.lastWarning);
                            valid = false;
                            continue;
                        }
                        if (inner.get(0).equals(inner.get(inner.size()-1))){
                            inner.remove(inner.size()-1);
                        }
                        if (inner.size() < 3){
                            kmz.lastWarning = "Insufficient number of vertices for a polygon (found "+polygon.outerVertices.size()+" after removing last) in placemark with Style "+placemark.styleId;
                            progressCallback.onIndeterminateProgressUpdate(kmz.lastWarning);
                            valid = false;
                            continue;
                        }
                        com.garleno.sharedlibrary.geometry2d.Polygon temp2 = new com.garleno.sharedlibrary.geometry2d.Polygon();
                        for (int k = 0; k < inner.size(); ++k){
                            temp2.points.add(new Point(inner.get(k).longitude, inner.get(k).latitude));
                        }
                        clockwise = temp2.isClockwise();
                        if (!clockwise) {
                            Collections.reverse(inner);
                        }
                    }
                    // Style values are copied onto the polygon itself, so later export and drawing
                    // need no Style lookup; the Style objects do not outlive this method.
                    if (valid) {
                        polygon.zOrder = i + 1;
                        polygon.lineColor = style.lineColor;
                        polygon.lineWidth = style.lineWidth;
                        polygon.polyColor = style.polyColor;
                        polygon.polyFill = style.polyFill;
                        polygon.polyOutline = style.polyOutline;
                        kmz.polygons.add(polygon);
                    }
                }
            }
            // Polylines take the line colour and width from the same resolved style and share the
            // placemark's z-order; fill settings do not apply to them.
            if (placemark.lineStrings.size() > 0){
                for (int j = 0; j < placemark.lineStrings.size(); ++j){
                    Polyline polyline = placemark.lineStrings.get(j);
                    polyline.zOrder = i + 1;
                    polyline.lineColor = style.lineColor;
                    polyline.lineWidth = style.lineWidth;
                    kmz.polylines.add(polyline);
                }
            }
        }
        // A file that yields no features is treated as an error. The last warning, if any, is
        // added to the message because it usually explains why every feature was skipped.
        if (kmz.markerGroups.size() == 0 && kmz.polygons.size() == 0 && kmz.polylines.size() == 0){
            if (kmz.lastWarning != null) {
                progressCallback.onError("Didn't successfully parse any features. "+kmz.lastWarning);
            } else {
                progressCallback.onError("File didn't contain any points, polygons, or lines");
            }
            return null;
        }
        // Map layers and the thumbnail are built before the object goes to kmzCache, so the cached
        // object already has its icon and annotations.
        progressCallback.onIndeterminateProgressUpdate("Generating Icon");
        kmz.generateMapAnnotations();
        kmz.generateIcon();
        progressCallback.onIndeterminateProgressUpdate("Caching file");
        StaticApp.getInstance().kmzCache.addKmzToCache(kmz);
        progressCallback.onSuccess();
        return kmz;
    }
    /**
     * Lowercase hex digits indexed by nibble value, used only by appendKmlColor.
     */
    private static final char[] hexToAscii = new char[]{'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
    /**
     * Inverse of the colour parsing in readKml: writes eight hex digits in alpha, blue, green, red
     * order. Example: opaque red, 0xFFFF0000, is written as "ff0000ff".
     */
    void appendKmlColor(StringBuilder builder, int color){
        int alpha = (color >> 24) & 0xff;
        int red = (color >> 16) & 0xff;
        int green = (color >> 8) & 0xff;
        int blue = color & 0xff;
        builder.append(hexToAscii[(alpha >> 4) & 0xf]);
        builder.append(hexToAscii[alpha & 0xf]);
        builder.append(hexToAscii[(blue >> 4) & 0xf]);
        builder.append(hexToAscii[blue & 0xf]);
        builder.append(hexToAscii[(green >> 4) & 0xf]);
        builder.append(hexToAscii[green & 0xf]);
        builder.append(hexToAscii[(red >> 4) & 0xf]);
        builder.append(hexToAscii[red & 0xf]);
    }
    /**
     * Writes the features to a KMZ in the export folder under the current filename: a doc.kml
     * entry followed by one marker_i.png per marker group. Styles are shared between features with
     * equal appearance, then placemarks are written in z-order so the file keeps the stacking
     * order. Failures are only logged, and the flag is set only after the archive is closed.
     */
    public void exportKmzFile(){
        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        builder.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n");
        builder.append("\t<Document>\n");
        // Style index per feature, where -1 means not yet assigned. Ids are written as "style"
        // plus the index, and placemarks refer to them with "#style" plus the index.
        int[] polylineStyleIds = new int[polylines.size()];
        int[] polygonStyleIds = new int[polygons.size()];
        Arrays.fill(polylineStyleIds, -1);
        Arrays.fill(polygonStyleIds, -1);
        int numStyles = 0;
        //Polylines
        for (int i = 0; i < polylines.size(); ++i) {
            if (polylineStyleIds[i] == -1) {
                polylineStyleIds[i] = numStyles;
                Polyline polyline = polylines.get(i);
                int lineColor = polyline.lineColor;
                float lineWidth = polyline.lineWidth;
                //Find all other polylines and polygons that match this style
                for (int j = i+1; j < polylines.size(); ++j){
                    Polyline polyline1 = polylines.get(j);
                    if (lineColor == polyline1.lineColor && lineWidth == polyline1.lineWidth){
                        polylineStyleIds[j] = numStyles;
                    }
                }
                boolean polyOutlineTrue = false;
                for (int j = 0; j < polygons.size(); ++j){
                    Polygon polygon = polygons.get(j);
                    if (lineColor == polygon.lineColor && lineWidth == polygon.lineWidth){
                        // Only outline-only polygons can share a line style, because one style
                        // holds a single PolyStyle colour and a filled polygon needs its own fill
                        // colour.
                        if (polygon.polyFill == false && polygon.polyOutline == true){
                            polygonStyleIds[j] = numStyles;
                            polyOutlineTrue = true;
                        }
                    }
                }
                builder.append("\t\t<Style id=\"style");
                builder.append(numStyles);
                builder.append("\">\n");
                builder.append("\t\t\t<LineStyle>\n");
                builder.append("\t\t\t\t<color>");
                appendKmlColor(builder, lineColor);
                builder.append("</color>\n");
                builder.append("\t\t\t\t<width>");
                builder.append(polyline.lineWidth);
                builder.append("</width>\n");
                builder.append("\t\t\t</LineStyle>\n");
                if (polyOutlineTrue){
                    builder.append("\t\t\t<PolyStyle>\n");
                    builder.append("\t\t\t\t<color>");
                    appendKmlColor(builder, lineColor);
                    builder.append("</color>\n");
                    builder.append("\t\t\t\t<fill>0</fill>\n");
                    builder.append("\t\t\t\t<outline>1</outline>\n");
                    builder.append("\t\t\t</PolyStyle>\n");
                }
                builder.append("\t\t</Style>\n");
                ++numStyles;
            }
        }
        //Polygons
        for (int i = 0; i < polygons.size(); ++i){
            if (polygonStyleIds[i] == -1) {
                polygonStyleIds[i] = numStyles;
                Polygon polygon = polygons.get(i);
                int lineColor = polygon.lineColor;
                float lineWidth = polygon.lineWidth;
                boolean polyFill = polygon.polyFill;
                boolean polyOutline = polygon.polyOutline;
                int polyColor = polygon.polyColor;
                builder.append("\t\t<Style id=\"style");
                builder.append(numStyles);
                builder.append("\">\n");
                if (polyOutline){
                    builder.append("\t\t\t<LineStyle>\n");
                    builder.append("\t\t\t\t<color>");
                    appendKmlColor(builder, lineColor);
                    builder.append("</color>\n");
                    builder.append("\t\t\t\t<width>");
                    builder.append(lineWidth);
                    builder.append("</width>\n");
                    builder.append("\t\t\t</LineStyle>\n");
                }
                builder.append("\t\t\t<PolyStyle>\n");
                builder.append("\t\t\t\t<color>");
                appendKmlColor(builder, polyColor);
                builder.append("</color>\n");
                if (polyFill){
                    builder.append("\t\t\t\t<fill>1</fill>\n");
                } else {
                    builder.append("\t\t\t\t<fill>0</fill>\n");
                }
                if (polyOutline){
                    builder.append("\t\t\t\t<outline>1</outline>\n");
                } else {
                    builder.append("\t\t\t\t<outline>0</outline>\n");
                }
                builder.append("\t\t\t</PolyStyle>\n");
                builder.append("\t\t</Style>\n");
                //Find all other polygons that match this style
                for (int j = i+1; j < polygons.size(); ++j){
                    Polygon polygon1 = polygons.get(j);
                    if (polyFill != polygon1.polyFill)
                        continue;
                    if (polyFill && polygon1.polyColor != polyColor)
                        continue;
                    if (polyOutline != polygon1.polyOutline)
                        continue;
                    if (polyOutline && (lineWidth != polygon1.lineWidth || lineColor != polygon1.lineColor))
                        continue;
                    polygonStyleIds[j] = numStyles;
                }
                ++numStyles;
            }
        }
        //Markers
        for (int i = 0; i < markerGroups.size(); ++i){
            builder.append("\t\t<Style id=\"");
            builder.append(markerGroups.get(i).styleName);
            builder.append("\">\n");
            builder.append("\t\t\t<IconStyle>\n");
            builder.append("\t\t\t\t<scale>");
            builder.append(markerGroups.get(i).widthIn32PixelUnits);
            builder.append("</scale>\n");
            builder.append("\t\t\t\t<Icon>\n");
            builder.append("\t\t\t\t\t<href>marker_");
            builder.append(i);
            builder.append(".png</href>\n");
            builder.append("\t\t\t\t</Icon>\n");
            builder.append("\t\t\t\t<hotSpot x=\"0.5\" y=\"0.5\" xunits=\"fraction\" yunits=\"fraction\"/>\n");
            builder.append("\t\t\t</IconStyle>\n");
            builder.append("\t\t\t<LabelStyle>\n");
            builder.append("\t\t\t\t<scale>0</scale>\n");
            builder.append("\t\t\t</LabelStyle>\n");
            builder.append("\t\t</Style>\n");
        }
        //Now the actual features
        for (int zOrder = 1; zOrder <= maxZOrder; ++zOrder){
            //Polylines
            for (int i = 0; i < polylines.size(); ++i){
                Polyline polyline = polylines.get(i);
                if (polyline.zOrder != zOrder)
                    continue;
                builder.append("\t\t<Placemark>\n");
                builder.append("\t\t\t<styleUrl>#style");
                builder.append(polylineStyleIds[i]);
                builder.append("</styleUrl>\n");
                builder.append("\t\t\t<LineString>\n");
                builder.append("\t\t\t\t<extrude>0</extrude>\n");
                // Each coordinate is written as a space, then longitude, latitude and an altitude
                // of 0, the reverse of the order LatLng stores.
                builder.append("\t\t\t\t<tessellate>1</tessellate><altitudeMode>clampToGround</altitudeMode>\n");
                builder.append("\t\t\t\t<coordinates>");
                for (int j = 0; j < polyline.locations.size(); ++j){
                    LatLng location = polyline.locations.get(j);
                    builder.append(' ');
                    builder.append(location.longitude);
                    builder.append(',');
                    builder.append(location.latitude);
                    builder.append(",0");
                }
                builder.append("</coordinates>\n");
                builder.append("\t\t\t</LineString>\n");
                builder.append("\t\t</Placemark>\n");
            }
            //Polygons
            for (int i = 0; i < polygons.size(); ++i) {
                Polygon polygon = polygons.get(i);
                if (polygon.zOrder != zOrder)
                    continue;
                builder.append("\t\t<Placemark>\n");
                builder.append("\t\t\t<styleUrl>#style");
                builder.append(polygonStyleIds[i]);
                builder.append("</styleUrl>\n");
                builder.append("\t\t\t<Polygon>\n");
                builder.append("\t\t\t\t<extrude>0</extrude><altitudeMode>clampToGround</altitudeMode>\n");
                builder.append("\t\t\t\t<outerBoundaryIs><LinearRing><coordinates>");
                for (int j = 0; j < polygon.outerVertices.size(); ++j) {
                    LatLng location = polygon.outerVertices.get(j);
                    builder.append(' ');
                    builder.append(location.longitude);
                    builder.append(',');
                    builder.append(location.latitude);
                    builder.append(",0");
                }
                //Close the polygon
                if (polygon.outerVertices.size() > 0) {
                    LatLng location = polygon.outerVertices.get(0);
                    builder.append(' ');
                    builder.append(location.longitude);
                    builder.append(',');
                    builder.append(location.latitude);
                    builder.append(",0");
                }
                builder.append("</coordinates></LinearRing></outerBoundaryIs>\n");
                for (int k = 0; k < polygon.innerVertices.size(); ++k) {
                    ArrayList<LatLng> vertices = polygon.innerVertices.get(k);
                    builder.append("\t\t\t\t<innerBoundaryIs><LinearRing><coordinates>");
                    for (int j = 0; j < vertices.size(); ++j) {
                        LatLng location = vertices.get(j);
                        builder.append(' ');
                        builder.append(location.longitude);
                        builder.append(',');
                        builder.append(location.latitude);
                        builder.append(",0");
                    }
                    //Close the polygon
                    if (vertices.size() > 0) {
                        LatLng location = vertices.get(0);
                        builder.append(' ');
                        builder.append(location.longitude);
                        builder.append(',');
                        builder.append(location.latitude);
                        builder.append(",0");
                    }
                    builder.append("</coordinates></LinearRing></innerBoundaryIs>\n");
                }
                builder.append("\t\t\t</Polygon>\n");
                builder.append("\t\t</Placemark>\n");
            }
            //Markers
            for (int i = 0; i < markerGroups.size(); ++i) {
                MarkerGroup markerGroup = markerGroups.get(i);
                if (markerGroup.zOrder != zOrder)
                    continue;
                builder.append("\t\t<Placemark>\n");
                if (markerGroup.name != null){
                    builder.append("\t\t\t<name>");
                    builder.append(markerGroups.get(i).name);
                    builder.append("</name>\n");
                }
                builder.append("\t\t\t<styleUrl>#");
                builder.append(markerGroups.get(i).styleName);
                builder.append("</styleUrl>\n");
                builder.append("\t\t\t<MultiGeometry>\n");
                for (int j = 0; j < markerGroup.locations.size(); ++j){
                    builder.append("\t\t\t\t<Point><coordinates>");
                    LatLng location = markerGroup.locations.get(j);
                    builder.append(location.longitude);
                    builder.append(',');
                    builder.append(location.latitude);
                    builder.append("</coordinates></Point>\n");
                }
                builder.append("\t\t\t</MultiGeometry>\n");
                builder.append("\t\t</Placemark>\n");
            }
        }
        builder.append("\t</Document>\n");
        builder.append("</kml>\n");
        byte[] kmlBytes = builder.toString().getBytes(StandardCharsets.UTF_8);
        try{
            // The entry order is fixed: doc.kml first, then marker_0.png, marker_1.png and so on,
            // matching the href indices in the styles above. The quality argument has no effect
            // for PNG, which is lossless.
            DocFile docFile = StaticApp.getInstance().openFileWithinGarleNoFolder("Exported Kmzs", null, filename, "", true);
            if (docFile != null) {
                OutputStream os = StaticApp.openOutputStream(docFile);
                ZipOutputStream zipOutputStream = new ZipOutputStream(os);
                ZipEntry kmlEntry = new ZipEntry("doc.kml");
                zipOutputStream.putNextEntry(kmlEntry);
                zipOutputStream.write(kmlBytes, 0, kmlBytes.length);
                for (int i = 0; i < markerGroups.size(); ++i) {
                    MarkerGroup markerGroup = markerGroups.get(i);
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    markerGroup.icon.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream);
                    byte[] pngBytes = byteArrayOutputStream.toByteArray();
                    ZipEntry pngEntry = new ZipEntry("marker_" + i + ".png");
                    zipOutputStream.putNextEntry(pngEntry);
                    zipOutputStream.write(pngBytes, 0, pngBytes.length);
                }
                // Closing the zip stream also closes the underlying output stream; if an exception
                // is thrown before this point, the method only logs it.
                zipOutputStream.close();
                MediaScannerConnection.scanFile(StaticApp.getContext(), new String[]{docFile.getUri().getPath()}, null, null);
                existsInExportedKmzsDirectory = true;
            }
        } catch (Exception e){
            Log.e("Kmz", e.toString(), e);
        }
    }
    /**
     * Splits coordinate text into tuples of numbers. A comma continues the current tuple; any
     * other non-number character right after a value starts a new one, and further separators are
     * ignored while no number is pending. Example: " 1,2,0 3,4,0\n" gives [1,2,0], [3,4,0] and a
     * final empty tuple. The list always starts with one tuple, so empty text gives [[]].
     */
    private static ArrayList<ArrayList<Double>> getTuples(String coordinates){
        ArrayList<ArrayList<Double>> tuples = new ArrayList<>();
        if (coordinates != null){
            StringBuilder builder = new StringBuilder();
            ArrayList<Double> list = new ArrayList<>();
            tuples.add(list);
            for (int i = 0; i < coordinates.length(); ++i) {
                char c = coordinates.charAt(i);
                // Digits, '.' and '-' are collected into the pending number; every other character
                // ends it.
                boolean isNumber = (c >= '0' && c <= '9' || c == '.' || c == '-');
                if (isNumber) {
                    builder.append(c);
                }
                boolean isComma = (c == ',');
                if (builder.length() > 0) {
                    // The last character also ends a number, so a value at the very end of the
                    // text is not lost.
                    if (!isNumber || i == coordinates.length() - 1) {
                        try{
                            double val = Double.parseDouble(builder.toString());
                            list.add(val);
                        } catch (NumberFormatException e){
                        }
                        builder.setLength(0);
                    }
                    if (!isNumber){
                        if (!isComma){
                            //A non-number, non-comma character after a value ends the current tuple and starts a new one
                            list = new ArrayList<>();
                            tuples.add(list);
                        }
                    }
                }
            }
        }
        return tuples;
    }
    /**
     * Builds the map layers, each tagged with its feature's z-order. The marker scale turns
     * 32-pixel units into a bitmap factor: for example 1.0 unit on a 64 pixel wide icon gives 0.5.
     * A filled polygon becomes a MapPolygon with its holes, and an outlined one also gets a closed
     * polyline for the outer ring and for each hole.
     */
    public void generateMapAnnotations(){
        for (int i = 0; i < markerGroups.size(); ++i){
            MapMarkerGroup mapMarkerGroup = new MapMarkerGroup(markerGroups.get(i).locations).notClickable().anchorCenter().allowOverlap().icon(markerGroups.get(i).icon).iconScale(markerGroups.get(i).widthIn32PixelUnits*32f/markerGroups.get(i).icon.getWidth());
            // The MarkerGroup is kept on the layer so setIconScale can find each group's base size
            // and icon width later.
            mapMarkerGroup.userData = markerGroups.get(i);
            mapAnnotationLayers.add(mapMarkerGroup, markerGroups.get(i).zOrder);
        }
        for (int i = 0; i < polylines.size(); ++i){
            Polyline polyline = polylines.get(i);
            MapPolyline mapPolyline = new MapPolyline(polyline.locations).notClickable().color(polyline.lineColor).width(polyline.lineWidth);
            mapAnnotationLayers.add(mapPolyline, polyline.zOrder);
        }
        for (int i = 0; i < polygons.size(); ++i) {
            Polygon polygon = polygons.get(i);
            if (polygon.polyFill) {
                //Now create the MapPolygon
                MapPolygon mapPolygon = new MapPolygon(polygon.outerVertices).notClickable().color(polygon.polyColor);
                for (int j = 0; j < polygon.innerVertices.size(); ++j){
                    mapPolygon.addInnerVertices(polygon.innerVertices.get(j));
                }
                mapAnnotationLayers.add(mapPolygon, polygon.zOrder);
            }
            if (polygon.polyOutline) {
                MapPolyline mapPolyline = new MapPolyline(polygon.outerVertices).notClickable().color(polygon.lineColor).width(polygon.lineWidth).closed();
                mapAnnotationLayers.add(mapPolyline, polygon.zOrder);
                for (int j = 0; j < polygon.innerVertices.size(); ++j){
                    MapPolyline innerPolyline = new MapPolyline(polygon.innerVertices.get(j)).notClickable().color(polygon.lineColor).width(polygon.lineWidth).closed();
                    mapAnnotationLayers.add(innerPolyline, polygon.zOrder);
                }
            }
        }
    }
    /**
     * Draws a 256 by 256 thumbnail of all features. Bounds come from every marker, outer polygon
     * vertex and polyline vertex, and are projected to metres around the centre of those bounds.
     * The extent is widened to at least 10 metres each side of the centre, so a single point does
     * not give a zero span, and the canvas y axis is flipped so north is up.
     */
    public void generateIcon(){
        int width = 256;
        int height = 256;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Starting values far outside any latitude or longitude, so the first vertex visited
        // replaces them.
        double minLng = 1E06;
        double maxLng = -1E06;
        double minLat = 1E06;
        double maxLat = -1E06;
        for (int i = 0; i < markerGroups.size(); ++i){
            for (int j = 0; j < markerGroups.get(i).locations.size(); ++j){
                LatLng latLng = markerGroups.get(i).locations.get(j);
                if (latLng.latitude < minLat){
                    minLat = latLng.latitude;
                }
                if (latLng.latitude > maxLat){
                    maxLat = latLng.latitude;
                }
                if (latLng.longitude < minLng){
                    minLng = latLng.longitude;
                }
                if (latLng.longitude > maxLng){
                    maxLng = latLng.longitude;
                }
            }
        }
        for (int i = 0; i < polygons.size(); ++i){
            for (int j = 0; j < polygons.get(i).outerVertices.size(); ++j){
                LatLng latLng = polygons.get(i).outerVertices.get(j);
                if (latLng.latitude < minLat){
                    minLat = latLng.latitude;
                }
                if (latLng.latitude > maxLat){
                    maxLat = latLng.latitude;
                }
                if (latLng.longitude < minLng){
                    minLng = latLng.longitude;
                }
                if (latLng.longitude > maxLng){
                    maxLng = latLng.longitude;
                }
            }
        }
        for (int i = 0; i < polylines.size(); ++i){
            for (int j = 0; j < polylines.get(i).locations.size(); ++j){
                LatLng latLng = polylines.get(i).locations.get(j);
                if (latLng.latitude < minLat){
                    minLat = latLng.latitude;
                }
                if (latLng.latitude > maxLat){
                    maxLat = latLng.latitude;
                }
                if (latLng.longitude < minLng){
                    minLng = latLng.longitude;
                }
                if (latLng.longitude > maxLng){
                    maxLng = latLng.longitude;
                }
            }
        }
        if (maxLat < 1E06 && minLat > -1E06 && maxLng < 1E06 && minLng > -1E06){
            double midLat = (maxLat + minLat)/2;
            double midLng = (maxLng + minLng)/2;
            LatLngToMeters projector = new LatLngToMeters(midLat, midLng);
            double minX = projector.x(minLng);
            if (minX > -10){
                minX = -10;
            }
            double maxX = projector.x(maxLng);
            if (maxX < 10){
                maxX = 10;
            }
            double minY = projector.y(minLat);
            if (minY > -10){
                minY = -10;
            }
            double maxY = projector.y(maxLat);
            if (maxY < 10){
                maxY = 10;
            }
            double xSpan = maxX - minX;
            double ySpan = maxY - minY;
            // The larger span is fitted into 254 pixels, leaving a pixel each side. Example: xSpan
            // 1000 m and ySpan 500 m give 254 / 1000 = 0.254 pixels per metre, applied equally to
            // both axes.
            float scale = xSpan > ySpan ? (width - 2.0f)/(float)xSpan : (height - 2.0f)/(float)ySpan;
            // Drawing goes through z-orders upward so later placemarks cover earlier ones. Within
            // one z-order, markers are drawn first, then polylines, then polygons.
            for (int zOrder = 1; zOrder <= maxZOrder; ++zOrder){
                for (int i = 0; i < markerGroups.size(); ++i) {
                    MarkerGroup markerGroup = markerGroups.get(i);
                    if (markerGroup.zOrder != zOrder)
                        continue;
                    for (int j = 0; j < markerGroup.locations.size(); ++j){
                        LatLng latLng = markerGroup.locations.get(j);
                        Point point = projector.xy(latLng);
                        point.x = scale*point.x + width/2f;
                        point.y = -scale*point.y + height/2f;
                        // Unlike the geometry, markers are not scaled to the map extent: the
                        // factor only turns the group's 32-pixel units into bitmap pixels. For
                        // example, 1 unit on a 64 pixel icon gives 0.5, a 32 pixel marker centred
                        // on the point.
                        float iconWidth = 32f * markerGroup.widthIn32PixelUnits / markerGroup.icon.getWidth();
                        Matrix matrix = new Matrix();
                        matrix.postScale(iconWidth, iconWidth);
                        matrix.postTranslate((float)point.x - iconWidth * markerGroup.icon.getWidth() / 2f,(float)point.y - iconWidth * markerGroup.icon.getHeight() / 2f);
                        canvas.drawBitmap(markerGroup.icon, matrix, null);
                    }
                }
                for (int i = 0; i < polylines.size(); ++i) {
                    Polyline polyline = polylines.get(i);
                    if (polyline.zOrder != zOrder)
                        continue;
                    Path path = new Path();
                    for (int j = 0; j < polyline.locations.size(); ++j){
                        LatLng latLng = polyline.locations.get(j);
                        Point point = projector.xy(latLng);
                        point.x = scale*point.x + width/2f;
                        point.y = -scale*point.y + height/2f;
                        if (j == 0){
                            path.moveTo((float)point.x,(float)point.y);
                        } else {
                            path.lineTo((float)point.x,(float)point.y);
                        }
                    }
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setColor(polyline.lineColor);
                    paint.setStyle(Paint.Style.STROKE);
                    // Stroke widths are applied as thumbnail pixels without the map scale, so
                    // lines keep their styled width at any extent.
                    paint.setStrokeWidth(polyline.lineWidth);
                    canvas.drawPath(path, paint);
                }
                for (int i = 0; i < polygons.size(); ++i) {
                    Polygon polygon = polygons.get(i);
                    if (polygon.zOrder != zOrder)
                        continue;
                    Path path = new Path();
                    for (int j = 0; j < polygon.outerVertices.size(); ++j){
                        LatLng latLng = polygon.outerVertices.get(j);
                        Point point = projector.xy(latLng);
                        point.x = scale*point.x + width/2f;
                        point.y = -scale*point.y + height/2f;
                        if (j == 0){
                            path.moveTo((float)point.x,(float)point.y);
                        } else {
                            path.lineTo((float)point.x,(float)point.y);
                        }
                    }
                    path.close();
                    // Holes are added to the same path as extra closed contours; the even-odd fill
                    // below leaves them unpainted where they lie inside the outer ring.
                    for (int k = 0; k < polygon.innerVertices.size(); ++k){
                        ArrayList<LatLng> inner = polygon.innerVertices.get(k);
                        for (int j = 0; j < inner.size(); ++j){
                            LatLng latLng = inner.get(j);
                            Point point = projector.xy(latLng);
                            point.x = scale*point.x + width/2f;
                            point.y = -scale*point.y + height/2f;
                            if (j == 0){
                                path.moveTo((float)point.x,(float)point.y);
                            } else {
                                path.lineTo((float)point.x,(float)point.y);
                            }
                        }
                        path.close();
                    }
                    path.setFillType(Path.FillType.EVEN_ODD);
                    if (polygon.polyFill){
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        paint.setColor(polygon.polyColor);
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawPath(path, paint);
                    }
                    if (polygon.polyOutline){
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        paint.setColor(polygon.lineColor);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(polygon.lineWidth);
                        canvas.drawPath(path, paint);
                    }
                }
            }
        }
        this.icon = bitmap;
    }
    /**
     * Builds the cache record in big-endian order: filename length and UTF-8 bytes, the timestamp
     * as a long, PNG length and bytes of the thumbnail, then the marker group, polyline and
     * polygon sections, each an int count followed by its records. The exact size is summed first
     * so one array can be filled by a ByteBuffer without resizing. icon must be set.
     */
    byte[] toBinaryBytes(){
        byte[] filenameBytes = filename.getBytes(StandardCharsets.UTF_8);
        int totalLength = (4 + filenameBytes.length);//filename length and filename
        totalLength += 8;//lastModifiedTime
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream);
        byte[] pngBytes = byteArrayOutputStream.toByteArray();
        totalLength += 4 + pngBytes.length;//png length and png
        totalLength += 4;//number of markerGroups
        ArrayList<byte[]> markerGroupBytes = new ArrayList<>();
        for (int i = 0; i < markerGroups.size(); ++i){
            byte[] bytes = markerGroups.get(i).getBytes();
            markerGroupBytes.add(bytes);
            totalLength += bytes.length;
        }
        totalLength += 4;//number of polylines
        ArrayList<byte[]> polylineBytes = new ArrayList<>();
        for (int i = 0; i < polylines.size(); ++i){
            byte[] bytes = polylines.get(i).getBytes();
            polylineBytes.add(bytes);
            totalLength += bytes.length;
        }
        totalLength += 4;//number of polygons
        ArrayList<byte[]> polygonBytes = new ArrayList<>();
        for (int i = 0; i < polygons.size(); ++i){
            byte[] bytes = polygons.get(i).getBytes();
            polygonBytes.add(bytes);
            totalLength += bytes.length;
        }
        byte[] kmzBytes = new byte[totalLength];
        ByteBuffer buffer = ByteBuffer.wrap(kmzBytes).order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(filenameBytes.length);
        buffer.put(filenameBytes);
        buffer.putLong(lastModifiedTime);
        buffer.putInt(pngBytes.length);
        buffer.put(pngBytes);
        buffer.putInt(markerGroupBytes.size());
        for (int i = 0; i < markerGroupBytes.size(); ++i){
            buffer.put(markerGroupBytes.get(i));
        }
        buffer.putInt(polylineBytes.size());
        for (int i = 0; i < polylineBytes.size(); ++i){
            buffer.put(polylineBytes.get(i));
        }
        buffer.putInt(polygonBytes.size());
        for (int i = 0; i < polygonBytes.size(); ++i){
            buffer.put(polygonBytes.get(i));
        }
        return kmzBytes;
    }
    /**
     * Reads the record in the same order toBinaryBytes writes it and returns null when the icon
     * length or a marker group record is rejected. maxZOrder is rebuilt as the highest z-order
     * read. The stored thumbnail is decoded instead of being redrawn, map layers are rebuilt, and
     * the export flag is set by checking whether the export folder holds a file with this name.
     */
    static Kmz fromBinaryBytes(byte[] bytes){
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
        int filenameLength = buffer.getInt();
        byte[] filenameBytes = new byte[filenameLength];
        buffer.get(filenameBytes);
        String filename = new String(filenameBytes, StandardCharsets.UTF_8);
        long lastModifiedTime = buffer.getLong();
        Kmz kmz = new Kmz(filename, lastModifiedTime);
        int pngLength = buffer.getInt();
        //An unreasonably large icon length means the data is not in the expected format, so abort
        if (pngLength >= 100000){
            return null;
        }
        byte[] pngBytes = new byte[pngLength];
        buffer.get(pngBytes);
        // A local options object with the same inScaled setting as the shared one, so the
        // thumbnail keeps its stored size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        kmz.icon = BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.length, options);
        int numMarkerGroups = buffer.getInt();
        for (int i = 0; i < numMarkerGroups; ++i){
            MarkerGroup markerGroup = MarkerGroup.fromBytes(buffer);
            if (markerGroup == null){
                return null;
            }
            if (kmz.maxZOrder < markerGroup.zOrder){
                kmz.maxZOrder = markerGroup.zOrder;
            }
            kmz.markerGroups.add(markerGroup);
        }
        int numPolylines = buffer.getInt();
        for (int i = 0; i < numPolylines; ++i){
            Polyline polyline = Polyline.fromBytes(buffer);
            if (kmz.maxZOrder < polyline.zOrder){
                kmz.maxZOrder = polyline.zOrder;
            }
            kmz.polylines.add(polyline);
        }
        int numPolygons = buffer.getInt();
        for (int i = 0; i < numPolygons; ++i){
            Polygon polygon = Polygon.fromBytes(buffer);
            if (kmz.maxZOrder < polygon.zOrder){
                kmz.maxZOrder = polygon.zOrder;
            }
            kmz.polygons.add(polygon);
        }
        kmz.generateMapAnnotations();
        DocFile docFile = StaticApp.getInstance().openFileWithinGarleNoFolder("Exported Kmzs",null, filename, null, false);
        if (docFile != null){
            kmz.existsInExportedKmzsDirectory = true;
        }
        return kmz;
    }

    /**
     * Applies a user size factor on top of each group's own scale. Example: 1.5 units at factor 2
     * gives 1.5 * 2 * 32 = 96 pixels, so a 96 pixel wide icon is drawn at scale 1.0. It depends on
     * userData set by generateMapAnnotations and leaves non-marker layers as they are.
     */
    void setIconScale(float iconScale){
        for (int i = 0; i < mapAnnotationLayers.mapAnnotations.size(); ++i){
            MapAnnotation mapAnnotation = mapAnnotationLayers.mapAnnotations.get(i);
            if (mapAnnotation instanceof MapMarkerGroup){
                MapMarkerGroup mapMarkerGroup = (MapMarkerGroup) mapAnnotation;
                MarkerGroup markerGroup = ((MarkerGroup)mapMarkerGroup.userData);
                float size = markerGroup.widthIn32PixelUnits*iconScale*32;
                mapMarkerGroup.setIconScale(size / markerGroup.icon.getWidth());
            }
        }
    }
    @Override public EmbeddedMapAnnotationRemover embed(MapInterface mapInterface, double filterDistanceMeters) {
        return mapAnnotationLayers.embed(mapInterface, filterDistanceMeters);
    }
    @Override public LatLngBounds getLatLngBounds() {
        return mapAnnotationLayers.getLatLngBounds();
    }
    @Override public void draw(Canvas canvas, MapCanvasProjection projection) {
        mapAnnotationLayers.draw(canvas, projection);
    }
    /**
     * Value of one hex digit in either case, e.g. 'C' gives 12; any other character gives 0 rather
     * than failing, so bad colour text never stops the parse.
     */
    static private int getHexFromCodePoint(int codePoint){
        int ans = 0;
        if (codePoint >= '0' && codePoint <= '9'){
            ans = codePoint - '0';
        } else if (codePoint >= 'a' && codePoint <= 'f'){
            ans = codePoint - 'a' + 10;
        } else if (codePoint >= 'A' && codePoint <= 'F'){
            ans = codePoint - 'A' + 10;
        }
        return ans;
    }
}

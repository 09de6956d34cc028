/*
 * Holds what is needed to rebuild a projected overlay: a bitmap plus a triangle mesh with
 * per-vertex lat/lng, XYZ and UV values, along with display settings and camera and canvas values.
 * It converts all of this to and from one big-endian byte layout. toBytes writes the timestamp,
 * the vertex count, the three per-vertex arrays, the triangle shorts, a length-prefixed PNG, and
 * then 7 ints and 22 doubles; fromBytes reads them back in that order. saveToFile writes those
 * bytes to a cache file named after the timestamp. loadProjections syncs the app's overlay list
 * with that folder, so the timestamp is the key linking an overlay to its file.
 */
package com.garleno.sharedlibrary.maps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.backwards_compatibility.DocFile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ProjectedBitmapAnnotationParameters {
    /**
     * The file key: saveToFile names the file timestamp + ".bin", and loadProjections matches
     * overlays to files by building the same name from lastSetParameters.timestamp.
     */
    public long timestamp;

    /**
     * Stored as 2 bytes and used by fromBytes to size all three vertex arrays, so each array must
     * hold at least numVertices times its stride when toBytes runs.
     */
    public short numVertices;
    public double[] triangleVertexLatLngs; //2 consecutive values per vertex, latitude then longitude
    public double[] triangleVertexXYZ; //3 consecutive values per vertex, X then Y then Z
    public float[] triangleVertexUvCoordinates; //2 consecutive values per vertex

    public short[] triangles;
    /**
     * Only the first numTriangleShorts entries of triangles are written, so the array may be
     * longer; fromBytes sets this to the exact array length.
     */
    public int numTriangleShorts;

    /**
     * Must be non-null for toBytes, which stores it as PNG; after fromBytes it is whatever the
     * decoder returned.
     */
    public Bitmap bmp;

    /**
     * These seven ints are written right after the PNG in declaration order; data that ends at the
     * PNG decodes them as 0.
     */
    public int pictureInPictureMode;
    public int projectingThermalFeed;
    public int thermalPalette;
    public int isothermEnabled;
    public int isothermLowerValue;
    public int isothermMiddleValue;
    public int isothermUpperValue;


    /**
     * These 22 doubles follow the seven ints in declaration order; fromBytes supplies fixed
     * defaults when they are absent.
     */
    public double referenceLat;
    public double referenceLng;
    public double cameraX;
    public double cameraY;
    public double cameraZ;
    public double cameraQuaternionW;
    public double cameraQuaternionX;
    public double cameraQuaternionY;
    public double cameraQuaternionZ;
    public double cameraHorizontalFov;
    public double cameraVerticalFov;
    public double cameraDiagonalFov;
    public double canvasWidth;
    public double canvasHeight;
    public double feedCanvasLeftX;
    public double feedCanvasRightX;
    public double feedCanvasTopY;
    public double feedCanvasBottomY;
    public double cropCanvasLeftX;
    public double cropCanvasRightX;
    public double cropCanvasTopY;
    public double cropCanvasBottomY;




    /**
     * Computes the exact size first so the wrapped array is filled with no spare bytes; e.g. 3
     * vertices, 3 triangle shorts, 100-byte PNG: extra = 8+4+6+4+100+28+176 = 326, total =
     * 2+326+48+72+24 = 472.
     */
    public byte[] toBytes() {
        int numExtraBytes = 8 //8 byte timestamp
                + 4 + numTriangleShorts * 2; //4 byte count followed by the triangle vertex indices
        numExtraBytes += 4; //4 byte integer for length of PNG
        ByteArrayOutputStream pngStream = new ByteArrayOutputStream();
        // The PNG is encoded before the buffer is allocated because its length is part of the
        // total size.
        bmp.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, pngStream);
        byte[] pngBytes = pngStream.toByteArray();
        numExtraBytes += pngBytes.length;
        numExtraBytes += Integer.BYTES * 7 + 22 * Double.BYTES; //Extra parameters written after the PNG

        int targetNumBytes = 2 //2 bytes for numVertices, so I know how to deserialize the arrays
                + numExtraBytes
                + numVertices * 2 * Double.BYTES //2 consecutive values per vertex, latitude then longitude
                + numVertices * 3 * Double.BYTES //3 consecutive values per vertex, X then Y then Z
                + numVertices * 2 * Float.BYTES; //2 consecutive values per vertex

        byte[] ret = new byte[targetNumBytes];
        // The byte order and the order of puts below must match fromBytes exactly, or every later
        // field is misread.
        ByteBuffer buf = ByteBuffer.wrap(ret).order(ByteOrder.BIG_ENDIAN);

        buf.putLong(timestamp);

        buf.putShort(numVertices);
        // Each loop copies one array vertex by vertex in its stored interleaved order, so the
        // stream keeps each array contiguous.
        for(int j = 0; j < numVertices; ++j) {
            buf.putDouble(triangleVertexLatLngs[j * 2]);
            buf.putDouble(triangleVertexLatLngs[j * 2 + 1]);
        }

        for(int j = 0; j < numVertices; ++j) {
            buf.putDouble(triangleVertexXYZ[j * 3]);
            buf.putDouble(triangleVertexXYZ[j * 3 + 1]);
            buf.putDouble(triangleVertexXYZ[j * 3 + 2]);
        }

        for(int j = 0; j < numVertices; ++j) {
            buf.putFloat(triangleVertexUvCoordinates[j * 2]);
            buf.putFloat(triangleVertexUvCoordinates[j * 2 + 1]);
        }


        // The count prefix tells fromBytes how many shorts to read.
        buf.putInt(numTriangleShorts);
        for(int j = 0; j < numTriangleShorts; ++j) {
            buf.putShort(triangles[j]);
        }


        // The length prefix lets fromBytes hand exactly these bytes to the decoder and then skip
        // past them.
        buf.putInt(pngBytes.length);
        buf.put(pngBytes);

        // Everything from here on is optional to fromBytes, which falls back to defaults when the
        // data stops after the PNG.
        buf.putInt(pictureInPictureMode);
        buf.putInt(projectingThermalFeed);
        buf.putInt(thermalPalette);
        buf.putInt(isothermEnabled);
        buf.putInt(isothermLowerValue);
        buf.putInt(isothermMiddleValue);
        buf.putInt(isothermUpperValue);

        buf.putDouble(referenceLat);
        buf.putDouble(referenceLng);
        buf.putDouble(cameraX);
        buf.putDouble(cameraY);
        buf.putDouble(cameraZ);
        buf.putDouble(cameraQuaternionW);
        buf.putDouble(cameraQuaternionX);
        buf.putDouble(cameraQuaternionY);
        buf.putDouble(cameraQuaternionZ);
        buf.putDouble(cameraHorizontalFov);
        buf.putDouble(cameraVerticalFov);
        buf.putDouble(cameraDiagonalFov);
        buf.putDouble(canvasWidth);
        buf.putDouble(canvasHeight);
        buf.putDouble(feedCanvasLeftX);
        buf.putDouble(feedCanvasRightX);
        buf.putDouble(feedCanvasTopY);
        buf.putDouble(feedCanvasBottomY);
        buf.putDouble(cropCanvasLeftX);
        buf.putDouble(cropCanvasRightX);
        buf.putDouble(cropCanvasTopY);
        buf.putDouble(cropCanvasBottomY);

        return ret;
    }


    /**
     * Schedules the work with zero delay on the given executor, so PNG encoding and the file write
     * run on the executor's thread, reading field values as they are when the task runs. Any
     * exception from opening or writing is caught and ignored, and close failures are ignored as
     * well.
     */
    public void saveToFile(ScheduledExecutorService executor) {
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                // The ".projection_overlay_cache" folder and the timestamp + ".bin" name are
                // exactly what loadProjections lists and matches against.
                DocFile fileToWriteTo = StaticApp.getInstance().openFileWithinGarleNoFolder(".projection_overlay_cache", null, "" + timestamp + ".bin", "application/octet-stream", true);
                byte[] bytes = toBytes();
                OutputStream outputStream = null;
                try { outputStream = StaticApp.openOutputStream(fileToWriteTo); outputStream.write(bytes); } catch(Exception ex) {}
                finally { try { if(outputStream != null) outputStream.close(); } catch(Exception ex) {} }
            }
        }, 0, TimeUnit.MILLISECONDS);
    }


    /**
     * Reads the fields in the order toBytes wrote them. A buffer too short for any read makes
     * ByteBuffer throw BufferUnderflowException, which loadProjections catches.
     */
    public static ProjectedBitmapAnnotationParameters fromBytes(byte[] buf) {
        ProjectedBitmapAnnotationParameters ret = new ProjectedBitmapAnnotationParameters();
        ByteBuffer wrapper = ByteBuffer.wrap(buf).order(ByteOrder.BIG_ENDIAN);

        ret.timestamp = wrapper.getLong();

        ret.numVertices = wrapper.getShort();
        // Each array length comes from numVertices and its stride; e.g. 3 vertices gives 6 lat/lng
        // values, 9 XYZ values and 6 UV values.
        ret.triangleVertexLatLngs = new double[ret.numVertices * 2];
        for(int j = 0; j < ret.triangleVertexLatLngs.length; ++j) { ret.triangleVertexLatLngs[j] = wrapper.getDouble(); }
        ret.triangleVertexXYZ = new double[ret.numVertices * 3];
        for(int j = 0; j < ret.triangleVertexXYZ.length; ++j) { ret.triangleVertexXYZ[j] = wrapper.getDouble(); }
        ret.triangleVertexUvCoordinates = new float[ret.numVertices * 2];
        for(int j = 0; j < ret.triangleVertexUvCoordinates.length; ++j) { ret.triangleVertexUvCoordinates[j] = wrapper.getFloat(); }

        int numTriangleShorts = wrapper.getInt();
        ret.triangles = new short[numTriangleShorts];
        // Keeps the count equal to the array length, so a later toBytes writes every index read
        // here.
        ret.numTriangleShorts = ret.triangles.length;
        for(int j = 0; j < ret.triangles.length; ++j) { ret.triangles[j] = wrapper.getShort(); }


        int pngLength = wrapper.getInt();
        // decodeByteArray reads the backing array directly at this offset and does not move the
        // ByteBuffer, so the position is advanced by pngLength by hand just after. The resulting
        // bmp can be null if decoding fails.
        int pngStartPos = wrapper.position();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false; //Ensures that bitmap is not drawn larger on higher density screens
        ret.bmp = BitmapFactory.decodeByteArray(buf, pngStartPos, pngLength, options);
        ((Buffer) wrapper).position(pngStartPos + pngLength);


        // Otherwise all 7 ints and 22 doubles are read; data with only some of those trailing
        // bytes throws.
        if(wrapper.position() == buf.length) { //Data ends after the bitmap, so use default values for the extra parameters
            ret.pictureInPictureMode = 0;
            ret.projectingThermalFeed = 0;
            ret.thermalPalette = 0;
            ret.isothermEnabled = 0;
            ret.isothermLowerValue = 0;
            ret.isothermMiddleValue = 0;
            ret.isothermUpperValue = 0;
            ret.referenceLat = 0;
            ret.referenceLng = 0;
            ret.cameraX = 0;
            ret.cameraY = 0;
            ret.cameraZ = 0;
            // W = 1 with X, Y, Z = 0 is the identity rotation.
            ret.cameraQuaternionW = 1;
            ret.cameraQuaternionX = 0;
            ret.cameraQuaternionY = 0;
            ret.cameraQuaternionZ = 0;
            ret.cameraHorizontalFov = 40;
            ret.cameraVerticalFov = 30;
            ret.cameraDiagonalFov = 43;
            // The default feed and crop rectangles both cover the whole 1920 x 1080 canvas.
            ret.canvasWidth = 1920;
            ret.canvasHeight = 1080;
            ret.feedCanvasLeftX = 0;
            ret.feedCanvasRightX = 1920;
            ret.feedCanvasTopY = 0;
            ret.feedCanvasBottomY = 1080;
            ret.cropCanvasLeftX = 0;
            ret.cropCanvasRightX = 1920;
            ret.cropCanvasTopY = 0;
            ret.cropCanvasBottomY = 1080;
        }
        else {
            ret.pictureInPictureMode = wrapper.getInt();
            ret.projectingThermalFeed = wrapper.getInt();
            ret.thermalPalette = wrapper.getInt();
            ret.isothermEnabled = wrapper.getInt();
            ret.isothermLowerValue = wrapper.getInt();
            ret.isothermMiddleValue = wrapper.getInt();
            ret.isothermUpperValue = wrapper.getInt();
            ret.referenceLat = wrapper.getDouble();
            ret.referenceLng = wrapper.getDouble();
            ret.cameraX = wrapper.getDouble();
            ret.cameraY = wrapper.getDouble();
            ret.cameraZ = wrapper.getDouble();
            ret.cameraQuaternionW = wrapper.getDouble();
            ret.cameraQuaternionX = wrapper.getDouble();
            ret.cameraQuaternionY = wrapper.getDouble();
            ret.cameraQuaternionZ = wrapper.getDouble();
            ret.cameraHorizontalFov = wrapper.getDouble();
            ret.cameraVerticalFov = wrapper.getDouble();
            ret.cameraDiagonalFov = wrapper.getDouble();
            ret.canvasWidth = wrapper.getDouble();
            ret.canvasHeight = wrapper.getDouble();
            ret.feedCanvasLeftX = wrapper.getDouble();
            ret.feedCanvasRightX = wrapper.getDouble();
            ret.feedCanvasTopY = wrapper.getDouble();
            ret.feedCanvasBottomY = wrapper.getDouble();
            ret.cropCanvasLeftX = wrapper.getDouble();
            ret.cropCanvasRightX = wrapper.getDouble();
            ret.cropCanvasTopY = wrapper.getDouble();
            ret.cropCanvasBottomY = wrapper.getDouble();
        }

        return ret;
    }


    /**
     * Reconciles app.projectedVideoOverlays with the cache folder. It first removes overlays that
     * have no matching file, then decodes and adds an overlay for each file that no overlay
     * matches. If the folder is null, the list is cleared.
     */
    public static void loadProjections() {
        StaticApp app = StaticApp.getInstance();

        DocFile projectionCacheFolder = app.getGarleNoSubFolder(".projection_overlay_cache");
        if(projectionCacheFolder != null) {
            DocFile[] files = projectionCacheFolder.listFiles();

            // Walks backward so that removing index j does not shift entries that have not been
            // checked yet.
            for(int j = app.projectedVideoOverlays.size() - 1; j >= 0; --j) {
                String fileName = "" + app.projectedVideoOverlays.get(j).lastSetParameters.timestamp + ".bin";
                boolean projectionHasFile = false;

                // Linear scan of file names, so the cost grows with overlays times files.
                for(int i = 0; i < files.length; ++i) {
                    if(fileName.equals(files[i].getName())) {
                        projectionHasFile = true;
                        break;
                    }
                }

                if(!projectionHasFile) {
                    app.projectedVideoOverlays.remove(j);
                }
            }


            // Runs after the removals, so it compares only against overlays that still have files.
            for(int i = 0; i < files.length; ++i) {
                String fileName = files[i].getName();
                boolean fileHasProjection = false;

                for(int j = 0; j < app.projectedVideoOverlays.size(); ++j) {
                    if(fileName.equals("" + app.projectedVideoOverlays.get(j).lastSetParameters.timestamp + ".bin")) {
                        fileHasProjection = true;
                        break;
                    }
                }

                if(!fileHasProjection) {
                    // The buffer is sized from the length the file reports, cast to int.
                    byte[] bytes = new byte[(int) files[i].length()];
                    try {

                        BufferedInputStream inputStream = new BufferedInputStream(StaticApp.getInstance().getContentResolver().openInputStream(files[i].getUri()));
                        try {
                            int offset = 0, count;
                            // A single read may return fewer bytes than asked for, so the loop
                            // continues until the buffer is full or read returns 0 or -1; any
                            // unread tail stays zero.
                            while(offset < bytes.length && (count = inputStream.read(bytes, offset, bytes.length - offset)) > 0) { offset += count; }
                        }
                        finally { inputStream.close(); }

                        // The decoded parameters become a new overlay added to the shared list, so
                        // the next pass matches that file by its timestamp.
                        ProjectedBitmapAnnotationParameters parameters = ProjectedBitmapAnnotationParameters.fromBytes(bytes);
                        ProjectedBitmapAnnotation projection = new ProjectedBitmapAnnotation();
                        projection.set(parameters);
                        app.projectedVideoOverlays.add(projection);
                    }
                    catch (Exception ex) {
                        // Any failure while opening, reading or decoding, including
                        // BufferUnderflowException from fromBytes, is logged with the file name.
                        Log.e("PBA Parameters", "Error reading file: " + files[i].getName() + " :\n" + ex.toString());
                        //Delete the unusable file so we won't keep trying to read it
                        files[i].delete();
                    }
                }
            }
        }
        else {
            // With no cache folder, no overlay can have a file, so all of them are dropped.
            app.projectedVideoOverlays.clear();
        }
    }
}

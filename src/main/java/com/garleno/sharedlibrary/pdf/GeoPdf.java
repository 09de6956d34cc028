/*
 * Represents one georeferenced PDF page as a map annotation whose image and corner coordinates are
 * kept in a binary cache file. createNew builds an instance from four corner coordinates and a
 * rendered bitmap, derives a thumbnail and writes everything in the layout produced by toBytes.
 * fromFile reads such a file back but decodes only the thumbnail; the full image stays on disk
 * until embed calls getBitmap, which reloads the file and wraps the image in a MapImageOverlay
 * held in pio. draw paints through that overlay, and the remover returned by embed tears it down
 * and clears pio, after which draw paints nothing.
 */
package com.garleno.sharedlibrary.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;

import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.backwards_compatibility.DocFile;
import com.garleno.sharedlibrary.geometry2d.Point;
import com.garleno.sharedlibrary.maps.EmbeddedMapAnnotationRemover;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.maps.LatLngBounds;
import com.garleno.sharedlibrary.maps.MapAnnotation;
import com.garleno.sharedlibrary.maps.MapCanvasProjection;
import com.garleno.sharedlibrary.maps.MapImageOverlay;
import com.garleno.sharedlibrary.maps.MapInterface;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;

public class GeoPdf extends MapAnnotation {
    private String pdfFileName;
    private long lastModifiedTime;
    private String lastModifiedTimeString;
    private int pageNumber;

    public LatLng ll;
    public LatLng ul;
    public LatLng ur;
    public LatLng lr;
    /**
     * Cached at construction from the averaged corners so callers can compare page positions
     * without recomputing the projection.
     */
    public Point centerOnUnitMercatorProjection;

    public Bitmap thumbnail;
    public boolean draw = false;

    /**
     * Non-null only between a successful embed and the matching remove; draw reads it to decide
     * whether anything is painted.
     */
    private MapImageOverlay pio = null;

    private GeoPdf(String pdfFileName, long lastModifiedTime, int pageNumber, LatLng ll, LatLng ul, LatLng ur, LatLng lr) {
        this.pdfFileName = pdfFileName;
        this.pageNumber = pageNumber;
        this.lastModifiedTime = lastModifiedTime;
        Date date = new Date(this.lastModifiedTime);
        // Formatted once with the default locale's short date style, so the string does not follow
        // later locale changes.
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        this.lastModifiedTimeString = dateFormat.format(date);

        this.ll = ll;
        this.ul = ul;
        this.ur = ur;
        this.lr = lr;

        // The center is the plain average of the four corners, e.g. corner latitudes 10, 12, 12,
        // 10 give 11.
        LatLng ctr = new LatLng((ll.latitude + ul.latitude + ur.latitude + lr.latitude) / 4, (ll.longitude + ul.longitude + ur.longitude + lr.longitude) / 4);
        this.centerOnUnitMercatorProjection = unitMercatorProjection(ctr);
    }

    public String getFileName() {
        return pdfFileName;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public String getLastModifiedTimeString() {
        return lastModifiedTimeString;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * Spherical Mercator on a unit sphere: x is the longitude in radians and y is ln(tan(lat/2 +
     * π/4)), so lat 0, lng 180 maps to (π, 0) and y grows without bound toward the poles.
     */
    public static Point unitMercatorProjection(LatLng gpsCoord) {
        double lng = gpsCoord.longitude * Math.PI / 180.0;
        double lat = gpsCoord.latitude * Math.PI / 180.0;
        return new Point(lng, Math.log(Math.tan(lat / 2.0 + Math.PI / 4.0)));
    }

    /**
     * Parses a whole cache file in the toBytes layout, skipping the header and the thumbnail, and
     * decodes only the second, full-size PNG; returns null if either stored length is 100000000 or
     * more.
     */
    private Bitmap getBitmap(byte[] pdf) {
        final ByteBuffer pdfByteBuffer = ByteBuffer.wrap(pdf).order(ByteOrder.BIG_ENDIAN);
        // skip over metadata
        int pdfFileNameLength = pdfByteBuffer.getInt();
        // Reading into a throwaway array just advances the buffer past the UTF-8 file name.
        pdfByteBuffer.get(new byte[pdfFileNameLength]);
        // Page number, modification time and the eight corner doubles are read only to move the
        // position to the thumbnail length.
        pdfByteBuffer.getInt();
        pdfByteBuffer.getLong();
        pdfByteBuffer.getDouble();
        pdfByteBuffer.getDouble();
        pdfByteBuffer.getDouble();
        pdfByteBuffer.getDouble();
        pdfByteBuffer.getDouble();
        pdfByteBuffer.getDouble();
        pdfByteBuffer.getDouble();
        pdfByteBuffer.getDouble();

        int size = pdfByteBuffer.getInt();
        if (size >= 100000000) {
            return null;
        }
        byte[] pngBytes = new byte[size];
        // The thumbnail bytes are read only to skip them; the array is replaced by the full image
        // below.
        pdfByteBuffer.get(pngBytes);

        size = pdfByteBuffer.getInt();
        if (size >= 100000000) {
            return null;
        }
        pngBytes = new byte[size];
        pdfByteBuffer.get(pngBytes);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Disabling density scaling keeps the decoded bitmap at the stored pixel size, which the
        // overlay relies on to match the corners.
        options.inScaled = false;

        return BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.length, options);
    }

    /**
     * Serializes to: int name length, UTF-8 name, int page, long modification time, eight doubles
     * (lat then lng for ll, ul, ur, lr), int thumbnail length, thumbnail PNG, int image length,
     * image PNG. With a 5-byte name the header is 4+5+4+8+64 = 85 bytes before the thumbnail
     * length.
     */
    private byte[] toBytes(Bitmap bmp) {
        byte[] pdfFileNameBytes = pdfFileName.getBytes(StandardCharsets.UTF_8);
        int finalFileLength = 4 + pdfFileNameBytes.length + 4 + 8 + 8 + 8 + 8 + 8 + 8 + 8 + 8 + 8;

        ByteArrayOutputStream smallBmpStream = new ByteArrayOutputStream();
        // thumbnail must already be set, which createNew does before calling this.
        thumbnail.compress(Bitmap.CompressFormat.PNG, 100, smallBmpStream);
        byte[] smallBmpBytes = smallBmpStream.toByteArray();
        finalFileLength += 4 + smallBmpBytes.length;

        ByteArrayOutputStream bmpStream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 80, bmpStream);
        byte[] bmpBytes = bmpStream.toByteArray();
        finalFileLength += 4 + bmpBytes.length;

        // put image in a file
        byte[] file = new byte[finalFileLength];

        // Big-endian order must match getBitmap(byte[]) and fromFile, which read with the same
        // order.
        ByteBuffer pdfByteBuffer = ByteBuffer.wrap(file).order(ByteOrder.BIG_ENDIAN);
        pdfByteBuffer.putInt(pdfFileNameBytes.length);
        pdfByteBuffer.put(pdfFileNameBytes);
        pdfByteBuffer.putInt(pageNumber);
        pdfByteBuffer.putLong(lastModifiedTime);
        pdfByteBuffer.putDouble(ll.latitude);
        pdfByteBuffer.putDouble(ll.longitude);
        pdfByteBuffer.putDouble(ul.latitude);
        pdfByteBuffer.putDouble(ul.longitude);
        pdfByteBuffer.putDouble(ur.latitude);
        pdfByteBuffer.putDouble(ur.longitude);
        pdfByteBuffer.putDouble(lr.latitude);
        pdfByteBuffer.putDouble(lr.longitude);

        pdfByteBuffer.putInt(smallBmpBytes.length);
        pdfByteBuffer.put(smallBmpBytes);
        pdfByteBuffer.putInt(bmpBytes.length);
        pdfByteBuffer.put(bmpBytes);

        return file;
    }

    /**
     * Deletes the cache file for this file name and page if the folder helper returns one; the
     * in-memory state is left unchanged.
     */
    void deleteBinFile() {
        DocFile binFile = StaticApp.getInstance().openFileWithinGarleNoFolder(GeoPdfCache.CACHE_FOLDER_NAME, null, getBinFileName(), null, false);
        if (binFile != null) {
            binFile.delete();
        }
    }

    /**
     * Yields names such as "map.pdf_2.bin"; GeoPdfCache.loadCache rebuilds this same pattern to
     * match files, so both must change together.
     */
    private String getBinFileName() {
        return this.pdfFileName + "_" + pageNumber + ".bin";
    }

    /**
     * Builds the instance, derives the thumbnail, then writes the full cache file so the page can
     * later be reloaded by fromFile and embedded via getBitmap.
     */
    public static GeoPdf createNew(String pdfFileName, long lastModifiedTime, int pageNumber, LatLng ll, LatLng ul, LatLng ur, LatLng lr, Bitmap bitmap) {
        GeoPdf geoPdf = new GeoPdf(pdfFileName, lastModifiedTime, pageNumber, ll, ul, ur, lr);
        // Integer division gives one sixteenth of each side, e.g. 1600×800 becomes 100×50.
        geoPdf.thumbnail = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 16, bitmap.getHeight() / 16, true);

        DocFile binFile = StaticApp.getInstance().openFileWithinGarleNoFolder(GeoPdfCache.CACHE_FOLDER_NAME, null, geoPdf.getBinFileName(), "application/octet-stream", true);
        // When the folder helper gives no existing file, the instance is returned with its
        // thumbnail but nothing is written, so embed later finds no image.
        if (binFile == null || !binFile.exists()) return geoPdf;

        byte[] fileBytes = geoPdf.toBytes(bitmap);

        // Exceptions while opening or writing are ignored and the instance is returned anyway.
        try {
            OutputStream os = null;
            try {
                os = StaticApp.openOutputStream(binFile);
                os.write(fileBytes);
            } finally {
                if (os != null) {
                    os.close();
                }
            }
        } catch (Exception e) {
        }
        return geoPdf;
    }

    /**
     * Rebuilds a GeoPdf from a cache file by filling one array sized to the whole file piece by
     * piece and reading each field through a buffer over that array; only the thumbnail is
     * decoded. Returns null on an oversized thumbnail length or any exception.
     */
    static GeoPdf fromFile(DocFile file) {
        byte[] fileBytes = new byte[(int) file.length()];
        ByteBuffer byteBuffer;
        InputStream is = null;

        try {
            is = StaticApp.openInputStream(file);
            // The buffer wraps the same array the stream fills, so each get reads the bytes just
            // copied in by the preceding read call.
            byteBuffer = ByteBuffer.wrap(fileBytes).order(ByteOrder.BIG_ENDIAN);

            int fileNameLength;
            is.read(fileBytes, 0, 4);
            fileNameLength = byteBuffer.getInt();
            is.read(fileBytes, 4, fileNameLength);
            byte[] fileNameBytes = new byte[fileNameLength];
            byteBuffer.get(fileNameBytes);
            String fileName = new String(fileNameBytes, StandardCharsets.UTF_8);

            // page number, modification time, four corners and the thumbnail size
            is.read(fileBytes, 4 + fileNameLength, 4 + 8 + 8 * 8 + 4);
            int pageNumber = byteBuffer.getInt();
            long lastModifiedTime = byteBuffer.getLong();
            LatLng ll = new LatLng(byteBuffer.getDouble(), byteBuffer.getDouble());
            LatLng ul = new LatLng(byteBuffer.getDouble(), byteBuffer.getDouble());
            LatLng ur = new LatLng(byteBuffer.getDouble(), byteBuffer.getDouble());
            LatLng lr = new LatLng(byteBuffer.getDouble(), byteBuffer.getDouble());

            GeoPdf geoPdf = new GeoPdf(fileName, lastModifiedTime, pageNumber, ll, ul, ur, lr);

            int smallPngSize = byteBuffer.getInt();
            if (smallPngSize < 100000000) {
                byte[] smallPngBytes = new byte[smallPngSize];
                // The thumbnail starts after the header and its length field, e.g. offset
                // 4+5+4+8+64+4 = 89 for a 5-byte name.
                is.read(fileBytes, 4 + fileNameLength + 4 + 8 + 64 + 4, smallPngSize);
                is.close();
                byteBuffer.get(smallPngBytes);

                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                Bitmap bmp = BitmapFactory.decodeByteArray(smallPngBytes, 0, smallPngBytes.length, options);
                geoPdf.thumbnail = bmp;
            }
            else {
                // Null here leads loadCache to delete the file.
                return null;
            }

            return geoPdf;
        } catch (Exception e) {
            Log.e("GeoPdf", "Error reading file: " + file.getName() + " :\n" + e.toString());
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Loads the full-size image for embedding by reading the whole cache file, looked up by
     * getBinFileName, then parsing it with getBitmap(byte[]).
     */
    private Bitmap getBitmap() {
        DocFile binFile = StaticApp.getInstance().openFileWithinGarleNoFolder(GeoPdfCache.CACHE_FOLDER_NAME, null, getBinFileName(), null, false);
        if (binFile == null) return null;

        byte[] fileBytes = new byte[(int) binFile.length()];

        try {
            InputStream is = StaticApp.openInputStream(binFile);
            // readFully keeps reading until the array is full, unlike a single InputStream.read
            // call.
            new DataInputStream(is).readFully(fileBytes);
            is.close();

            return getBitmap(fileBytes);
        } catch (Exception e) {
            Log.e("GeoPdf", "Error reading file for image: " + binFile.getName() + " :\n" + e.toString());
            return null;
        }
    }

    @Override
    public EmbeddedMapAnnotationRemover embed(final MapInterface mapInterface, double scale) {
        // Wraps the overlay's own remover so removal also clears pio; contained_emar stays null
        // when no image could be loaded.
        class GeoPdfEmbeddedMapAnnotationRemover extends EmbeddedMapAnnotationRemover {
            EmbeddedMapAnnotationRemover contained_emar = null;

            @Override
            public void remove() {
                // A local copy keeps the null check and the call on the same reference even if the
                // field changes meanwhile.
                EmbeddedMapAnnotationRemover contained_emar = this.contained_emar;
                if (contained_emar != null) {
                    contained_emar.remove();
                }
                pio = null;
            }
        };

        GeoPdfEmbeddedMapAnnotationRemover geoPdfEmbeddedMapAnnotationRemover = new GeoPdfEmbeddedMapAnnotationRemover();
        // Each embed rereads the cache file, so the full image is only held in memory while
        // embedded.
        Bitmap bmp = getBitmap();
        if (bmp != null) {
            pio = new MapImageOverlay(bmp, ll, ul, ur, lr);
            EmbeddedMapAnnotationRemover emar = pio.embed(mapInterface, scale);
            geoPdfEmbeddedMapAnnotationRemover.contained_emar = emar;
        }

        return geoPdfEmbeddedMapAnnotationRemover;
    }

    @Override
    public void draw(Canvas canvas, MapCanvasProjection mcp) {
        // Copied to a local so a concurrent remove that nulls the field cannot slip between the
        // check and the call.
        MapImageOverlay pio = this.pio;
        if (pio != null) {
            pio.draw(canvas, mcp);
        }
    }

    @Override
    public LatLngBounds getLatLngBounds() {
        // Seeds the bounds with the lower-left corner and widens it by the other three, so skewed
        // pages are fully enclosed.
        LatLngBounds bounds = new LatLngBounds(ll);
        bounds.updateWithLatLng(ul);
        bounds.updateWithLatLng(ur);
        bounds.updateWithLatLng(lr);
        return bounds;
    }
}

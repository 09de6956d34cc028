/*
 * Builds a persistent tiled raster from projected image annotations. Each call to updateWith grows
 * a grid of fixed-size sector tiles to cover the incoming annotation's vertices, then rasterizes
 * each of its triangles into those tiles pixel by pixel. For every covered pixel it interpolates
 * the source point's XYZ position and texture coordinate, scores the view by its distance and
 * angle to the camera, and keeps only the lowest score seen so far for that pixel. When the
 * thermal and isotherm flags are both set, the pixel is painted red or transparent from the
 * sampled color's saturation and brightness. The tiles live in two parallel lists, and drawing and
 * texture release are forwarded to each tile's annotation.
 */
package com.garleno.sharedlibrary.fire_map;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.garleno.sharedlibrary.maps.MapCanvasProjection;
import com.garleno.sharedlibrary.maps.ProjectedBitmapAnnotation;
import com.garleno.sharedlibrary.maps.ProjectedBitmapAnnotationParameters;

import java.util.ArrayList;

/**
 * Callers treat it as a single annotation, while its drawing work is forwarded to the sector tiles
 * held in mapImages.
 */
public class FireMap extends com.garleno.sharedlibrary.maps.ProjectedBitmapAnnotation {
    //Sectors are the square tiles the map is split into, each with its own bitmap
    private static final int pixelsPerSector = 2048;
    /**
     * With 40000 sectors per unit Mercator and 2048 pixels per sector, one pixel spans
     * 1/81,920,000 of a unit Mercator coordinate, so absolute pixel indices up to that count stay
     * within int range.
     */
    private static final int sectorsPerUnitMercator = 40000;
    /**
     * Parallel to mapSectorInfos: entry k of each list describes the same sector, and updateWith
     * relies on that to reach the bitmap of a matched SectorInfo by index. Both lists are appended
     * together and never shrink.
     */
    private ArrayList<ProjectedBitmapAnnotation> mapImages = new ArrayList<>();
    private ArrayList<SectorInfo> mapSectorInfos = new ArrayList<>();

    /**
     * Converts a lat/lng box to unit Mercator and makes sure sectors cover it; updateWith calls it
     * with the bounding box of the incoming vertices.
     */
    private void createNewMapSectionsFromLatLng(double minLat, double maxLat, double minLng, double maxLng) {
        double minY = com.garleno.sharedlibrary.maps.MapCanvasProjection.unitMercatorY(minLat);
        double maxY = com.garleno.sharedlibrary.maps.MapCanvasProjection.unitMercatorY(maxLat);
        double minX = com.garleno.sharedlibrary.maps.MapCanvasProjection.unitMercatorX(minLng);
        double maxX = com.garleno.sharedlibrary.maps.MapCanvasProjection.unitMercatorX(maxLng);
        createNewMapSectionsFromUnitMercator(minY, maxY, minX, maxX);
    }

    /**
     * Adds a sector for every integer cell between the floored corner coordinates, inclusive at
     * both ends, and skips cells already present. Example: minX 0.500012 and maxX 0.500030 scale
     * to 20000.48 and 20001.2, so sector columns 20000 and 20001 are created.
     */
    private void createNewMapSectionsFromUnitMercator(double minY, double maxY, double minX, double maxX) {
        int minSectorY = (int)Math.floor(minY * sectorsPerUnitMercator);
        int maxSectorY = (int)Math.floor(maxY * sectorsPerUnitMercator);
        int minSectorX = (int)Math.floor(minX * sectorsPerUnitMercator);
        int maxSectorX = (int)Math.floor(maxX * sectorsPerUnitMercator);
        for (int sectorY = minSectorY; sectorY <= maxSectorY; ++sectorY) {
            for (int sectorX = minSectorX; sectorX <= maxSectorX; ++sectorX) {
                boolean sectionAlreadyExists = false;
                // Linear search over all existing sectors, so the cost grows with the number of
                // sectors already created.
                for (int sectionIndex = 0; sectionIndex < mapSectorInfos.size(); ++sectionIndex) {
                    SectorInfo si = mapSectorInfos.get(sectionIndex);
                    if (si.sectorY == sectorY && si.sectorX == sectorX) {
                        sectionAlreadyExists = true;
                        break;
                    }
                }
                if (!sectionAlreadyExists) {
                    SectorInfo si = new SectorInfo();
                    si.sectorY = sectorY;
                    si.sectorX = sectorX;
                    // Sector edges are converted back to latitude and longitude so the tile's quad
                    // uses the same lat/lng vertex form as incoming annotations.
                    double minLat = com.garleno.sharedlibrary.maps.MapCanvasProjection.latitudeFromUnitMercatorY(sectorY / ((double)sectorsPerUnitMercator));
                    double maxLat = com.garleno.sharedlibrary.maps.MapCanvasProjection.latitudeFromUnitMercatorY((sectorY + 1) / ((double)sectorsPerUnitMercator));
                    double minLng = com.garleno.sharedlibrary.maps.MapCanvasProjection.longitudeFromUnitMercatorX(sectorX / ((double)sectorsPerUnitMercator));
                    double maxLng = com.garleno.sharedlibrary.maps.MapCanvasProjection.longitudeFromUnitMercatorX((sectorX + 1) / ((double)sectorsPerUnitMercator));
                    ProjectedBitmapAnnotation anno = new ProjectedBitmapAnnotation();

                    ProjectedBitmapAnnotationParameters params = new ProjectedBitmapAnnotationParameters();
                    // The corners are listed in the order the static triangles and uvs arrays
                    // expect: (minLat,minLng), (maxLat,minLng), (maxLat,maxLng), (minLat,maxLng),
                    // with UVs (0,0), (0,1), (1,1), (1,0), so u follows longitude and v follows
                    // latitude.
                    params.triangles = triangles;
                    params.numVertices = 4;
                    params.numTriangleShorts = 6;
                    params.triangleVertexUvCoordinates = uvs;
                    params.triangleVertexLatLngs = new double[8];
                    params.triangleVertexLatLngs[0] = minLat;
                    params.triangleVertexLatLngs[1] = minLng;
                    params.triangleVertexLatLngs[2] = maxLat;
                    params.triangleVertexLatLngs[3] = minLng;
                    params.triangleVertexLatLngs[4] = maxLat;
                    params.triangleVertexLatLngs[5] = maxLng;
                    params.triangleVertexLatLngs[6] = minLat;
                    params.triangleVertexLatLngs[7] = maxLng;

                    // Each new sector allocates 2048×2048 = 4,194,304 floats plus an ARGB_8888
                    // bitmap with the same pixel count at 4 bytes per pixel, about 16 MiB each.
                    si.pixelUncertainties = new float[pixelsPerSector * pixelsPerSector];
                    params.bmp = Bitmap.createBitmap(pixelsPerSector, pixelsPerSector, Bitmap.Config.ARGB_8888);
                    // Every pixel starts fully transparent (ARGB 0) with the largest float
                    // uncertainty. This loop indexes uncertainties as i*2048+j with i as x, unlike
                    // updateWith's y-major order, which has no effect because every entry receives
                    // the same value.
                    for (int i = 0; i < pixelsPerSector; ++i) {
                        for (int j = 0; j < pixelsPerSector; ++j) {
                            params.bmp.setPixel(i, j, 0);
                            si.pixelUncertainties[i * pixelsPerSector + j] = Float.MAX_VALUE;
                        }
                    }

                    // Both lists receive the new sector at the same index, which keeps them
                    // parallel.
                    anno.set(params);
                    mapSectorInfos.add(si);
                    mapImages.add(anno);
                }
            }
        }
    }

    /**
     * Merges one projected annotation into the map: the sectors grow to cover its vertices, then
     * each triangle is rasterized into sector pixels. Reads the triangles, lat/lng, XYZ, UV,
     * bitmap and camera fields of newData.lastSetParameters, and only reads from its bitmap.
     */
    public void updateWith(com.garleno.sharedlibrary.maps.ProjectedBitmapAnnotation newData) {
        ProjectedBitmapAnnotationParameters lastSetParams = newData.lastSetParameters;
        // With no vertices, no sectors are added, but the triangle loop below still runs over
        // numTriangleShorts.
        if (lastSetParams.numVertices > 0) {
            double minLat = lastSetParams.triangleVertexLatLngs[0];
            double maxLat = lastSetParams.triangleVertexLatLngs[0];
            double minLng = lastSetParams.triangleVertexLatLngs[1];
            double maxLng = lastSetParams.triangleVertexLatLngs[1];
            // Starting both min and max from vertex 0 makes the else-if correct, since one value
            // cannot be below the minimum and above the maximum at once.
            for (int vi = 1; vi < lastSetParams.numVertices; ++vi) {
                double lat = lastSetParams.triangleVertexLatLngs[2 * vi];
                double lng = lastSetParams.triangleVertexLatLngs[2 * vi + 1];
                if (lat < minLat)
                    minLat = lat;
                else if (lat > maxLat)
                    maxLat = lat;
                if (lng < minLng)
                    minLng = lng;
                else if (lng > maxLng)
                    maxLng = lng;
            }
            createNewMapSectionsFromLatLng(minLat, maxLat, minLng, maxLng);
        }

        //Sine of 5 degrees
        double sinOfHalfAngle = Math.sin(0.08726646259971647);
        // Triangles are read three indices at a time, with ti pointing at the third index, so a
        // trailing incomplete group is skipped; for example, numTriangleShorts 7 gives ti 2 and 5
        // only.
        for (int ti = 2; ti < lastSetParams.numTriangleShorts; ti += 3) {
            int tvi0 = lastSetParams.triangles[ti - 2];
            int tvi1 = lastSetParams.triangles[ti - 1];
            int tvi2 = lastSetParams.triangles[ti];

            //Get bounding box
            double minY, maxY, minX, maxX;
            double y0 = com.garleno.sharedlibrary.maps.MapCanvasProjection.unitMercatorY(lastSetParams.triangleVertexLatLngs[2 * tvi0]);
            double x0 = com.garleno.sharedlibrary.maps.MapCanvasProjection.unitMercatorX(lastSetParams.triangleVertexLatLngs[2 * tvi0 + 1]);
            double y1 = com.garleno.sharedlibrary.maps.MapCanvasProjection.unitMercatorY(lastSetParams.triangleVertexLatLngs[2 * tvi1]);
            double x1 = com.garleno.sharedlibrary.maps.MapCanvasProjection.unitMercatorX(lastSetParams.triangleVertexLatLngs[2 * tvi1 + 1]);
            double y2 = com.garleno.sharedlibrary.maps.MapCanvasProjection.unitMercatorY(lastSetParams.triangleVertexLatLngs[2 * tvi2]);
            double x2 = com.garleno.sharedlibrary.maps.MapCanvasProjection.unitMercatorX(lastSetParams.triangleVertexLatLngs[2 * tvi2 + 1]);
            if (y1 < y0)
                minY = y1;
            else
                minY = y0;
            if (y1 > y0)
                maxY = y1;
            else
                maxY = y0;
            if (x1 < x0)
                minX = x1;
            else
                minX = x0;
            if (x1 > x0)
                maxX = x1;
            else
                maxX = x0;
            if (y2 < minY)
                minY = y2;
            if (y2 > maxY)
                maxY = y2;
            if (x2 < minX)
                minX = x2;
            if (x2 > maxX)
                maxX = x2;
            // Each bounding-box coordinate is split into a sector index and a pixel within it,
            // then recombined into an absolute pixel. Example: minY 0.500012 scales to 20000.48,
            // giving sector 20000, pixel floor(0.48*2048) = 983 and absolute pixel 20000*2048+983
            // = 40960983.
            int minSectorY = (int)Math.floor(minY * sectorsPerUnitMercator);
            int maxSectorY = (int)Math.floor(maxY * sectorsPerUnitMercator);
            int minSectorX = (int)Math.floor(minX * sectorsPerUnitMercator);
            int maxSectorX = (int)Math.floor(maxX * sectorsPerUnitMercator);
            int minPixelY = (int)Math.floor((minY * sectorsPerUnitMercator - minSectorY) * pixelsPerSector);
            int maxPixelY = (int)Math.floor((maxY * sectorsPerUnitMercator - maxSectorY) * pixelsPerSector);
            int minPixelX = (int)Math.floor((minX * sectorsPerUnitMercator - minSectorX) * pixelsPerSector);
            int maxPixelX = (int)Math.floor((maxX * sectorsPerUnitMercator - maxSectorX) * pixelsPerSector);
            int minAbsYPixel = minSectorY * pixelsPerSector + minPixelY;
            int maxAbsYPixel = maxSectorY * pixelsPerSector + maxPixelY;
            int minAbsXPixel = minSectorX * pixelsPerSector + minPixelX;
            int maxAbsXPixel = maxSectorX * pixelsPerSector + maxPixelX;
            // Width and height include both end pixels, so a triangle inside one pixel still
            // yields a 1×1 box.
            int totalWidth = maxAbsXPixel - minAbsXPixel + 1;
            int totalHeight = maxAbsYPixel - minAbsYPixel + 1;

            //A point lies inside the unitmercator triangle if its weights against all three edges are at most 0
            double weight01denominator = y1 - y0;
            double weight01numerator = x1 - x0;
            double weight12denominator = y2 - y1;
            double weight12numerator = x2 - x1;
            double weight20denominator = y0 - y2;
            double weight20numerator = x0 - x2;

            //Position and texture coordinates are linear over the triangle, so they are interpolated from its corners
            double x20 = x2 - x0;
            double y20 = y2 - y0;

            // z00..z02 are vertex 0's XYZ; the z1* and z2* values are vertices 1 and 2 relative to
            // it, matching the unit Mercator offsets weight01numerator/denominator and x20/y20.
            double z00 = lastSetParams.triangleVertexXYZ[3 * tvi0];
            double z01 = lastSetParams.triangleVertexXYZ[3 * tvi0 + 1];
            double z02 = lastSetParams.triangleVertexXYZ[3 * tvi0 + 2];
            double z10 = lastSetParams.triangleVertexXYZ[3 * tvi1] - z00;
            double z11 = lastSetParams.triangleVertexXYZ[3 * tvi1 + 1] - z01;
            double z12 = lastSetParams.triangleVertexXYZ[3 * tvi1 + 2] - z02;
            double z20 = lastSetParams.triangleVertexXYZ[3 * tvi2] - z00;
            double z21 = lastSetParams.triangleVertexXYZ[3 * tvi2 + 1] - z01;
            double z22 = lastSetParams.triangleVertexXYZ[3 * tvi2 + 2] - z02;

            // Solves, for each XYZ component, the plane f(x,y) = a*x + b*y + c through the three
            // corners by Cramer's rule. c00A is the determinant and c01A its negation; c00 and c01
            // are a and b for X, and c00B is c, so that f(x0,y0) = z00. c02/c11/c02B and
            // c12/c21/c12B do the same for Y and Z.
            double c00A = weight01denominator * x20 - y20 * weight01numerator;
            double c01A = y20 * weight01numerator - weight01denominator * x20;
            double c00 = (weight01denominator * z20 - y20 * z10) / c00A;
            double c01 = (z20 * weight01numerator - z10 * x20) / c01A;
            double c00B = z00 - c00 * x0 - c01 * y0;
            double c02 = (weight01denominator * z21 - y20 * z11) / c00A;
            double c11 = (z21 * weight01numerator - z11 * x20) / c01A;
            double c02B = z01 - c02 * x0 - c11 * y0;
            double c12 = (weight01denominator * z22 - y20 * z12) / c00A;
            double c21 = (z22 * weight01numerator - x20 * z12) / c01A;
            double c12B = z02 - c12 * x0 - c21 * y0;

            double U0 = lastSetParams.triangleVertexUvCoordinates[2 * tvi0];
            double V0 = lastSetParams.triangleVertexUvCoordinates[2 * tvi0 + 1];
            double U1 = lastSetParams.triangleVertexUvCoordinates[2 * tvi1] - U0;
            double V1 = lastSetParams.triangleVertexUvCoordinates[2 * tvi1 + 1] - V0;
            double U2 = lastSetParams.triangleVertexUvCoordinates[2 * tvi2] - U0;
            double V2 = lastSetParams.triangleVertexUvCoordinates[2 * tvi2 + 1] - V0;
            // The same plane fit for texture coordinates: cuu/cuv/cuB give u, and cvu/cvv/cvB give
            // v, at any unit Mercator point.
            double cuu = (weight01denominator * U2 - y20 * U1) / c00A;
            double cuv = (U2 * weight01numerator - U1 * x20) / c01A;
            double cuB = U0 - cuu * x0 - cuv * y0;
            double cvu = (weight01denominator * V2 - y20 * V1) / c00A;
            double cvv = (V2 * weight01numerator - V1 * x20) / c01A;
            double cvB = V0 - cvu * x0 - cvv * y0;

            // Walks every pixel centre in the triangle's bounding box, crossing sector boundaries
            // where the box spans them.
            for (int i = 0; i < totalHeight; ++i) {
                int relYPixel = minPixelY + i;
                int subSectorY = relYPixel / pixelsPerSector; //Could end up as 0 if starting near the edge of a sector, or it could bleed into other sectors if it is bigger than pixels_per_section
                // Example: minPixelY 2000 and i 100 give relYPixel 2100, so subSectorY is 1,
                // pixelY is 52 and sectorY is one past minSectorY. Integer division floors here
                // because relYPixel is never negative.
                int sectorY = minSectorY + subSectorY;
                int pixelY = relYPixel - subSectorY * pixelsPerSector;
                // The pixel centre (+0.5) is converted back to unit Mercator, so the inside test
                // and the interpolation sample the middle of each pixel.
                double curY = (sectorY + (pixelY + 0.5) / pixelsPerSector) / sectorsPerUnitMercator;
                for (int j = 0; j < totalWidth; ++j) {
                    int relXPixel = minPixelX + j;
                    int subSectorX = relXPixel / pixelsPerSector; //Could end up as 0 if starting near the edge of a sector, or it could bleed into other sectors if it is bigger than pixels_per_section
                    int sectorX = minSectorX + subSectorX;
                    int pixelX = relXPixel - subSectorX * pixelsPerSector;
                    double curX = (sectorX + (pixelX + 0.5) / pixelsPerSector) / sectorsPerUnitMercator;

                    double weight01 = (curX - x0) * weight01denominator - (curY - y0) * weight01numerator;
                    // Later weights are computed only when earlier ones pass, so a pixel outside
                    // the first edge costs a single product pair.
                    if (weight01 <= 0) {
                        double weight12 = (curX - x1) * weight12denominator - (curY - y1) * weight12numerator;
                        if (weight12 <= 0) {
                            double weight20 = (curX - x2) * weight20denominator - (curY - y2) * weight20numerator;
                            if (weight20 <= 0) {
                                // The pixel's sector is found by linear search, and its index also
                                // selects the matching bitmap in mapImages; a pixel with no
                                // matching sector is skipped.
                                for (int sectionIndex = 0; sectionIndex < mapSectorInfos.size(); ++sectionIndex) {
                                    SectorInfo si = mapSectorInfos.get(sectionIndex);
                                    if (si.sectorX == sectorX && si.sectorY == sectorY) {
                                        // The three differences form the vector from the
                                        // interpolated surface point to the camera.
                                        double dUnitMercVector1 = lastSetParams.cameraX - (c00 * curX + c01 * curY + c00B);
                                        double dUnitMercVector2 = lastSetParams.cameraY - (c02 * curX + c11 * curY + c02B);
                                        double dUnitMercVector3 = lastSetParams.cameraZ - (c12 * curX + c21 * curY + c12B);
                                        float uncertainty;
                                        // A camera not above the point in Z gets the maximum
                                        // uncertainty, which the strict comparison below never
                                        // stores.
                                        if (dUnitMercVector3 <= 0.0)
                                            uncertainty = Float.MAX_VALUE;
                                        else {
                                            double dDist = Math.sqrt(dUnitMercVector1 * dUnitMercVector1 + dUnitMercVector2 * dUnitMercVector2 + dUnitMercVector3 * dUnitMercVector3);
                                            // angle is measured between the point-to-camera vector
                                            // and the Z axis. The uncertainty is
                                            // dist*sin(5°)/sin(85°-angle): straight above (angle
                                            // 0) it is dist*0.0872/0.9962, about 0.0875*dist, and
                                            // it grows without bound as the angle nears 85
                                            // degrees.
                                            double angle = Math.acos(dUnitMercVector3 / dDist);
                                            //1.4835298641951802 is 85 degrees in radians
                                            if (angle >= 1.4835298641951802)
                                                uncertainty = Float.MAX_VALUE;
                                            else
                                                uncertainty = (float)(dDist * sinOfHalfAngle / Math.sin(1.4835298641951802 - angle));
                                        }
                                        // A pixel is claimed only by a strictly lower uncertainty,
                                        // so among overlapping views the closest and most direct
                                        // one wins. The uncertainty is recorded even when no color
                                        // is written.
                                        if (uncertainty < si.pixelUncertainties[pixelY * pixelsPerSector + pixelX]) {
                                            si.pixelUncertainties[pixelY * pixelsPerSector + pixelX] = uncertainty;
                                            // u and v are scaled by the source bitmap size and
                                            // truncated toward zero to pick a source pixel; for
                                            // example, u 0.25 on a 640-pixel-wide bitmap reads
                                            // column 160.
                                            int color = lastSetParams.bmp.getPixel((int)((cuu * curX + cuv * curY + cuB) * lastSetParams.bmp.getWidth()), (int)((cvu * curX + cvv * curY + cvB) * lastSetParams.bmp.getHeight()));
                                            // The sector pixel is written only when both flags are
                                            // nonzero; otherwise only the uncertainty changes.
                                            if (lastSetParams.projectingThermalFeed != 0 && lastSetParams.isothermEnabled != 0) {
                                                // RGBToHSV fills hsv with hue, saturation and value.
                                                // Saturation above 0.5 with value above 0.25 becomes
                                                // opaque red, and everything else becomes
                                                // transparent 0. The hsv field is one buffer
                                                // overwritten for every pixel.
                                                android.graphics.Color.RGBToHSV((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, hsv);
                                                if (hsv[1] > 0.5f && hsv[2] > 0.25)
                                                    color = Color.RED;
                                                else
                                                    color = 0;
                                                ProjectedBitmapAnnotation anno = mapImages.get(sectionIndex);
                                                anno.getBitmap().setPixel(pixelX, pixelY, color);
                                                // Flags the tile's bitmap as changed after the
                                                // write.
                                                anno.bitmapModified = true;
                                            }
                                        }
                                        // Sectors are unique by coordinates, so the search stops
                                        // at the first match.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void glFreeTexture() {
        // Frees each sector tile's texture; the tiles and their uncertainties stay in the lists.
        for (int i = 0; i < mapImages.size(); ++i) {
            ProjectedBitmapAnnotation anno = mapImages.get(i);
            anno.glFreeTexture();
        }
    }

    @Override
    public void glDraw(int matrixMode, com.garleno.sharedlibrary.maps.MapCanvasProjection projection, float deltaZ) {
        // Draws each sector tile with the same projection and deltaZ, in creation order.
        for (int i = 0; i < mapImages.size(); ++i) {
            ProjectedBitmapAnnotation anno = mapImages.get(i);
            anno.glDraw(matrixMode, projection, deltaZ);
        }
    }

    /**
     * Per-sector bookkeeping kept parallel to mapImages: the sector's integer grid coordinates and
     * one uncertainty per pixel, stored y-major as pixelY*2048+pixelX.
     */
    class SectorInfo {
        int sectorX, sectorY;
        float[] pixelUncertainties; //Lowest uncertainty recorded so far for each pixel of the sector
    }
    /**
     * Shared by every sector quad. The triangles (0,2,1) and (0,3,2) split the quad along its
     * corner-0 to corner-2 diagonal, and uvs maps each corner to its texture corner.
     */
    private static final short[] triangles = new short[6];
    private static final float[] uvs;
    static {
        triangles[0] = 0;
        triangles[1] = 2;
        triangles[2] = 1;
        triangles[3] = 0;
        triangles[4] = 3;
        triangles[5] = 2;
        uvs = new float[8];
        uvs[0] = 0f; uvs[1] = 0f;
        uvs[2] = 0f; uvs[3] = 1f;
        uvs[4] = 1f; uvs[5] = 1f;
        uvs[6] = 1f; uvs[7] = 0f;
    }
    float[] hsv = new float[3];
}

/*
 * Parses one PDF viewport dictionary from a byte range of the document buffer, reading its /BBox
 * rectangle and its /Measure entry. The box corners are kept both as given (origin and opposite)
 * and as sorted min/max values with width and height. A missing or malformed box leaves the
 * unit-square defaults. An inline /Measure of subtype /GEO is parsed into a geo object over the
 * same buffer, while an indirect reference only records its object and generation numbers.
 */
package com.garleno.sharedlibrary.pdf;

import com.garleno.sharedlibrary.geometry2d.Point;

/**
 * PDF viewport object.
 */
public class PdfViewportObject extends PdfObject{
    /**
     * Stays -1 unless /Measure holds an indirect reference of exactly two unsigned integers.
     */
    int measureObjectNumber = -1;
    int measureGenerationNumber = -1;
    PdfGeoObject geoObject = null;
    double originX = 0;
    double originY = 0;
    double oppositeX = 1;
    double oppositeY = 1;
    double width = 1;
    double height = 1;
    double minX = 0;
    double minY = 0;
    double maxX = 1;
    double maxY = 1;
    PdfViewportObject(int objectNumber,
                      int generationNumber,
                      byte[] docBuf,
                      int objectBufStartIndex,
                      int objectBufEndIndex)
    {
        super(objectNumber, generationNumber);
        String objectString = new String(docBuf,objectBufStartIndex, objectBufEndIndex - objectBufStartIndex, Pdf.ASCII_8);
        int bboxIndex = Pdf.findValue(docBuf, objectBufStartIndex, objectBufEndIndex, "/BBox");
        if(bboxIndex >= 0){
            double[] bboxDoubles = new double[4];
            // Parsing starts one byte past the found value, and only a count of exactly four
            // replaces the defaults.
            int bboxDoublesLength = Pdf.parseDoublesSeparatedByWhitespace(docBuf,bboxIndex+1, objectBufEndIndex, bboxDoubles);
            if(bboxDoublesLength == 4){
                originX = bboxDoubles[0];
                originY = bboxDoubles[1];
                oppositeX = bboxDoubles[2];
                oppositeY = bboxDoubles[3];
                // Sorting the corners means a box given as [100 200 0 0] yields min (0,0), max
                // (100,200), width 100 and height 200.
                if(originX < oppositeX){
                    minX = originX;
                    maxX = oppositeX;
                }
                else{
                    minX = oppositeX;
                    maxX = originX;
                }
                if(originY < oppositeY){
                    minY = originY;
                    maxY = oppositeY;
                }
                else{
                    minY = oppositeY;
                    maxY = originY;
                }
                width = maxX-minX;
                height = maxY-minY;
            }
        }
        int measureIndex = Pdf.findValue(docBuf,objectBufStartIndex, objectBufEndIndex, "/Measure");
        if(measureIndex > 0) {
            // A value starting with '<' is read as an inline dictionary; anything else is read as
            // an object and generation number pair.
            if(docBuf[measureIndex] == '<'){
                // Inline dictionary.
                int measureEndIndex = Pdf.findEndOfBracket(docBuf, measureIndex, objectBufEndIndex, "<<",">>");
                int subTypeIndex = Pdf.findValue(docBuf,measureIndex, measureEndIndex, "/Subtype");
                if(subTypeIndex > 0){
                    if(Pdf.compareString(docBuf, subTypeIndex, "/GEO")) {
                        // The geo object gets -1 numbers because it has no object of its own and
                        // is parsed only from the bracketed range.
                        geoObject = new PdfGeoObject(-1, -1, docBuf, measureIndex, measureEndIndex);
                    }
                }
            }
            else{
                // Indirect reference: object number and generation number.
                int[] reference = new int[2];
                int referenceLength = Pdf.parseUintsSeparatedByWhitespace(docBuf, measureIndex, objectBufEndIndex, reference, ' ');
                if (referenceLength == 2) {
                    measureObjectNumber = reference[0];
                    measureGenerationNumber = reference[1];
                }
            }
        }
    }

    /**
     * Convert normalized page coordinates to local PDF page coordinates.
     */
    Point convertToPageCoordinates(Point normalizedPageCoords){
        // oppositeX and oppositeY are in PDF page units.
        return new Point(originX + normalizedPageCoords.x*(oppositeX-originX),
            originY + normalizedPageCoords.y*(oppositeY-originY));
    }
}

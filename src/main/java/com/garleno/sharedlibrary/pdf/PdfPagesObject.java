/*
 * Reads a page tree node's /Kids array into a flat buffer of object and generation numbers,
 * recording how many ints were parsed; without /Kids the count stays zero.
 */
package com.garleno.sharedlibrary.pdf;

class PdfPagesObject extends PdfObject {
    /**
     * Room for 40 ints, twenty object and generation pairs.
     */
    int[] pageObjectAndGenerationIds = new int[10 * 2 * 2];
    int numPageObjectAndGenerationIds = 0;

    PdfPagesObject(int objectNumber, int generationNumber, byte[] bytes, int startPos, int endPos){
        super(objectNumber, generationNumber);

        int pos = Pdf.findValue(bytes, startPos, endPos, "/Kids");
        if(pos >= 0){
            numPageObjectAndGenerationIds = Pdf.parseUintsSeparatedByWhitespace(bytes, pos + 1, endPos, pageObjectAndGenerationIds, 'R');
        }
    }
}

/*
 * Scans a whole PDF file held in memory for "N G obj ... endobj" blocks and their streams by
 * walking the raw bytes, then sorts each block by its /Type value into the pages, page, GEO
 * measure and viewport collections of a Pdf. readPdf runs four passes in order: it finds objects
 * and streams and records them in flat int tables, reads /Type, /N, /First, /Length and /Filter
 * for every object, expands object streams (plain or FlateDecode) through parsePlaintextStream,
 * and finally attaches the viewports that pages refer to. The static helpers below work on byte
 * ranges [start, end) of a buffer and return an index, a count or -1 when nothing is found. When
 * the file is too large or cannot be read, readPdf reports through the ProgressCallback's onError
 * and returns null. Problems inside object streams only set unsupportedObjStmEncodingType.
 */
package com.garleno.sharedlibrary.pdf;

import android.util.Log;

import com.garleno.sharedlibrary.ProgressCallback;
import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.backwards_compatibility.DocFile;
import com.garleno.sharedlibrary.units.UnitFormatter;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

class Pdf {
    /**
     * Set from each /Pages object found, so when a file holds several, the one met last is kept:
     * file order first, then object-stream order.
     */
    PdfPagesObject pagesObject = null;
    /**
     * Page objects in the order they are met: directly stored ones first, then those unpacked from
     * object streams.
     */
    ArrayList<PdfPageObject> pageObjects = new ArrayList<>();
    /**
     * Only /Measure objects whose /Subtype is /GEO land here; other measures are skipped.
     */
    ArrayList<PdfGeoObject> geoObjects = new ArrayList<>();
    /**
     * Every /Viewport object found starts here; the last pass of readPdf moves each one referenced
     * by a page into that page's viewports, so only unreferenced viewports remain after parsing.
     */
    ArrayList<PdfViewportObject> isolatedViewportObjects = new ArrayList<>();
    /**
     * Null unless an object stream could not be decoded or had an out-of-range offset; each new
     * problem overwrites the previous message, so it describes the last one.
     */
    String unsupportedObjStmEncodingType = null;

    /**
     * Instances come only from readPdf.
     */
    private Pdf() {}

    /**
     * Returns a filled Pdf, or null after calling progressCallback.onError when the file is
     * 100,000,000 bytes or larger, cannot be opened, or cannot be read in full.
     */
    public static Pdf readPdf(DocFile file, ProgressCallback progressCallback) {
        Pdf pdf = new Pdf();
        long fileSizeLong = file.length();
        if (fileSizeLong < 100000000) {
            // The size check above keeps this cast within int range.
            int fileSize = (int) fileSizeLong;
            byte[] fileData = new byte[fileSize];
            try {
                InputStream inputStream = StaticApp.openInputStream(file);
                try{
                    int nBytesRead = 0;
                    int n;
                    // read may deliver fewer bytes than asked, so reading repeats until the buffer
                    // is full or read returns no more bytes.
                    while (nBytesRead < fileData.length && (n = inputStream.read(fileData, nBytesRead, fileData.length - nBytesRead)) > 0) {
                        nBytesRead += n;
                    }
                    // A short read, e.g. a file that shrank after length() was taken, is treated
                    // as an error rather than parsed partially.
                    if (nBytesRead != fileData.length) {
                        progressCallback.onError(StaticApp.getStr(R.string.error_reading_file, "Only read "+nBytesRead+" bytes out of "+fileSizeLong));
                        return null;
                    }
                }catch (Exception ex) {
                    progressCallback.onError(StaticApp.getStr(R.string.error_reading_file, ex.getClass().getName()+": "+ex.getLocalizedMessage()));
                    Log.e(ex.getClass().getName(),ex.getMessage(),ex);
                    return null;
                }finally {
                    // Closing runs on every path, including the early returns above; errors while
                    // closing are ignored.
                    try { inputStream.close(); } catch (Exception ignored) {}
                }
            } catch(Exception ex) {
                // Reached when opening the stream fails, because failures during reading are
                // handled by the inner catch.
                progressCallback.onError(StaticApp.getStr(R.string.error_reading_file, ex.getClass().getName()+": "+ex.getLocalizedMessage()));
                Log.e(ex.getClass().getName(),ex.getMessage(),ex);
                return null;
            }
            progressCallback.onProgressUpdate(StaticApp.getStr(R.string.scanning_for_objects, 0),0,1000);
            final int numAllowedObjects = 200000;
            // Nine ints per object: 0 object number, 1 generation, 2 start (just past "obj"), 3
            // end (start of "endobj"), 4 type code, 5 /N, 6 /First, 7 /Length, 8 filter code.
            // Slots 4 to 8 are filled by the second pass.
            int[] objData = new int[numAllowedObjects*9];//This relies on PDFs never having more than numAllowedObjects objects
            final int numAllowedStreams = 200000;
            // Three ints per stream: index of the owning object in objData, offset of the first
            // data byte, and byte count up to the line break before endstream.
            int[] streamData = new int[numAllowedStreams*3];//This relies on PDFs never having more than numAllowedStreams streams
            //Shared output buffer for parseUintOrReference
            final int[] objectAndGenerationIds = new int[2];
            int nObjs = 0;
            int nStreams = 0;
            int objectNumber;
            int generationNumber;
            int objStart;
            int objEnd;
            int streamStart;
            int streamEnd;
            int i = 0;
            // Each round of the outer scan finds one header, then its endobj, and records the
            // object; i ends on the line break before or after endobj, so the next header search
            // starts on a fresh line.
            while (i<fileData.length-2) {
                //Try to find an object
                objectNumber = -1;
                generationNumber = -1;
                // numberSearch states: 1 reading the object number after a line break, 2 skipping
                // spaces, 3 reading the generation, 4 waiting for "obj", 5 inside the object body,
                // 6 and 7 inside a stream. For "\n12 0 obj" the digits give 12, the space moves to
                // 2, '0' moves to 3 and gives generation 0, the next space moves to 4, and "obj"
                // moves to 5 with i just past the 'j'.
                int numberSearch = 0;
                while (i<fileData.length-2) {
                    // Every line break restarts the header, so a header is only recognised at the
                    // start of a line.
                    if (fileData[i] == '\n' || fileData[i] == '\r') {
                        objectNumber = -1;
                        generationNumber = -1;
                        numberSearch = 1;
                    } else {
                        if (numberSearch == 1) {
                            if ('0' <= fileData[i] && fileData[i] <= '9') {
                                if (objectNumber < 0) {
                                    objectNumber = fileData[i]-'0';
                                } else {
                                    objectNumber = objectNumber*10+fileData[i]-'0';
                                }
                            } else {
                                // The non-digit that ends the number is tested again by the state
                                // 2, 3 and 4 checks below in this same iteration, so a header with
                                // single spaces still advances.
                                numberSearch = 2;
                            }
                        }
                        if (numberSearch == 2 && !Character.isWhitespace(fileData[i])) {
                            numberSearch = 3;
                        }
                        if (numberSearch == 3) {
                            if ('0' <= fileData[i] && fileData[i] <= '9') {
                                if (generationNumber < 0) {
                                    generationNumber = fileData[i]-'0';
                                } else {
                                    generationNumber = generationNumber*10+fileData[i]-'0';
                                }
                            } else {
                                numberSearch = 4;
                            }
                        }
                        // Reading i+1 and i+2 stays in bounds because the loop stops two bytes
                        // before the end.
                        if (numberSearch == 4 && !Character.isWhitespace(fileData[i]) && fileData[i] == 'o' && fileData[i+1] == 'b' && fileData[i+2] == 'j') {
                            numberSearch = 5;
                            i += 3;
                            break;
                        }
                    }
                    i++;
                }
                // If no header was found, i is within two bytes of the end, the body loop below
                // does not run and the outer loop ends.
                objStart = i;
                streamStart = objStart+6;
                objEnd = -1;
                streamEnd = -1;
                //Try to find the end of the object.
                i = objStart+6;
                while (i<fileData.length) {
                    if (numberSearch == 5) {
                        //Search for 'stream' or 'endobj'
                        if (fileData[i] == '\n') {
                            if (fileData[i-1] == '\r') {
                                //Search backwards from i-2
                                int j = 0;
                                while (Character.isWhitespace(fileData[i+j-2])) {
                                    j--;
                                }
                                if (fileData[i+j-2] == 'm' && fileData[i+j-7] == 's' && fileData[i+j-6] == 't'
                                        && fileData[i+j-5] == 'r' && fileData[i+j-4] == 'e' && fileData[i+j-3] == 'a') {
                                    // Rejects "endstream", whose last six letters also spell
                                    // "stream".
                                    if (fileData[i+j-10] != 'e' || fileData[i+j-9] != 'n' || fileData[i+j-8] != 'd') {
                                        // Stream data begins just after the LF of CRLF.
                                        streamStart = i+1;
                                        numberSearch = 6;
                                    }
                                }
                                else if (fileData[i+j-2] == 'j' && fileData[i+j-7] == 'e' && fileData[i+j-6] == 'n' && fileData[i+j-5] == 'd' && fileData[i+j-4] == 'o' && fileData[i+j-3] == 'b') {
                                    //Found the end of the object.
                                    if (nObjs < numAllowedObjects) {
                                        objData[9*nObjs+0] = objectNumber;
                                        objData[9*nObjs+1] = generationNumber;
                                        objData[9*nObjs+2] = objStart;
                                        // objEnd points at the 'e' of "endobj", so the recorded
                                        // body leaves out the keyword.
                                        objData[9*nObjs+3] = objEnd = i+j-7;
                                        nObjs++;
                                    }
                                    // Progress is sent both as a whole percentage in the message
                                    // and as parts per 1000 for the bar; e.g. i = 250,000 of
                                    // 1,000,000 bytes gives 25 and 250.
                                    progressCallback.onProgressUpdate(StaticApp.getStr(R.string.scanning_for_objects,(int) ((((double)i)/((double)fileSize)) * 100)),(int) ((((double)i)/((double)fileSize)) * 1000),1000);
                                    break;
                                }
                            } else {
                                //Search backwards from i-1
                                int j = 1;
                                while (Character.isWhitespace(fileData[i+j-2])) {
                                    j--;
                                }
                                if (fileData[i+j-2] == 'm' && fileData[i+j-7] == 's' && fileData[i+j-6] == 't'
                                        && fileData[i+j-5] == 'r' && fileData[i+j-4] == 'e' && fileData[i+j-3] == 'a') {
                                    if (fileData[i+j-10] != 'e' || fileData[i+j-9] != 'n' || fileData[i+j-8] != 'd') {
                                        streamStart = i+1;
                                        // State 7 marks a stream entered after a lone LF; the
                                        // endstream check below treats it the same as 6.
                                        numberSearch = 7;
                                    }
                                }
                                else if (fileData[i+j-2] == 'j' && fileData[i+j-7] == 'e' && fileData[i+j-6] == 'n' && fileData[i+j-5] == 'd' && fileData[i+j-4] == 'o' && fileData[i+j-3] == 'b') {
                                    //Found the end of the object.
                                    if (nObjs < numAllowedObjects) {
                                        objData[9*nObjs+0] = objectNumber;
                                        objData[9*nObjs+1] = generationNumber;
                                        objData[9*nObjs+2] = objStart;
                                        // With no trailing whitespace, i-6 is the 'e' of "endobj".
                                        objData[9*nObjs+3] = objEnd = i-6;
                                        nObjs++;
                                    }
                                    progressCallback.onProgressUpdate(StaticApp.getStr(R.string.scanning_for_objects,(int) (100 * (((double)i)/((double)fileSize)))),(int) ((((double)i)/((double)fileSize)) * 1000),1000);
                                    break;//i stays on the line break so the next object header can be found
                                }
                            }
                        } else if (fileData[i] == '\r') {
                            // A lone CR also ends a line; a CR followed by LF is left to the LF
                            // branch on the next byte, so the pair is handled once.
                            if (i+1>=fileData.length || fileData[i+1] != '\n') {
                                //Search backwards from i-1
                                int j = 0;
                                // Only "endobj" is checked here, so a "stream" line ended by a
                                // lone CR does not enter stream mode.
                                while (Character.isWhitespace(fileData[i+j-1])) {
                                    j--;
                                }
                                if (fileData[i+j-1] == 'j' && fileData[i+j-6] == 'e' && fileData[i+j-5] == 'n' && fileData[i+j-4] == 'd' && fileData[i+j-3] == 'o' && fileData[i+j-2] == 'b') {
                                    //Found the end of the object.
                                    if (nObjs < numAllowedObjects) {
                                        objData[9*nObjs+0] = objectNumber;
                                        objData[9*nObjs+1] = generationNumber;
                                        objData[9*nObjs+2] = objStart;
                                        objData[9*nObjs+3] = objEnd = i-6;
                                        nObjs++;
                                    }
                                    progressCallback.onProgressUpdate(StaticApp.getStr(R.string.scanning_for_objects,(int) ((((double)i)/((double)fileSize)) * 100)),(int) ((((double)i)/((double)fileSize)) * 1000),1000);
                                    break;
                                }
                            }
                        }
                    } else if (fileData[i] == 'm' && fileData[i-8] == 'e' && fileData[i-7] == 'n' && fileData[i-6] == 'd'
                            && fileData[i-5] == 's' && fileData[i-4] == 't' && fileData[i-3] == 'r' && fileData[i-2] == 'e'
                            && fileData[i-1] == 'a') {
                        //Found 'endstream' at the start of a line
                        if (fileData[i-9] == '\r' || fileData[i-9] == '\n') {
                            // streamEnd leaves out the line break before endstream.
                            streamEnd = i-9;
                            if (nStreams < numAllowedStreams) {
                                streamData[3 * nStreams + 0] = nObjs;//The stream belongs to the object currently being scanned, which is stored at index nObjs
                                streamData[3 * nStreams + 1] = streamStart;
                                // Length found by the scan; the object's /Length entry may replace
                                // it in the third pass.
                                streamData[3 * nStreams + 2] = streamEnd-streamStart;
                                nStreams++;
                            }
                            // Back to state 5 to look for endobj or another stream.
                            numberSearch = 5;
                        }
                    }
                    i++;
                }
                // Restarting at objStart makes the header search resume right after "obj", so an
                // object with no end does not hide the headers that follow it.
                if (i >= fileData.length) {
                    //No end was found, so continue searching for objects after this object's header
                    i = objStart;
                }
            }
            // The second pass reads dictionary entries of each recorded object and fills slots 4
            // to 8. Type codes: -1 other or viewport, 1 /Pages, 2 /Page, 3 /Measure, 4 GEO
            // measure, 5 /ObjStm. Filter codes: 5 none or an unrecognised name, 6 /FlateDecode, 7
            // /LZWDecode, 8 a filter array.
            for (i=0; i<nObjs; i=i+1) {
                objectNumber = objData[9*i+0];
                generationNumber = objData[9*i+1];
                objStart = objData[9*i+2];
                objEnd = objData[9*i+3];
                progressCallback.onProgressUpdate(StaticApp.getStr(R.string.analyzing_object,objectNumber),i,nObjs);
                objData[9*i+4] = -1;// Store the type of this object here
                objData[9*i+5] = -1;// Store the (/N) field of this object here
                objData[9*i+6] = -1;// Store the (/First) field of this object here
                //Does this object have a /Type field?
                int typeValueStart = findValueInFirstLayerOfBrackets(fileData, objStart, objEnd, "/Type", "<<", ">>");
                if (typeValueStart >= 0) {
                    //Is this object of type /Pages?
                    if (compareString(fileData, typeValueStart, "/Pages")) {
                        objData[9*i+4] = 1;
                        // The object classes receive the whole buffer and the [objStart, objEnd)
                        // range of this object's body.
                        pdf.pagesObject = new PdfPagesObject(objectNumber, generationNumber, fileData, objStart, objEnd);
                    } else
                    //Is this object of type /Page?
                    if (compareString(fileData, typeValueStart, "/Page")) {
                        objData[9*i+4] = 2;
                        pdf.pageObjects.add(new PdfPageObject(objectNumber, generationNumber, fileData, objStart, objEnd));
                    } else
                    //Is this object a /Measure?
                    if (compareString(fileData, typeValueStart, "/Measure")) {
                        objData[9*i+4] = 3;
                        //Look for a /Subtype value
                        int subtypeValueStart = findValueInFirstLayerOfBrackets(fileData, objStart, objEnd, "/Subtype", "<<", ">>");
                        //Is this object a /GEO object?
                        if (subtypeValueStart >= 0) {
                            if (compareString(fileData, subtypeValueStart, "/GEO")) {
                                objData[9*i+4] = 4;
                                pdf.geoObjects.add(new PdfGeoObject(objectNumber, generationNumber, fileData, objStart, objEnd));
                            }
                        }
                    } else
                    //Is this object a Viewport (not necessarily isolated from other objects)?
                    if (compareString(fileData, typeValueStart, "/Viewport")) {
                        // Viewports get no type code, so their slot 4 stays -1.
                        pdf.isolatedViewportObjects.add(new PdfViewportObject(objectNumber, generationNumber, fileData, objStart, objEnd));
                    } else
                    //Is this object an object stream?
                    if (compareString(fileData, typeValueStart, "/ObjStm")) {
                        objData[9*i+4] = 5;
                        //Look for /N and /First
                        int nEntryStart = findValueInFirstLayerOfBrackets(fileData, objStart, objEnd, "/N", "<<", ">>");
                        // /N may be a direct number or an indirect "num gen R" reference; when
                        // both output slots are set, the value is read from the referenced
                        // object's body, e.g. "/N 12 0 R" with object 12 holding "  5" gives 5.
                        if (nEntryStart > 0) {
                            parseUintOrReference(fileData, nEntryStart, objEnd, objectAndGenerationIds, 0);
                            if (objectAndGenerationIds[0] >= 0 && objectAndGenerationIds[1] >= 0) {
                                int j = 0;
                                // The lookup is linear over all recorded objects, including those
                                // after this one, since every object was recorded in the first
                                // pass; if none matches, the slot stays -1.
                                while (j<nObjs) {
                                    if (objData[9*j+0] == objectAndGenerationIds[0] && objData[9*j+1] == objectAndGenerationIds[1]) {
                                        int objEntryStart = objData[9*j+2];
                                        int objEntryEnd = objData[9*j+3];
                                        int valueDataFirstIndex = indexOfFirstNonWhitespaceChar(fileData, objEntryStart, objEntryEnd);
                                        if (valueDataFirstIndex >= 0) {
                                            objData[9*i+5] = parseUint(fileData, valueDataFirstIndex, objEntryEnd);
                                        }
                                        break;
                                    }
                                    j++;
                                }
                            } else {
                                // A direct value, e.g. "/N 5 /First 30" gives 5; output[0] is -1
                                // when no digits follow the key.
                                objData[9*i+5] = objectAndGenerationIds[0];
                            }
                        }
                        // /First is resolved the same way into slot 6.
                        int firstEntryStart = findValueInFirstLayerOfBrackets(fileData, objStart, objEnd, "/First", "<<", ">>");
                        if (firstEntryStart > 0) {
                            parseUintOrReference(fileData, firstEntryStart, objEnd, objectAndGenerationIds, 0);
                            if (objectAndGenerationIds[0] >= 0 && objectAndGenerationIds[1] >= 0) {
                                int j = 0;
                                while (j<nObjs) {
                                    if (objData[9*j+0] == objectAndGenerationIds[0] && objData[9*j+1] == objectAndGenerationIds[1]) {
                                        int objEntryStart = objData[9*j+2];
                                        int objEntryEnd = objData[9*j+3];
                                        int valueDataFirstIndex = indexOfFirstNonWhitespaceChar(fileData, objEntryStart, objEntryEnd);
                                        if (valueDataFirstIndex >= 0) {
                                            objData[9*i+6] = parseUint(fileData, valueDataFirstIndex, objEntryEnd);
                                        }
                                        break;
                                    }
                                    j++;
                                }
                            } else {
                                objData[9*i+6] = objectAndGenerationIds[0];
                            }
                        }
                    }
                }
                // /Length is read for every object, because any stream's scanned length may be
                // replaced by it.
                objData[9*i+7] = -1;//Store the (/Length) field for this object here
                int lengthEntryStart = findValueInFirstLayerOfBrackets(fileData, objStart, objEnd, "/Length", "<<", ">>");
                if (lengthEntryStart > 0) {
                    parseUintOrReference(fileData, lengthEntryStart, objEnd, objectAndGenerationIds, 0);
                    if (objectAndGenerationIds[0] >= 0 && objectAndGenerationIds[1] >= 0) {
                        int j = 0;
                        while (j<nObjs) {
                            if (objData[9*j+0] == objectAndGenerationIds[0] && objData[9*j+1] == objectAndGenerationIds[1]) {
                                int objEntryStart = objData[9*j+2];
                                int objEntryEnd = objData[9*j+3];
                                int valueDataFirstIndex = indexOfFirstNonWhitespaceChar(fileData, objEntryStart, objEntryEnd);
                                if (valueDataFirstIndex >= 0) {
                                    objData[9*i+7] = parseUint(fileData, valueDataFirstIndex, objEntryEnd);
                                }
                                break;
                            }
                            j++;
                        }
                    } else {
                        objData[9*i+7] = objectAndGenerationIds[0];
                    }
                }
                objData[9*i+8] = 5;
                int filterEntryStart = findValueInFirstLayerOfBrackets(fileData, objStart, objEnd, "/Filter", "<<", ">>");
                if (filterEntryStart >= 0) {
                    if (compareString(fileData, filterEntryStart, "/FlateDecode")) {
                        objData[9*i+8] = 6;
                    } else
                    if (compareString(fileData, filterEntryStart, "/LZWDecode")) {
                        objData[9*i+8] = 7;
                    } else
                    if (fileData[filterEntryStart] == '[') {
                        objData[9*i+8] = 8;
                    }
                }
            }
            // The third pass expands only object streams; every other stream is skipped without
            // touching its data.
            for (i=0; i<nStreams; i=i+1) {
                final int objIndex = streamData[3*i+0];//objIndex in objData corresponding to streamData[3*i+0]
                streamStart = streamData[3*i+1];
                int streamLength = streamData[3*i+2];
                final int streamObjectType = objData[9*objIndex+4];
                final int streamN = objData[9*objIndex+5];
                final int streamFirst = objData[9*objIndex+6];
                final int overrideLength = objData[9*objIndex+7];
                final int streamFilterType = objData[9*objIndex+8];
                objectNumber = objData[9*objIndex+0];
                // The /Length value wins when it fits in the rest of the file; otherwise the
                // length found by the scan is kept. E.g. with streamStart 1000 in a 5000-byte
                // file, any /Length up to 4000 is accepted.
                if (overrideLength >= 0 && overrideLength <= fileData.length - streamStart) {
                    streamLength = overrideLength;
                }
                int streamDataStart = streamStart;
                byte[] streamBytes = null;
                if (streamObjectType == 5) {
                    //Parse the stream as plaintext
                    if (streamFilterType == 5) {
                        // Plain streams are parsed in place, so offsets stay relative to the file
                        // buffer.
                        streamBytes = fileData;
                        progressCallback.onProgressUpdate(StaticApp.getStr(R.string.parsing_stream, objectNumber), i, nStreams);
                    } else
                    //Decompress the stream
                    if (streamFilterType == 6) {
                        progressCallback.onProgressUpdate(StaticApp.getStr(R.string.decompressing_stream, objectNumber), i, nStreams);
                        Inflater decompresser = new Inflater();
                        decompresser.setInput(fileData, streamStart, streamLength);
                        // The shared buffer is made at least ten times the compressed length and
                        // then doubled whenever inflate fills it completely; e.g. 20,000
                        // compressed bytes need at least 200,000 bytes, while 3,000 fit the
                        // initial 100,000.
                        if (inflated.length < 10*streamLength) {
                            inflated = new byte[10*streamLength];
                        }
                        try{
                            // From here streamLength counts decompressed bytes written into
                            // inflated.
                            streamLength = 0;
                            while (true) {
                                streamLength += decompresser.inflate(inflated, streamLength, inflated.length - streamLength);
                                // A partly filled buffer means the inflater ran out of input or
                                // finished; only a full buffer leads to doubling and another
                                // inflate call.
                                if (streamLength < inflated.length || decompresser.finished()) break;
                                inflated = Arrays.copyOf(inflated, 2*inflated.length);
                            }
                            // Empty output with a dictionary request is reported as unsupported,
                            // and a corrupt deflate stream is reported with the exception text; in
                            // both cases streamBytes stays null and the stream is skipped.
                            if (streamLength != 0 || !decompresser.needsDictionary()) { streamBytes = inflated; } else { streamLength = 0; pdf.unsupportedObjStmEncodingType = "Inflater Needs Dictionary";} } catch (DataFormatException e) { streamLength = 0; pdf.unsupportedObjStmEncodingType = "FlateDecode "+e.toString(); }
                        // end releases the inflater's native memory, after success and after
                        // DataFormatException alike.
                        decompresser.end();
                        // Decompressed data starts at index 0 of inflated, not at the file offset.
                        streamDataStart = 0;
                    } else {
                        // Other filters, such as LZW or filter arrays, are reported as ignored and
                        // not expanded.
                        progressCallback.onProgressUpdate(StaticApp.getStr(R.string.ignoring_stream, objectNumber), i, nStreams);
                    }
                }
                if (streamBytes != null) {
                    //Parse object number / byte offset pairs
                    if (streamObjectType == 5) {
                        // Runs before the next stream is inflated, because inflated is reused and
                        // would be overwritten.
                        parsePlaintextStream(pdf, streamBytes, streamDataStart, streamLength, streamN, streamFirst, objectNumber);
                    }
                }
            }
            // The fourth pass links each page's viewport references to viewports stored as
            // separate objects.
            for (i = 0; i<pdf.pageObjects.size(); i++) {
                //Match unresolved viewport pointers with isolated viewports
                PdfPageObject pageObject = pdf.pageObjects.get(i);
                // The unresolved array holds object and generation numbers in pairs, so the count
                // covers ints, not pairs.
                for (int j = 0; j < pageObject.numUnresolvedViewportObjectAndGenerationIds; j += 2) {
                    int unresolvedViewportObject = pageObject.unresolvedViewportObjectAndGenerationIds[j];
                    int unresolvedGeneration = pageObject.unresolvedViewportObjectAndGenerationIds[j+1];
                    for (int k = 0; k < pdf.isolatedViewportObjects.size(); k++) {
                        PdfViewportObject isolatedViewportObject = pdf.isolatedViewportObjects.get(k);
                        if (isolatedViewportObject.objectNumber == unresolvedViewportObject && isolatedViewportObject.generationNumber == unresolvedGeneration) {
                            pageObject.viewports.add(isolatedViewportObject);
                            // Removing the viewport attaches each one to at most one page, the
                            // first that refers to it; the break right after keeps the index loop
                            // valid.
                            pdf.isolatedViewportObjects.remove(isolatedViewportObject);
                            break;
                        }
                    }
                }
            }
            progressCallback.onProgressUpdate("Parsing complete",1,1);
        }else{
            progressCallback.onError("File is too large (" + UnitFormatter.formatBytes(fileSizeLong)+"). Should be less than 100 MB");
            return null;
        }
        return pdf;
    }

    /**
     * Shared by every readPdf call: starts at 100,000 bytes, grows as needed, never shrinks, and
     * holds valid data only for the stream inflated most recently.
     */
    private static byte[] inflated = new byte[100000];

    /**
     * A charset that turns each byte into one char by a plain cast, with no validation, so stream
     * bytes can be made into a String without malformed-input handling.
     */
    static Charset ASCII_8 = new Charset("ASCII_8", null) {
        @Override
        public boolean contains(Charset charset) {
            return charset == StandardCharsets.US_ASCII;
        }

        @Override
        public CharsetDecoder newDecoder() {
            return new CharsetDecoder(this, 1f, 1f) {
                @Override
                protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
                    // One byte becomes one char; OVERFLOW asks the caller for more output space,
                    // UNDERFLOW reports that all input was consumed.
                    while (in.hasRemaining()) {
                        if (!out.hasRemaining()) return CoderResult.OVERFLOW;
                        out.put((char) in.get());
                    }
                    return CoderResult.UNDERFLOW;
                }
            };
        }

        @Override
        public CharsetEncoder newEncoder() {
            return new CharsetEncoder(this, 1f, 1f) {
                @Override
                protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {
                    return CoderResult.UNDERFLOW;
                }
            };
        }
    };

    /**
     * Splits an object stream into its embedded objects and sorts them the same way readPdf does.
     * fileData, streamStart and streamLength describe the stream's data (the file buffer or the
     * inflated buffer); streamN is the number of embedded objects and streamFirst the offset of
     * the first object's body within that data.
     */
    private static void parsePlaintextStream(Pdf pdf, byte[] fileData, int streamStart, int streamLength, int streamN, int streamFirst, int streamObjectNumber) {
        String plainText = new String(fileData, streamStart, streamLength, ASCII_8);
        // Without a positive /N and /First there is no header to read.
        if (streamN <= 0 || streamFirst <= 0) return;
        //Each object number and byte offset pair takes at least 4 bytes of the header before streamFirst
        if (streamFirst > streamLength || streamN > (streamFirst + 1) / 4) return;
        int[] numericData = new int[2 * streamN];
        int objectStart = streamStart + streamFirst;
        // The header must give exactly 2*streamN numbers; a number is stored only when a non-digit
        // follows it inside [streamStart, objectStart), so the header needs a separator after its
        // last offset.
        if (parseUintsSeparatedByWhitespace(fileData, streamStart, objectStart, numericData, ' ') != 2 * streamN)
            return;
        for (int index = 0; index < streamN; index++) {
            //Each object number is followed by its byte offset relative to streamStart+streamFirst
            int objectNumber = numericData[index * 2 + 0];
            int objectOffset = numericData[index * 2 + 1];
            // An offset outside the data stops the whole stream; objects already sorted from it
            // are kept.
            if (objectOffset < 0 || objectOffset >= streamLength - streamFirst) {
                pdf.unsupportedObjStmEncodingType = "ObjStm " + streamObjectNumber + " is " + streamLength + " bytes long, but the byte offset to the beginning of obj " + objectNumber + " is " + ((long) streamFirst + objectOffset);
                return;
            }
            objectStart = streamStart + streamFirst + objectOffset;
            int objectEnd;
            // Each object runs to the next object's offset, and the last one to the end of the
            // stream.
            if (index + 1 == streamN) {
                objectEnd = streamStart + streamLength;
            } else {
                int nextObjectOffset = numericData[(index + 1) * 2 + 1];
                if (nextObjectOffset < 0 || nextObjectOffset > streamLength - streamFirst) {
                    pdf.unsupportedObjStmEncodingType = "ObjStm " + streamObjectNumber + " is " + streamLength + " bytes long, but the byte offset to the end of obj " + objectNumber + " is " + ((long) streamFirst + nextObjectOffset);
                    // A bad next offset is recorded, but this object is still parsed, up to the
                    // end of the buffer.
                    objectEnd = fileData.length;
                } else {
                    objectEnd = streamStart + streamFirst + nextObjectOffset;
                }
            }
            int typeValue = findValueInFirstLayerOfBrackets(fileData, objectStart, objectEnd, "/Type", "<<", ">>");
            if (typeValue >= 0) {
                // /Pages is tested before /Page for the same prefix reason as in readPdf.
                if (compareString(fileData, typeValue, "/Pages")) {
                    // Objects inside object streams have generation 0 under the PDF format, so 0
                    // is passed.
                    pdf.pagesObject = new PdfPagesObject(objectNumber, 0, fileData, objectStart, objectEnd);
                } else
                if (compareString(fileData, typeValue, "/Page")) {
                    pdf.pageObjects.add(new PdfPageObject(objectNumber, 0, fileData, objectStart, objectEnd));
                } else
                if (compareString(fileData, typeValue, "/Measure")) {
                    //Look for a /Subtype value
                    int subtypeValueStart = findValueInFirstLayerOfBrackets(fileData, objectStart, objectEnd, "/Subtype", "<<", ">>");
                    //Is this object a /GEO object?
                    if (subtypeValueStart >= 0) {
                        if (compareString(fileData, subtypeValueStart, "/GEO")) {
                            pdf.geoObjects.add(new PdfGeoObject(objectNumber, 0, fileData, objectStart, objectEnd));
                        }
                    }
                } else
                if (compareString(fileData, typeValue, "/Viewport")) {
                    pdf.isolatedViewportObjects.add(new PdfViewportObject(objectNumber, 0, fileData, objectStart, objectEnd));
                }
            }
        }
    }

    /**
     * A plain left-to-right search returning the first index in [objStart, objEnd) where query
     * starts, or -1; an empty query also gives -1.
     */
    static int indexOf(byte[] fileData, int objStart, int objEnd, String query) {
        if (query.length() <= 0)
            return -1;
        int i = objStart;
        // Ending the loop at objEnd minus query.length()-1 means a match must fit entirely before
        // objEnd.
        while (i<objEnd-(query.length()-1)) {
            if (fileData[i] == query.charAt(0)) {
                int j = 0;
                while (i+j<objEnd) {
                    if (fileData[i+j] != query.charAt(j))
                        break;
                    j++;
                    if (j == query.length())
                        return i;
                }
            }
            i++;
        }
        return -1;
    }

    /**
     * Returns -1 for an empty or all-whitespace range.
     */
    static int indexOfFirstNonWhitespaceChar(byte[] fileData, int objStart, int objEnd) {
        int i = objStart;
        while (i < objEnd) {
            if (!Character.isWhitespace(fileData[i])) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Same search as indexOf, but a match counts only at bracket depth 1: in "<< /Type /Page /Res
     * << /Type /Font >> >>" a search for "/Type" finds the outer entry and skips the inner one.
     * Text before the first open bracket is at depth 0 and ignored; the search gives -1 once the
     * first bracket pair closes or more brackets close than opened.
     */
    static int indexOfInFirstLayerOfBrackets(byte[] fileData, int objStart, int objEnd, String query, String openBracket, String closeBracket) {
        if (query.length() <= 0)
            return -1;
        int depth = 0;
        int i = objStart;
        int searchEnd = objEnd - (query.length()-1);
        while (i < searchEnd) {
            boolean matches = true;
            for (int j = 0; j < openBracket.length(); j++) {
                if (fileData[i+j] != openBracket.charAt(j)) {
                    matches = false;
                    break;
                }
            }
            // i skips the rest of a matched bracket, so its second character is not read as the
            // start of another bracket or of the query.
            if (matches) {
                depth++;
                i += openBracket.length()-1;
            } else {
                matches = true;
                for (int j = 0; j < closeBracket.length(); j++) {
                    if (fileData[i+j] != closeBracket.charAt(j)) {
                        matches = false;
                        break;
                    }
                }
                if (matches) {
                    i += closeBracket.length()-1;
                    depth--;
                    // Depth 0 after a close means the first top-level bracket pair is finished;
                    // later dictionaries are not searched.
                    if (depth == 0) {
                        break;
                    }
                    if (depth < 0) {
                        return -1;
                    }
                } else {
                    if (depth == 1) {
                        if (fileData[i] == query.charAt(0)) {
                            int j = 0;
                            while (i+j < objEnd) {
                                if (fileData[i+j] != query.charAt(j))
                                    break;
                                j++;
                                if (j == query.length())
                                    return i;
                            }
                        }
                    }
                }
            }
            i++;
        }
        return -1;
    }

    /**
     * Returns the index of the first non-whitespace byte after the first occurrence of field
     * anywhere in the range, e.g. "/Length 42" gives the index of '4'; -1 if field is absent or
     * only whitespace follows it.
     */
    static int findValue(byte[] fileData, int objStart, int objEnd, String field) {
        int i = indexOf(fileData, objStart, objEnd, field);
        if (i < 0) {
            return -1;
        }
        i = i+field.length();
        while (i < objEnd) {
            if (!Character.isWhitespace(fileData[i])) {
                break;
            }
            i++;
        }
        if (i >= objEnd) {
            return -1;
        }
        return i;
    }

    /*
    Like findValue, but only matches the field inside the first layer of the given brackets.
     */
    static int findValueInFirstLayerOfBrackets(byte[] fileData, int objStart, int objEnd, String field, String openBracket, String closeBracket) {
        int i = indexOfInFirstLayerOfBrackets(fileData, objStart, objEnd, field, openBracket, closeBracket);
        if (i < 0) {
            return -1;
        }
        //Advance i to the start of the value assigned to field
        i = i + field.length();
        while (i < objEnd) {
            if (!Character.isWhitespace(fileData[i])) {
                break;
            }
            i++;
        }
        // -1 when the key is the last thing before objEnd, so callers never get an index at or
        // past objEnd.
        if (i >= objEnd) {
            return -1;
        }
        return i;
    }

    /**
     * Prefix test: true when the bytes at startIndex begin with fieldMatch, so "/Page" also
     * matches "/Pages" because the following byte is never checked; false when fieldMatch would
     * run past the buffer.
     */
    static boolean compareString(byte[] fileData, int startIndex, String fieldMatch) {
        //Check if field matches
        if (startIndex+fieldMatch.length()>fileData.length)
            return false;
        for (int j=0;j<fieldMatch.length();j++) {
            if (fileData[startIndex+j] != fieldMatch.charAt(j)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the index just past the close bracket that balances the first open bracket at or
     * after objStart, e.g. "<<a>>" from 0 gives 5; -1 if the range ends first or a close bracket
     * comes before any open one.
     */
    static int findEndOfBracket(byte[] fileData, int objStart, int objEnd, String openBracket, String closeBracket) {
        int depth = 0;
        int i = objStart;
        // Shrinking objEnd keeps the close-bracket comparison within the original range.
        objEnd -= closeBracket.length() - 1;
        while (i < objEnd) {
            boolean matches = true;
            for (int j = 0; j < openBracket.length(); j++) {
                if (fileData[i + j] != openBracket.charAt(j)) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                depth++;
                i += openBracket.length()-1;
            } else {
                matches = true;
                for (int j = 0; j < closeBracket.length(); j++) {
                    if (fileData[i + j] != closeBracket.charAt(j)) {
                        matches = false;
                        break;
                    }
                }
                if (matches) {
                    i += closeBracket.length()-1;
                    depth--;
                    if (depth == 0) {
                        return i+1;
                    }
                    if (depth < 0) {
                        return -1;
                    }
                }
            }
            i++;
        }
        return -1;
    }

    /**
     * Reads the run of decimal digits starting exactly at i, e.g. "42 0 obj" gives 42; returns -1
     * when fileData[i] is not a digit, so the caller must skip leading whitespace first.
     */
    static int parseUint(byte[] fileData, int i, int objEnd) {
        int header = -1;
        while (i < objEnd) {
            if ('0'<=fileData[i] && fileData[i]<='9') {
                if (header < 0) {
                    header = fileData[i]-'0';
                } else {
                    header = header*10+fileData[i]-'0';
                }
            } else {
                break;
            }
            i++;
        }
        return header;
    }

    /**
     * Reads "xxx" or "xxx yyy R" starting at i into output[offset] and output[offset+1]. A direct
     * number leaves -1 in the second slot: "7 0 R" stores 7 and 0 and returns the index after R,
     * while "30 /Filter" stores 30 and -1. Returns -1 and clears both slots when an R follows with
     * a number missing; otherwise returns where parsing stopped.
     */
    static int parseUintOrReference(byte[] fileData, int i, int objEnd, int[] output, int outputEntryOffset) {
        int digit = -1;
        //Parse xxx in xxx yyy R and assign this digit to output[0]
        while (i < objEnd) {
            if ('0' <= fileData[i] && fileData[i] <= '9') {
                if (digit < 0) {
                    digit = fileData[i] - '0';
                } else {
                    digit = digit * 10 + fileData[i] - '0';
                }
            } else {
                // A slot is written only when a non-digit ends the number inside the range; if
                // objEnd cuts a number off, the slot keeps its previous content.
                output[outputEntryOffset+0] = digit;
                break;
            }
            i++;
        }
        while (i < objEnd) {
            if (!Character.isWhitespace(fileData[i])) {
                break;
            }
            i++;
        }
        digit = -1;
        //Parse yyy in xxx yyy R and assign this digit to output[1]
        while (i < objEnd) {
            if ('0' <= fileData[i] && fileData[i] <= '9') {
                if (digit < 0) {
                    digit = fileData[i] - '0';
                } else {
                    digit = digit * 10 + fileData[i] - '0';
                }
            } else {
                output[outputEntryOffset+1] = digit;
                break;
            }
            i++;
        }
        while (i < objEnd) {
            if (!Character.isWhitespace(fileData[i])) {
                break;
            }
            i++;
        }
        if (i < objEnd) {
            if (fileData[i] == 'R') {
                if (output[outputEntryOffset+0] != -1 && output[outputEntryOffset+1] != -1) {
                    //xxx yyy R format succeeded. Parsing is done.
                    i++;
                    return i;
                } else {
                    //Ignore this object entirely if it isn't in the xxx yyy R format
                    output[outputEntryOffset+0] = -1;
                    output[outputEntryOffset+1] = -1;
                    return -1;
                }
            }
        }
        return i;
    }

    /**
     * Collects unsigned integers separated by whitespace or fieldSeparator into numericData and
     * returns how many were read, stopping at any other character or when the array is full. E.g.
     * "1 0 2 15 <<" with a 4-slot array gives 1, 0, 2, 15 and returns 4.
     */
    static int parseUintsSeparatedByWhitespace(byte[] fileData, int i, int objEnd, int[] numericData, char fieldSeparator) {
        int j = 0;
        int digit = -1;
        while (i < objEnd) {
            if ('0'<=fileData[i] && fileData[i]<='9') {
                if (digit < 0) {
                    digit = fileData[i]-'0';
                } else {
                    digit = digit*10+fileData[i]-'0';
                }
            } else {
                if (digit >= 0) {
                    if (j < numericData.length) {
                        numericData[j] = digit;
                    }
                    j++;
                    if (j == numericData.length) {
                        break;
                    }
                    digit = -1;
                }
                if (!Character.isWhitespace(fileData[i]) && fileData[i] != fieldSeparator) {
                    break;
                }
            }
            i++;
        }
        return j;
    }

    /**
     * Parses decimals into numericData and returns the count: "-1.25 3]" gives -1.25 and 3,
     * returning 2. Digits before the point build a, digits after build c/d (25/100), and a '-'
     * anywhere in a number makes it negative. A number is stored when a character other than a
     * digit, '-' or '.' follows it.
     */
    static int parseDoublesSeparatedByWhitespace(byte[] fileData, int i, int objEnd, double[] numericData) {
        String string = new String(fileData, i, objEnd-i, ASCII_8);
        int p = 0;//index in numericData
        long a = -1;//a = before decimal point value
        long c = 0;//c/d = after decimal point value
        long d = 1;
        boolean isBeforeDecimal = true;
        boolean isPos = true;
        while (i < objEnd) {
            if ('0'<=fileData[i] && fileData[i]<='9') {
                if (isBeforeDecimal) {
                    if (a < 0) {
                        a = fileData[i]-'0';
                    } else {
                        a = a*10+fileData[i]-'0';
                    }
                } else {
                    c = c*10+fileData[i]-'0';
                    d = d*10;
                }
            } else {
                if (fileData[i] == '-') {
                    isPos = false;
                } else
                if (fileData[i] == '.') {
                    isBeforeDecimal = false;
                    if (a < 0) {
                        a = 0;
                    }
                } else {
                    // A lone "." sets a to 0, so it is stored as 0.0; a whitespace byte with no
                    // digits before it stores nothing.
                    if (a >= 0) {
                        double x = a+((double)c)/((double)d);
                        if (!isPos) {
                            x *= -1;
                        }
                        if (p < numericData.length) {
                            numericData[p] = x;
                        }
                        p++;
                        if (p == numericData.length) {
                            break;
                        }
                        a = -1;
                        c = 0;
                        d = 1;
                        isBeforeDecimal = true;
                        isPos = true;
                    }
                    // Only whitespace continues the scan; a terminator such as ']' ends parsing
                    // after the pending number is stored.
                    if (!Character.isWhitespace(fileData[i])) {
                        break;
                    }
                }
            }
            i++;
        }
        return p;
    }
}

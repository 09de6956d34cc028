/*
 * Parses one page dictionary from a byte range: its MediaBox corners, its parent, contents and
 * resources references, and its viewports, given inline or by reference. Reference fields stay -1
 * and corners stay null when their key is absent or malformed.
 */
package com.garleno.sharedlibrary.pdf;

import com.garleno.sharedlibrary.geometry2d.Point;

import java.util.ArrayList;

class PdfPageObject extends PdfObject {
    Point ll, ul, ur, lr;
    int parentObjectId = -1;
    int parentGenerationId = -1;
    int contentsObjectId = -1;
    int contentsGenerationId = -1;
    int resourcesObjectId = -1;
    int resourcesGenerationId = -1;
    ArrayList<PdfViewportObject> viewports = new ArrayList<>();
    /**
     * Flat object and generation number pairs for viewports given by reference, left unresolved
     * here; the count advances by two for each parsed reference.
     */
    int unresolvedViewportObjectAndGenerationIds[] = new int[5 * 4];
    int numUnresolvedViewportObjectAndGenerationIds = 0;

    PdfPageObject(int objectNumber, int generationNumber, byte[] bytes, int startPos, int endPos){
        super(objectNumber, generationNumber);

        // A four-number MediaBox supplies ll and ur directly, and ul and lr are built from the
        // remaining coordinate mixes; [0 0 612 792] gives ll (0,0), ur (612,792), ul (0,792) and
        // lr (612,0).
        int pos = Pdf.findValue(bytes, startPos, endPos, "/MediaBox");
        if(pos >= 0){
            double[] doubles = new double[4];
            int numParsed = Pdf.parseDoublesSeparatedByWhitespace(bytes, pos + 1, endPos, doubles);
            if(numParsed == 4){
                ll = new Point(doubles[0], doubles[1]);
                ur = new Point(doubles[2], doubles[3]);
                // The branches cover boxes given with swapped corners on one or both axes; [0 792
                // 612 0] gives ul (612,792) and lr (0,0).
                if(ll.x <= ur.x){
                    if(ll.y < ur.y){
                        ul = new Point(ll.x, ur.y);
                        lr = new Point(ur.x, ll.y);
                    } else {
                        ul = new Point(ur.x, ll.y);
                        lr = new Point(ll.x, ur.y);
                    }
                } else {
                    if(ll.y < ur.y){
                        ul = new Point(ur.x, ll.y);
                        lr = new Point(ll.x, ur.y);
                    } else {
                        ul = new Point(ll.x, ur.y);
                        lr = new Point(ur.x, ll.y);
                    }
                }
            }
        }

        // Shared two-slot buffer for each reference; a field pair is set only when exactly two
        // numbers are parsed.
        int[] objNumAndGenNumPair = new int[2];

        pos = Pdf.findValue(bytes, startPos, endPos, "/Parent");
        if(pos >= 0){
            int numParsed = Pdf.parseUintsSeparatedByWhitespace(bytes, pos, endPos, objNumAndGenNumPair, ' ');
            if(numParsed == 2){
                parentObjectId = objNumAndGenNumPair[0];
                parentGenerationId = objNumAndGenNumPair[1];
            }
        }

        pos = Pdf.findValue(bytes, startPos, endPos, "/Contents");
        if(pos >= 0){
            int numParsed = Pdf.parseUintsSeparatedByWhitespace(bytes, pos, endPos, objNumAndGenNumPair, ' ');
            if(numParsed == 2){
                contentsObjectId = objNumAndGenNumPair[0];
                contentsGenerationId = objNumAndGenNumPair[1];
            }
        }

        pos = Pdf.findValue(bytes, startPos, endPos, "/Resources");
        if(pos >= 0){
            int numParsed = Pdf.parseUintsSeparatedByWhitespace(bytes, pos, endPos, objNumAndGenNumPair, ' ');
            if(numParsed == 2){
                resourcesObjectId = objNumAndGenNumPair[0];
                resourcesGenerationId = objNumAndGenNumPair[1];
            }
        }

        pos = Pdf.findValue(bytes, startPos, endPos, "/VP");
        if(pos >= 0){
            // Scans each byte after /VP up to endPos: '<' starts an inline viewport dictionary,
            // numbered 0 0, and a digit starts a reference; setting i one before the end lets the
            // loop's i++ land on it.
            for(int i = pos + 1; i < endPos; i++){
                if(bytes[i] == '<'){
                    int endOfBracket = Pdf.findEndOfBracket(bytes, i, endPos, "<<", ">>");
                    // A failed parse stops the scan, keeping the viewports already found.
                    if(endOfBracket < 0) break;
                    viewports.add(new PdfViewportObject(0, 0, bytes, i, endOfBracket));
                    i = endOfBracket - 1;
                } else if(bytes[i] >= '0' && bytes[i] <= '9'){
                    int endOfNumber = Pdf.parseUintOrReference(bytes, i, endPos, unresolvedViewportObjectAndGenerationIds, numUnresolvedViewportObjectAndGenerationIds);
                    if(endOfNumber < 0) break;
                    // The count grows only while at least four slots remain, so with 20 slots it
                    // stops at 18 and later parses get that same offset.
                    if(numUnresolvedViewportObjectAndGenerationIds <= unresolvedViewportObjectAndGenerationIds.length - 2 * 2){
                        numUnresolvedViewportObjectAndGenerationIds += 2;
                    }
                    i = endOfNumber - 1;
                }
            }
        }
    }
}

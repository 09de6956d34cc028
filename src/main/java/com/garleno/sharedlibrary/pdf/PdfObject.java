/*
 * Base for parsed PDF objects, holding the object and generation numbers that identify each one;
 * equality compares both.
 */
package com.garleno.sharedlibrary.pdf;

class PdfObject {
    int objectNumber = -1;
    int generationNumber = -1;

    PdfObject(int objectNumber, int generationNumber){
        this.objectNumber = objectNumber;
        this.generationNumber = generationNumber;
    }

    public boolean equals(PdfObject otherObj){
        return objectNumber == otherObj.objectNumber && generationNumber == otherObj.generationNumber;
    }
}

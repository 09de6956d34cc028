/*
 * Holds a style map's id and up to two key-to-style pairs, each kept as a style id and a resolved
 * Style, plus a preferred style.
 */
package com.garleno.sharedlibrary.kmz;

public class StyleMap {
    int numPairs = 0;
    String id = null;
    String key0 = null;
    String styleId0 = null;
    Style style0 = null;
    String key1 = null;
    String styleId1 = null;
    Style style1 = null;
    Style preferredStyle = null;
}

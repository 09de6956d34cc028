/*
 * Groups annotations so they act as one annotation. Two parallel lists, with an annotation and its
 * rendering order at the same index, stay sorted by order. Drawing and embedding walk the lists
 * from the lowest order to the highest. Hit testing and touch-down walk them from the highest
 * order down, so the annotation drawn on top is asked first. Moves and releases are offered to
 * every child, because this class does not record which child took a pointer. Each child's own
 * pointer bookkeeping decides which of them acts. Bounds merge those of all children that report
 * any.
 */
package com.garleno.sharedlibrary.maps;

import android.graphics.Canvas;

import com.garleno.sharedlibrary.PointerHandler;

import java.util.ArrayList;

/**
 * Annotations kept in ascending rendering order (equal orders keep their insertion order) and
 * drawn in that order; the topmost one that takes a pointer gets it.
 */
public class MapAnnotationLayers extends MapAnnotation {
    public ArrayList<MapAnnotation> mapAnnotations = new ArrayList<>();
    /**
     * Index-aligned with mapAnnotations; the public list must change only through add and remove,
     * or the two lists stop matching.
     */
    private ArrayList<Double> renderingOrders = new ArrayList<>();

    public void add(MapAnnotation mapAnnotation, double renderingOrder) {
        // Scans back from the end past larger orders: with orders [1, 2, 2, 5], adding order 2
        // stops at index 3, after the existing 2s, which is why equal orders keep insertion order.
        int i = renderingOrders.size();
        while (i > 0 && renderingOrders.get(i - 1) > renderingOrder) i--;
        mapAnnotations.add(i, mapAnnotation);
        renderingOrders.add(i, renderingOrder);
    }

    /**
     * Removes the last match only.
     */
    public boolean remove(MapAnnotation mapAnnotation) {
        // Matching uses identity (==), not equals, and the search runs from the end, so when one
        // annotation was added twice the copy drawn on top is the one removed.
        for (int i = mapAnnotations.size() - 1; i >= 0; i--) {
            if (mapAnnotations.get(i) == mapAnnotation) {
                mapAnnotations.remove(i);
                renderingOrders.remove(i);
                return true;
            }
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas, MapCanvasProjection projection) {
        for (int i = 0; i < mapAnnotations.size(); i++) {
            mapAnnotations.get(i).draw(canvas, projection);
        }
    }

    @Override
    public LatLngBounds getLatLngBounds() {
        // Children without bounds are skipped, so the result is an empty LatLngBounds rather than
        // null when no child has an extent.
        LatLngBounds result = new LatLngBounds();
        for (int i = 0; i < mapAnnotations.size(); i++) {
            LatLngBounds bounds = mapAnnotations.get(i).getLatLngBounds();
            if (bounds != null) result.updateWithLatLngBounds(bounds);
        }
        return result;
    }

    @Override
    public EmbeddedMapAnnotationRemover embed(MapInterface mapInterface, double zIndex) {
        MultipleEmbeddedMapAnnotationRemover remover = new MultipleEmbeddedMapAnnotationRemover();
        for (int i = 0; i < mapAnnotations.size(); i++) {
            // Each child's z-index is offset by its order divided by 1000; with zIndex 3, order
            // 250 embeds at 3.25, and orders below 1000 stay under zIndex + 1.
            EmbeddedMapAnnotationRemover part = mapAnnotations.get(i).embed(mapInterface, zIndex + renderingOrders.get(i) / 1000.0);
            if (part != null) remover.subParts.add(part);
        }
        // Always returns a remover, even one with no parts, unlike the base class, which returns
        // null.
        return remover;
    }

    @Override
    public boolean isInsideAnnotation(float x, float y, MapCanvasProjection projection) {
        // Checks the topmost children first and stops at the first hit.
        for (int i = mapAnnotations.size() - 1; i >= 0; i--) {
            if (mapAnnotations.get(i).isInsideAnnotation(x, y, projection)) return true;
        }
        return false;
    }

    @Override
    public boolean pointerDown(PointerHandler.PointerInfo pointerInfo, MapCanvasProjection projection) {
        // The first child that takes the pointer ends the search, so children drawn beneath it are
        // not offered this touch.
        for (int i = mapAnnotations.size() - 1; i >= 0; i--) {
            if (mapAnnotations.get(i).pointerDown(pointerInfo, projection)) return true;
        }
        return false;
    }

    @Override
    public boolean somePointersMoved(PointerHandler.PointerInfos pointerInfos, MapCanvasProjection projection) {
        boolean any = false;
        // The non-short-circuit |= makes sure every child sees the moves, even after one has
        // already reported handling them.
        for (int i = mapAnnotations.size() - 1; i >= 0; i--) {
            any |= mapAnnotations.get(i).somePointersMoved(pointerInfos, projection);
        }
        return any;
    }

    @Override
    public boolean pointerUp(PointerHandler.PointerInfo pointerInfo, MapCanvasProjection projection) {
        boolean any = false;
        // Every child gets the release; a child that did not take this pointer is expected to
        // return false.
        for (int i = mapAnnotations.size() - 1; i >= 0; i--) {
            any |= mapAnnotations.get(i).pointerUp(pointerInfo, projection);
        }
        return any;
    }
}

/*
 * Sets a marker to its end position, or back to its start for undo, and redraws its bitmap so the
 * coordinate text matches. The action holds the Marker object itself, so it acts on that exact
 * instance.
 */
package com.garleno.sharedlibrary.kmz_editor;

import com.garleno.sharedlibrary.undo.UndoableAction;

public class MoveMarkerAction extends UndoableAction {
    Marker movedMarker;
    double startLat, startLng, endLat, endLng;

    MoveMarkerAction(Marker movedMarker, double startLat, double startLng, double endLat, double endLng) {
        super("Move Marker");
        this.movedMarker = movedMarker;
        this.startLat = startLat;
        this.startLng = startLng;
        this.endLat = endLat;
        this.endLng = endLng;
    }

    @Override
    public void doAction() {
        movedMarker.lat = endLat;
        movedMarker.lng = endLng;
        // regenerateBitmap is needed because the coordinates are drawn into the bitmap, which
        // would otherwise still show the old position.
        movedMarker.regenerateBitmap();
    }

    @Override
    public void undoAction() {
        movedMarker.lat = startLat;
        movedMarker.lng = startLng;
        movedMarker.regenerateBitmap();
    }
}

/*
 * Undoable deletion of a marker from the editor's marker list that keeps each type's numbering
 * free of gaps, by shifting the numbers of same-type markers above it and updating the per-type
 * count.
 */
package com.garleno.sharedlibrary.kmz_editor;

import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.undo.UndoableAction;

public class DeleteMarkerAction extends UndoableAction {

    Marker deletedMarker;

    DeleteMarkerAction(Marker marker) {
        super("Delete Marker");
        this.deletedMarker = marker;
    }

    @Override
    public void doAction() {
        KmzEditor kmzEditor = StaticApp.getInstance().kmzEditor;

        // If the deleted marker is the controlled one, control is cleared and the pointer id is
        // reset to -1.
        if (kmzEditor.controlledMarker == this.deletedMarker) {
            kmzEditor.controlledMarker = null;
            kmzEditor.pointerThatIsControllingMarker = -1;
        }
        kmzEditor.markers.remove(this.deletedMarker);
        // Same-type markers numbered above the deleted one move down by one and redraw their
        // bitmaps; e.g. deleting number 2 of 1..4 renumbers 3 and 4 to 2 and 3.
        for (int j = 0; j < kmzEditor.markers.size(); j++) {
            Marker markerJ = kmzEditor.markers.get(j);
            if (this.deletedMarker.type == markerJ.type && markerJ.number > this.deletedMarker.number) {
                markerJ.number--;
                markerJ.regenerateBitmap();
            }
        }
        kmzEditor.numMarkersOfEachType[this.deletedMarker.type]--;
    }


    @Override
    public void undoAction() {
        KmzEditor kmzEditor = StaticApp.getInstance().kmzEditor;

        // Reverse shift: same-type markers at or above the deleted number move up, freeing that
        // number; the marker is then added back at the end of the list, not at its old position.
        for (int j = 0; j < kmzEditor.markers.size(); j++) {
            Marker markerJ = kmzEditor.markers.get(j);
            if (this.deletedMarker.type == markerJ.type && markerJ.number >= this.deletedMarker.number) {
                markerJ.number++;
                markerJ.regenerateBitmap();
            }
        }
        kmzEditor.numMarkersOfEachType[this.deletedMarker.type]++;
        kmzEditor.markers.add(this.deletedMarker);
    }

}

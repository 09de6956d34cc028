/*
 * Empties a transect region's polygon as an undoable step, keeping the removed corners in
 * removedLatLngs so undo can put them back in their original order; transects are regenerated
 * after each change.
 */
package com.garleno.sharedlibrary.transects;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.undo.UndoableAction;

import java.util.ArrayList;

class ClearAction extends UndoableAction {
    private ArrayList<LatLng> removedLatLngs = new ArrayList<>();
    private TransectRegion tr;

    ClearAction(TransectRegion tr) {
        super(StaticApp.getStr(R.string.transects_clear));
        this.tr = tr;
    }

    @Override
    public void doAction() {
        removedLatLngs.addAll(tr.polygon);
        tr.polygon.clear();
        tr.generateTransects();
    }

    @Override
    public void undoAction() {
        tr.polygon.addAll(removedLatLngs);
        // Cleared so that a redo saves only the corners present at that time.
        removedLatLngs.clear();
        tr.generateTransects();
    }
}

/*
 * Adds a single corner to a transect region's polygon as an undoable step and regenerates
 * transects after each change.
 */
package com.garleno.sharedlibrary.transects;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.undo.UndoableAction;

class AddCornerAction extends UndoableAction {
    private TransectRegion tr;
    private LatLng latLng;

    AddCornerAction(TransectRegion tr, double lat, double lng) {
        super(StaticApp.getStr(R.string.area_definition_add_corner));
        this.tr = tr;
        latLng = new LatLng(lat,lng);
    }

    @Override
    public void doAction() {
        tr.polygon.add(latLng);
        tr.generateTransects();
    }

    @Override
    public void undoAction() {
        // Undo drops the last corner, which is the one this action added only if no other corner
        // was appended since doAction.
        tr.polygon.remove(tr.polygon.size()-1);
        tr.generateTransects();
    }
}

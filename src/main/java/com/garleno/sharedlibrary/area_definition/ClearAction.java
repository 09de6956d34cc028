/*
 * Undoable action that empties an area's boundary and keeps the removed corners, so undo can
 * append the same LatLng objects back in their original order.
 */
package com.garleno.sharedlibrary.area_definition;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.undo.UndoableAction;

import java.util.ArrayList;

class ClearAction extends UndoableAction {
    private Area area;
    private ArrayList<LatLng> removedLatLngs;

    ClearAction(Area area){
        super(StaticApp.getStr(R.string.waypoints_clear));
        removedLatLngs = new ArrayList<>();
        this.area = area;
    }
    @Override
    public void doAction(){
        removedLatLngs.addAll(area.areaBoundary);
        area.areaBoundary.clear();
    }
    @Override
    public void undoAction(){
        area.areaBoundary.addAll(removedLatLngs);
        // Emptied so that a redo, which calls doAction again, refills the list from the current
        // boundary instead of duplicating corners.
        removedLatLngs.clear();
    }
}

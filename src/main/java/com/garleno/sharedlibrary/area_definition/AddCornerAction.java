/*
 * Undoable action that appends one corner, fixed when the action is built, to an area's boundary
 * list, and removes the last boundary entry on undo.
 */
package com.garleno.sharedlibrary.area_definition;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.maps.LatLng;
import com.garleno.sharedlibrary.undo.UndoableAction;

class AddCornerAction extends UndoableAction{
    private Area area;
    private LatLng latLng;

    AddCornerAction(Area area, double lat, double lng){
        super(StaticApp.getStr(R.string.area_definition_add_corner));
        this.area = area;
        latLng = new LatLng(lat, lng);
    }
    @Override
    public void doAction(){
        area.areaBoundary.add(latLng);
    }
    @Override
    public void undoAction(){
        // Removes whichever corner is last, so this reverses doAction only when undone in stack
        // order, right after the append.
        area.areaBoundary.remove(area.areaBoundary.size() - 1);
    }
}

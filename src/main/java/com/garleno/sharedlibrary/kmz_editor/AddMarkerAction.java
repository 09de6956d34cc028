/*
 * Undoable placement of a numbered map marker on the editor reached through StaticApp. doAction
 * appends a marker numbered by its type's new count, and undoAction removes it and closes the gap
 * in that type's numbering.
 */
package com.garleno.sharedlibrary.kmz_editor;

import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.undo.UndoableAction;

public class AddMarkerAction extends UndoableAction
{
    int type;
    double lat,lng;
    Marker addedMarker;

    AddMarkerAction(double lat, double lng, int type)
    {
        super("Add Marker");
        addedMarker = null;
        this.lat = lat;
        this.lng = lng;
        this.type = type;
    }

    @Override
    public void doAction()
    {
        KmzEditor kmzEditor = StaticApp.getInstance().kmzEditor;
        kmzEditor.numMarkersOfEachType[type]++;
        // The per-type count rises first, so numbers start at 1; with two type-0 markers present,
        // the new one gets number 3.
        addedMarker = new Marker(type, lat, lng, kmzEditor.numMarkersOfEachType[type]);
        kmzEditor.markers.add(addedMarker);
    }

    @Override
    public void undoAction()
    {
        KmzEditor kmzEditor = StaticApp.getInstance().kmzEditor;

        //If intent to move this marker had been established, break it
        if(kmzEditor.controlledMarker == addedMarker)
        {
            kmzEditor.controlledMarker = null;
            kmzEditor.pointerThatIsControllingMarker = -1;
        }

        kmzEditor.markers.remove(addedMarker);
        // Later markers of the same type shift down by one, e.g. undoing #2 of four turns #3 and
        // #4 into #2 and #3, and their bitmaps are rebuilt to show the new number.
        for(int i=0; i<kmzEditor.markers.size(); i++)
        {
            Marker marker = kmzEditor.markers.get(i);
            if(  (marker.type == addedMarker.type) && marker.number > addedMarker.number )
            {
                marker.number--;
                marker.regenerateBitmap();
            }
        }
        kmzEditor.numMarkersOfEachType[addedMarker.type]--;
    }
}

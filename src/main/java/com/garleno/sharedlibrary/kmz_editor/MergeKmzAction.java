/*
 * Merges another Kmz into the editor in a way that can be undone. doAction saves the editor's
 * current graph, marker list and per-type count array, installs a new graph built from the old
 * one, a list of Marker copies and a copied count array, and then imports the Kmz into those new
 * objects. undoAction puts the saved objects back. Both methods clear the selected vertex, the
 * drone location and marker control by setting each to -1 or null.
 */
package com.garleno.sharedlibrary.kmz_editor;

import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.kmz.Kmz;
import com.garleno.sharedlibrary.undo.UndoableAction;

import java.util.ArrayList;

public class MergeKmzAction extends UndoableAction {
    ColoredGraph oldGraph = null;
    ArrayList<Marker> oldMarkers = null;
    int[] oldNumMarkersOfEachType = null;
    Kmz kmzToMerge = null;

    MergeKmzAction(Kmz kmzToMerge) {
        super("Merge");
        this.kmzToMerge = kmzToMerge;
    }

    @Override
    public void doAction() {
        KmzEditor kmzEditor = StaticApp.getInstance().kmzEditor;
        
        oldGraph = kmzEditor.coloredGraph;
        oldMarkers = kmzEditor.markers;
        oldNumMarkersOfEachType = kmzEditor.numMarkersOfEachType;
        kmzEditor.coloredGraph = new ColoredGraph(oldGraph);
        // The new array has 10 entries, and the loop copies oldNumMarkersOfEachType.length entries
        // into it.
        kmzEditor.numMarkersOfEachType = new int[10];
        for (int index=0; index<oldNumMarkersOfEachType.length; ++index) {
            kmzEditor.numMarkersOfEachType[index] = oldNumMarkersOfEachType[index];
        }
        kmzEditor.markers = new ArrayList<Marker>();
        // Each marker is copied, so the import and later edits change the copies and not the saved
        // list.
        for (int index=0; index<oldMarkers.size(); ++index) {
            kmzEditor.markers.add(new Marker(oldMarkers.get(index)));
        }

        // The import is limited by maxNumEdges, the same edge limit the other graph actions use.
        OpenKmzAction.importKmz(kmzEditor.coloredGraph, kmzEditor.markers, kmzEditor.numMarkersOfEachType, kmzToMerge, kmzEditor.maxNumEdges);

        // Vertex and marker references are cleared because the graph and marker objects have just
        // been replaced.
        kmzEditor.selectedVertex = -1;
        kmzEditor.pointerThatIsControllingSelectedVertex = -1;

        kmzEditor.previousDroneLocationVertexIndex = -1;
        kmzEditor.droneLocationVertexIndex = -1;

        kmzEditor.pointerThatIsControllingMarker = -1;
        kmzEditor.controlledMarker = null;
    }

    @Override
    public void undoAction() {
        KmzEditor kmzEditor = StaticApp.getInstance().kmzEditor;
        
        // The objects saved by doAction are restored as they are, which drops everything the merge
        // added.
        kmzEditor.coloredGraph = oldGraph;
        kmzEditor.markers = oldMarkers;
        kmzEditor.numMarkersOfEachType = oldNumMarkersOfEachType;
        kmzEditor.selectedVertex = -1;
        kmzEditor.pointerThatIsControllingSelectedVertex = -1;

        kmzEditor.previousDroneLocationVertexIndex = -1;
        kmzEditor.droneLocationVertexIndex = -1;

        kmzEditor.pointerThatIsControllingMarker = -1;
        kmzEditor.controlledMarker = null;
    }
}

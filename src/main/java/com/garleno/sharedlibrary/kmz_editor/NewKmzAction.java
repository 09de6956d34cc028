/*
 * Replaces the shared KmzEditor's graph, marker list and per-type marker counts with empty ones as
 * one undoable step labelled Clear. The empty state is built once in the constructor. doAction
 * saves the editor's current references and then swaps in the empty ones, and undoAction puts the
 * saved references back, so doAction must run first.
 */
package com.garleno.sharedlibrary.kmz_editor;

import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.undo.UndoableAction;

import java.util.ArrayList;

public class NewKmzAction extends UndoableAction {

    ColoredGraph    newGraph = null;
    ArrayList<Marker> newMarkers = null;
    int[]           newNumMarkersOfEachType = null;

    ColoredGraph    oldGraph = null;
    ArrayList<Marker> oldMarkers = null;
    int[]           oldNumMarkersOfEachType = null;

    NewKmzAction() {
        super("Clear");
        newGraph = new ColoredGraph();
        newMarkers = new ArrayList<>();
        newNumMarkersOfEachType = new int[10];
    }
    
    @Override
    public void doAction() {
        KmzEditor kmzEditor = StaticApp.getInstance().kmzEditor;

        // These are saved by reference, not copied, so undo brings back the exact objects that
        // were in use before the clear.
        oldGraph = kmzEditor.coloredGraph;
        oldMarkers = kmzEditor.markers;
        oldNumMarkersOfEachType = kmzEditor.numMarkersOfEachType;

        kmzEditor.coloredGraph = newGraph;
        kmzEditor.markers = newMarkers;
        kmzEditor.numMarkersOfEachType = newNumMarkersOfEachType;

        // Every selection, drone-location and pointer-control field is reset so that none points
        // into the swapped-out graph or marker list; undoAction resets them the same way.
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

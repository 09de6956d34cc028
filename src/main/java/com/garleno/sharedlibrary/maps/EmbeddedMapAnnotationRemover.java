package com.garleno.sharedlibrary.maps;

/** Object returned when a MapAnnotation is embedded in map, used to remove the embedded MapAnnotation. */
public abstract class EmbeddedMapAnnotationRemover {
    /**
     * Takes off the map whatever the matching embed call added.
     */
    public abstract void remove();
}

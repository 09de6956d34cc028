/*
 * Keeps one annotation embedded in several maps, each at its own zIndex. Embeds can be registered
 * before any annotation is set, and the annotation can be swapped later. embed registers a
 * placeholder remover. updateMapAnnotation then removes every current embedding and re-embeds the
 * new annotation, or only removes them when given null. All access to the list and to each
 * actualRemover happens under this object's lock.
 */
package com.garleno.sharedlibrary.maps;

import java.util.ArrayList;

public class MultipleDelayedEmbeddedMapAnnotationRemover
{
    private final ArrayList<DelayedEmbeddedMapAnnotationRemover> removers = new ArrayList<>();

    private MapAnnotation delayedMapAnnotation = null;

    /**
     * Registers a remover that keeps the map and zIndex, and embeds at once only if an annotation
     * is already set.
     */
    public EmbeddedMapAnnotationRemover embed(MapInterface mapInterface, double zIndex)
    {
        synchronized (this)
        {
            DelayedEmbeddedMapAnnotationRemover remover = new DelayedEmbeddedMapAnnotationRemover(mapInterface, zIndex);

            if (delayedMapAnnotation != null)
            {
                remover.actualRemover = delayedMapAnnotation.embed(remover.mapInterface, remover.zIndex);
            }

            removers.add(remover);

            return remover;
        }
    }

    /**
     * Passing the same annotation again still removes and re-embeds it. With null, the
     * placeholders stay registered, so the next non-null update embeds it into every one of them
     * again.
     */
    public void updateMapAnnotation(MapAnnotation lDelayedMapAnnotation)
    {
        if (lDelayedMapAnnotation != null)
        {
            synchronized (this)
            {
                delayedMapAnnotation = lDelayedMapAnnotation;

                for (int i = 0; i < removers.size(); i++)
                {
                    DelayedEmbeddedMapAnnotationRemover delayedRemover = removers.get(i);

                    if (delayedRemover.actualRemover != null)
                    {
                        delayedRemover.actualRemover.remove();
                    }

                    delayedRemover.actualRemover = delayedMapAnnotation.embed(delayedRemover.mapInterface, delayedRemover.zIndex);
                }
            }
        }
        else
        {
            synchronized (this)
            {
                delayedMapAnnotation = null;

                for (int i = 0; i < removers.size(); i++)
                {
                    DelayedEmbeddedMapAnnotationRemover delayedRemover = removers.get(i);

                    if (delayedRemover.actualRemover != null)
                    {
                        delayedRemover.actualRemover.remove();
                    }

                    delayedRemover.actualRemover = null;
                }
            }
        }
    }

    private class DelayedEmbeddedMapAnnotationRemover extends EmbeddedMapAnnotationRemover
    {
        final MapInterface mapInterface;
        final double zIndex;

        /**
         * The current embedding; null while no annotation is set or after remove.
         */
        EmbeddedMapAnnotationRemover actualRemover;

        DelayedEmbeddedMapAnnotationRemover(MapInterface mapInterface, double zIndex)
        {
            actualRemover = null;

            this.mapInterface = mapInterface;
            this.zIndex = zIndex;
        }

        @Override
        public void remove()
        {
            // Locks the outer instance so removal cannot overlap an updateMapAnnotation pass over
            // the same list.
            synchronized (MultipleDelayedEmbeddedMapAnnotationRemover.this)
            {
                if (actualRemover != null)
                {
                    actualRemover.remove();
                    actualRemover = null;
                }

                // Unregistering means later updates no longer embed anything for this remover.
                removers.remove(this);
            }
        }
    }
}

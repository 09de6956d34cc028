/*
 * Abstract receiver for east, north and up velocities plus a rotation speed.
 */
package com.garleno.sharedlibrary;

public abstract class KnobListener
{
    public abstract void manipulatedVelocityUpdate(float eastVelocity, float northVelocity, float upVelocity, float rotationspeed);
}

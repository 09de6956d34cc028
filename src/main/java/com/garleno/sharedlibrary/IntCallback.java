/*
 * Abstract single-method hook that receives one int.
 */
package com.garleno.sharedlibrary;

abstract public class IntCallback
{
    public abstract void callback(int i);
}

/*
 * Package-private callback that receives whether the reachability probe connected.
 */
package com.garleno.sharedlibrary.internet_tester;

abstract class InternetConnectionTestCallback
{
    public abstract void onResult(boolean internetReachable);
}

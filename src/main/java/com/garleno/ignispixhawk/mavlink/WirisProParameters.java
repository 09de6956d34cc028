/*
 * Each ParameterExt constructor is passed the shared all list, and invalidateAll calls invalidate
 * on every entry of that list.
 */
package com.garleno.ignispixhawk.mavlink;

import java.util.ArrayList;

public class WirisProParameters {
    public ArrayList<ParameterExt> all = new ArrayList<>();
    public ParameterExt layoutMain = new ParameterExt("LAYOUT_MAIN", 1, all); // 0: Inspection, 1: Security, 2: Fullscreen, 3: Blended

    public void invalidateAll() {
        for (int i = 0; i < all.size(); ++i) {
            all.get(i).invalidate();
        }
    }
}

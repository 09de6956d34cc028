package com.garleno.ignispixhawk.mavlink;

/*
This MavlinkDrone is used to represent the case when no Mavlink connection is selected.
No bytes are received or sent; update() still runs the shared MavlinkDrone logic.
 */
public class MavlinkDroneNone extends MavlinkDrone {
        @Override
        public void update() {
                super.update();

                //Update connection status
                statusStringBuilder.append("No Mavlink connection selected");
                // Set after super.update(), as in the other subclasses, so the status reads as no
                // connection selected.
                connectionStatus = statusStringBuilder.toString();
        }
}

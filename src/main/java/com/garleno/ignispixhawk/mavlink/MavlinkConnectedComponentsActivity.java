/*
 * Shows, in an expandable list, each MAVLink system and component that was heard from or sent to
 * within the last minute, with its traffic rates and a ranked table of the message types it
 * exchanged. onCreate() sets the layout and adds a fixed placeholder row at index 0. render() then
 * walks up to four communication trackers in turn: incoming from the drone, outgoing from this
 * app, apps talking to the drone when isHerelinkApp is set, and outgoing to the camera's IP
 * address. It grows the row list on demand and fills one text-array row per active entry. For each
 * row, buildDetails() fills two shared StringBuilders with matching lines of counts and names, and
 * render() copies them into the row's two text columns.
 */
package com.garleno.ignispixhawk.mavlink;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.ignispixhawk.R;
import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.Row;
import com.garleno.sharedlibrary.expandable_row_list.TextArrayRow;

public class MavlinkConnectedComponentsActivity extends PeriodicRenderingActivity {
    /**
     * Fetched once, when the activity object is constructed; the cast relies on the process-wide
     * instance being an IgnisPixhawkApplication.
     */
    IgnisPixhawkApplication app = (IgnisPixhawkApplication) StaticApp.getInstance();

    ExpandableRowListView expandableRowListView;

    /**
     * Kept as a field so render() can show or hide it after each pass over the trackers.
     */
    Row noConnectedDevices; //the first row in the expandableRowListView. It is shown only if there are no other connected components

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arducopter_setup);

        expandableRowListView = (ExpandableRowListView) findViewById(R.id.mavlink_settings);
        // Added before any other row, so it sits at index 0 and render() starts its text-array
        // rows at index 1; it stays hidden until render() finds no active incoming component.
        noConnectedDevices = expandableRowListView.addDisplayRow("No connected components");
        noConnectedDevices.setDescription("Not receiving any MAVLink messages");
        noConnectedDevices.setVisibility(View.GONE);
    }

    /**
     * These builders are reused for every row and every render() call instead of allocating new
     * ones; buildDetails() empties them before filling, and render() copies each out with
     * toString() before the next row overwrites it.
     */
    private StringBuilder leftHandSide = new StringBuilder();
    private StringBuilder rightHandSide = new StringBuilder();

    //buildDetails() is called to put details about the messages received by the indicated system/component in the provided StringBuilders.
    private static void buildDetails(StringBuilder leftHandSide, StringBuilder rightHandSide, MavlinkCommunicationsTracker communicationsTracker, int systemAndCompIndex){
        // Both builders are cleared first because they are shared across rows; afterwards
        // leftHandSide holds one count per line and rightHandSide the matching description, so
        // line n of each column describes the same message type.
        leftHandSide.setLength(0);
        rightHandSide.setLength(0);

        // Each system/component has a block of NUM_MESSAGE_TYPES_TRACKED_PLUS_NUM longs: slot 0
        // holds the number of distinct types and the remaining slots hold the type keys; the
        // counts array uses blocks one slot shorter, with no count slot. For example, if the
        // constant were 33, index 2 reads its number of types at 66, its keys at 67 to 98 and
        // their counts at 64 to 95.
        long numDifferentMessageTypes = communicationsTracker.messageTypesReceived[MavlinkCommunicationsTracker.NUM_MESSAGE_TYPES_TRACKED_PLUS_NUM*systemAndCompIndex];
        long lastMessageType = -1; //bits 32-63 contain a message id. bits 16-31 contain a command id or nextvision extension type, bits 0-15 the target system and component. This method uses lastMessageType to ensure it never displays the same message type twice
        // Starts at Integer.MAX_VALUE so the first pass can pick the largest count; together with
        // lastMessageType it marks the last entry printed.
        int lastNumReceived = Integer.MAX_VALUE;
        // Each outer pass picks the next entry by descending count, breaking ties by ascending
        // key, which costs quadratic time in the number of types. Example with B=9 (key 100), C=5
        // (key 200) and A=5 (key 300): pass 1 takes B; pass 2 allows only counts below 9 and takes
        // C over A for its smaller key; pass 3 allows counts below 5, or count 5 with a key above
        // 200, which leaves only A.
        for (int i=0; i<numDifferentMessageTypes; i++){
            //Simple selection sort to display the top message types received

            //Find the message type with the highest number of messages received that is <= lastNumReceived & with a message id > lastMessageType
            long maxMessageTypeReceived = Long.MAX_VALUE;
            // -1 lets any count, zero included, win the first comparison, and the Long.MAX_VALUE
            // start above lets any key win a tie at that count.
            int maxNumReceived = -1;
            for (int messageTypeRef=0; messageTypeRef<numDifferentMessageTypes; messageTypeRef++){
                //check the number received of this particular message
                long messageTypeReceived = communicationsTracker.messageTypesReceived[MavlinkCommunicationsTracker.NUM_MESSAGE_TYPES_TRACKED_PLUS_NUM*systemAndCompIndex + 1 + messageTypeRef];
                int numReceived = communicationsTracker.numMessagesOfEachTypesReceived[(MavlinkCommunicationsTracker.NUM_MESSAGE_TYPES_TRACKED_PLUS_NUM-1)*systemAndCompIndex + messageTypeRef];
                // An entry qualifies only if it sorts after the last pick. Among qualifiers the
                // inner test keeps the higher count and then the smaller key, so ties come out in
                // ascending key order and no entry is printed twice.
                if ((numReceived < lastNumReceived) || (numReceived==lastNumReceived && messageTypeReceived>lastMessageType)){
                    if ((numReceived > maxNumReceived) || (numReceived==maxNumReceived && messageTypeReceived<maxMessageTypeReceived)){
                        maxNumReceived = numReceived;
                        maxMessageTypeReceived = messageTypeReceived;
                    }
                }
            }
            // Recording the pick moves the boundary for the next pass; an entry whose id has no
            // name is still consumed here, so it is skipped rather than picked again.
            lastNumReceived = maxNumReceived;
            lastMessageType = maxMessageTypeReceived;

            //Print message id and name
            int messageId = (int)(maxMessageTypeReceived>>32);
            // A null name means MavLinkProtocol does not know the id; the whole entry, count
            // included, is then left out so the two columns stay aligned.
            String messageName = MavLinkProtocol.messageName(messageId);

            if (messageName != null){
                // The line break goes before each entry after the first pass, so neither column
                // ends with a trailing newline.
                if (i!=0){
                    leftHandSide.append('\n');
                    rightHandSide.append('\n');
                }
                leftHandSide.append(maxNumReceived);
                leftHandSide.append("     ");
                rightHandSide.append(messageName);
                rightHandSide.append(" (");
                rightHandSide.append(messageId);
                rightHandSide.append(")");

                //Some message types should have their additional info printed (e.g., to which system the message was addressed)
                switch(messageId){
                    case 77: { //COMMAND_ACK
                        // For COMMAND_ACK the key's bits 16-31 carry the command id; the low
                        // target bits are not printed for this message.
                        int commandId = (int)((maxMessageTypeReceived>>16) & 0xffff);
                        rightHandSide.append(" ");

                        String commandName = MavLinkProtocol.getCommandName(commandId);
                        if (commandName == null){
                            rightHandSide.append("Unrecognized Command");
                        } else {
                            rightHandSide.append(commandName);
                        }

                        rightHandSide.append(" (");
                        rightHandSide.append(commandId);
                        rightHandSide.append(")");
                        break;
                    }

                    case 75: //COMMAND_INT
                    case 76: { //COMMAND_LONG
                        // Example: a key of (76<<32)|(400<<16)|(1<<8)|2 decodes to message 76,
                        // command 400, target system 1 and component 2, and is printed with '
                        // (400) to 1.2'.
                        int commandId = (int)((maxMessageTypeReceived>>16) & 0xffff);
                        int targetSystem = (int)((maxMessageTypeReceived>>8) & 0xff);
                        int targetedComponent = (int)(maxMessageTypeReceived & 0xff);
                        rightHandSide.append(" ");

                        String commandName = MavLinkProtocol.getCommandName(commandId);
                        if (commandName == null){
                            rightHandSide.append("Unrecognized Command");
                        } else {
                            rightHandSide.append(commandName);
                        }

                        rightHandSide.append(" (");
                        rightHandSide.append(commandId);
                        rightHandSide.append(") to ");
                        rightHandSide.append(targetSystem);
                        rightHandSide.append(".");
                        rightHandSide.append(targetedComponent);

                        break;
                    }

                    case 248: //V2_EXTENSION
                    case 0x83: //Nextvision extension, only from the Nextvision component
                    {
                        // Message id 0x83 is decoded as an extension only when this entry's stored
                        // system/component value equals -66; otherwise the switch ends with just
                        // the name and id printed, whereas 248 always falls through to the
                        // decoding.
                        if (messageId==0x83 //if we haven't ruled out the Nextvision component
                            && !(communicationsTracker.systemAndComponentIds[systemAndCompIndex] == -66)) break; //break out of this switch statement

                        int extensionType = (int)((maxMessageTypeReceived>>16) & 0xffff);
                        //Print name of extension type
                        String extensionTypeName = null;
                        // Masking with 0xffff keeps extensionType non-negative, so only the upper
                        // bound needs checking; an out-of-range type and a null table entry both
                        // print the unrecognized label.
                        if (extensionType<MavLinkProtocol.nextvisionExtensionMessageTypes.length) extensionTypeName = MavLinkProtocol.nextvisionExtensionMessageTypes[extensionType];

                        if (extensionTypeName == null){
                            rightHandSide.append(" Unrecognized Nextvision Extension Type");
                        } else {
                            rightHandSide.append(" ");
                            rightHandSide.append(extensionTypeName);
                        }
                        rightHandSide.append(" (");
                        rightHandSide.append(extensionType);
                        rightHandSide.append(")");
                        break;
                    }

                    case 23:
                    case 323: //PARAM_SET
                    case 20:
                    case 320: { //PARAM_REQUEST_READ
                        // These parameter messages carry no command id, so only the low 16 bits
                        // are decoded; for example, low bits 0x0101 print ' to 1.1'.
                        int targetSystem = (int)((maxMessageTypeReceived>>8) & 0xff);
                        int targetedComponent = (int)(maxMessageTypeReceived & 0xff);
                        rightHandSide.append(" to ");
                        rightHandSide.append(targetSystem);
                        rightHandSide.append(".");
                        rightHandSide.append(targetedComponent);
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void render(){
        // One timestamp serves the whole pass, so every row is judged against the same instant; an
        // entry is active if its last message is under 60000 ms old, that is, one minute.
        long currentTime = System.currentTimeMillis();

        //iterate through all of the MAVLink senders and their system and component ids, and populate rows with their info. Set visibility to enabled if there is a connected component to show for that row, otherwise disabled. Note that row at index 0 is the "no connected devices" row.
        int numConnected = 0;

        //Information about communications from drone to phone
        MavlinkCommunicationsTracker communicationsTracker = app.mavlinkDrone.mavLinkProtocol.communicationsTracker;
        // Index 0 belongs to noConnectedDevices, so tracker rows start at 1; rowIndex carries on
        // through all the tracker loops below, so their rows follow one another in the list.
        int rowIndex=1;
        for (int sysCompIndex=0; sysCompIndex<communicationsTracker.numSystemsAndComponentsTracked; sysCompIndex++) {
            // Rows are only added here, never removed: the list grows to the largest number needed
            // so far, and rows that are not needed are hidden instead.
            while (expandableRowListView.rows.size() <= rowIndex){
                expandableRowListView.addTextArrayRow("", true);
            }
            // The cast holds because every row after index 0 was created by addTextArrayRow().
            TextArrayRow row = (TextArrayRow)expandableRowListView.rows.get(rowIndex);

            if (currentTime - communicationsTracker.lastTimeReceivedMessage[sysCompIndex] < 60000) {
                // The stored id keeps the system in bits 8-15 and the component in bits 0-7; for
                // example, 0x0164 gives 1.100.
                int systemId = (communicationsTracker.systemAndComponentIds[sysCompIndex] >> 8) & 0xff;
                int componentId = communicationsTracker.systemAndComponentIds[sysCompIndex] & 0xff;
                // The branches are tested in order and the first match names the row. The combined
                // gimbal-and-camera test must come before the separate gimbal and camera tests,
                // and the component-154 test, which accepts any system, comes after the specific
                // system 1 checks.
                if (systemId == app.mavlinkDrone.systemIdOfFlightController && componentId == 1) {
                    row.setTitle(systemId + "." + componentId  + ": Flight Controller");
                } else if (systemId==42 && componentId == 100) {
                    row.setTitle(systemId + "." + componentId  + ": Herelink Radio");
                } else if (systemId==42 && componentId == 250) {
                    row.setTitle(systemId + "." + componentId  + ": Herelink Radio");
                } else if (systemId==42 && componentId == 251) {
                    row.setTitle(systemId + "." + componentId  + ": Herelink Radio");
                } else if (systemId==app.mavlinkDrone.systemIdOfGimbal && componentId == app.mavlinkDrone.componentIdOfGimbal && systemId==app.mavlinkDrone.systemIdOfCamera && componentId == app.mavlinkDrone.componentIdOfCamera) {
                    // Vendor and camera name may each be null; a known vendor without a known name
                    // gives the 'Unknown <vendor> Camera and Gimbal' title.
                    String cameraVendorName = app.mavlinkDrone.getCameraVendorNameOrNullIfUnknown();
                    String cameraName = app.mavlinkDrone.getCameraNameOrNullIfUnknown(0);
                    if (cameraVendorName != null && cameraName != null){
                        row.setTitle(systemId + "." + componentId + ": " + cameraVendorName + " " + cameraName);
                    } else if (cameraVendorName != null){
                        row.setTitle(systemId + "." + componentId + ": Unknown " + cameraVendorName + " Camera and Gimbal");
                    } else {
                        row.setTitle(systemId + "." + componentId + ": Unknown Camera and Gimbal");
                    }
                } else if (systemId==app.mavlinkDrone.systemIdOfGimbal && componentId == app.mavlinkDrone.componentIdOfGimbal) {
                    row.setTitle(systemId + "." + componentId  + ": Gimbal");
                } else if (systemId==app.mavlinkDrone.systemIdOfCamera && componentId == app.mavlinkDrone.componentIdOfCamera) {
                    //Print the camera vendor and name
                    String cameraVendorName = app.mavlinkDrone.getCameraVendorNameOrNullIfUnknown();
                    String cameraName = app.mavlinkDrone.getCameraNameOrNullIfUnknown(0);
                    if (cameraVendorName != null && cameraName != null){
                        row.setTitle(systemId + "." + componentId + ": " + cameraVendorName + " " + cameraName);
                    } else {
                        row.setTitle(systemId + "." + componentId + ": Unknown Camera");
                    }
                } else if (systemId==1 && componentId == 61) {
                    row.setTitle(systemId + "." + componentId  + ": IGNIS");
                } else if (systemId==1 && componentId == 180) {
                    row.setTitle(systemId + "." + componentId  + ": Smart Battery 0");
                } else if (systemId==1 && componentId == 181) {
                    row.setTitle(systemId + "." + componentId  + ": Smart Battery 1");
                } else if (componentId == 154) {
                    row.setTitle(systemId + "." + componentId  + ": Gimbal");
                } else if (systemId==218 && componentId == 0) {
                    row.setTitle(systemId + "." + componentId  + ": IGNIS App. Check your connection, because the app shouldn't be seeing its own messages");
                } else {
                    row.setTitle(systemId + "." + componentId  + ": Unrecognized Device");
                }

                // Rates are stored as fractions and kilobytes: a packetReceptionRate of 0.97
                // prints 97% and a kilobyteReceptionRate of 1.5 prints 1500 bytes/sec, with the
                // int cast truncating any remainder. The sequence number is masked to its low
                // byte, 0 to 255.
                row.setDescription(String.format("Receiving %d%% of packets, \t%d bytes/sec, \tseq:%d", (int)(communicationsTracker.packetReceptionRate[sysCompIndex]*100), (int)(communicationsTracker.kilobyteReceptionRate[sysCompIndex]*1000), ((int)communicationsTracker.lastSequenceNumberReceived[sysCompIndex]) & 0xff));

                // buildDetails() overwrites the shared builders, so their text must be copied out
                // with toString() before the next entry is processed.
                buildDetails(leftHandSide,rightHandSide,communicationsTracker,sysCompIndex);
                // Column 0 gets the counts and column 1 the descriptions; both were built line by
                // line together, so each count lines up with its message name.
                row.setText(0, leftHandSide.toString(), 10*app.pixelsPerDp, Color.GRAY, 2, 2,2,2, true, true);
                row.setText(1, rightHandSide.toString(), 10*app.pixelsPerDp, Color.GRAY, 2, 2,2,2, false, false);

                //It's enabled because it is connected
                row.setVisibility(View.VISIBLE);
                numConnected++;
            } else {
                //It's disabled because it is not connected
                row.setVisibility(View.GONE);
            }
            // In this loop rowIndex advances for every tracked entry, active or not, so each
            // incoming entry keeps its own row.
            rowIndex++;
        }
        // numConnected counts only incoming entries, so the placeholder can show even while
        // outgoing rows below it are visible.
        if (numConnected==0){
            //If there are no connected components, only display the "No connected components" row.
            noConnectedDevices.setVisibility(View.VISIBLE);
        } else {
            //If there are connected components, don't display the "No connected components" row
            noConnectedDevices.setVisibility(View.GONE);
        }

        //Information about communications from phone to drone
        communicationsTracker = app.mavlinkDrone.outgoingCommunicationsTracker;
        // Outgoing rows use the same layout but carry no reception percentage, only the byte rate
        // and sequence number.
        for (int sysCompIndex=0; sysCompIndex<communicationsTracker.numSystemsAndComponentsTracked; sysCompIndex++) {
            while (expandableRowListView.rows.size() <= rowIndex){
                expandableRowListView.addTextArrayRow("", true);
            }
            TextArrayRow row = (TextArrayRow)expandableRowListView.rows.get(rowIndex);

            if (currentTime - communicationsTracker.lastTimeReceivedMessage[sysCompIndex] < 60000) {
                row.setTitle(((communicationsTracker.systemAndComponentIds[sysCompIndex] >> 8) & 0xff) + "." + (communicationsTracker.systemAndComponentIds[sysCompIndex] & 0xff)  + ": Messages sent by this app");

                row.setDescription(String.format("%d bytes/sec, \tseq:%d", (int)(communicationsTracker.kilobyteReceptionRate[sysCompIndex]*1000), ((int)communicationsTracker.lastSequenceNumberReceived[sysCompIndex]) & 0xff));

                buildDetails(leftHandSide,rightHandSide,communicationsTracker,sysCompIndex);
                row.setText(0, leftHandSide.toString(), 10*app.pixelsPerDp, Color.GRAY, 2, 2,2,2, true, true);
                row.setText(1, rightHandSide.toString(), 10*app.pixelsPerDp, Color.GRAY, 2, 2,2,2, false, false);

                //It's enabled because it is connected
                row.setVisibility(View.VISIBLE);
                // Here rowIndex advances only for shown rows, so an idle entry's hidden row is
                // taken over by the next entry, and any rows left at the end are hidden by the
                // final loop.
                rowIndex++;
            } else {
                //It's disabled because it is not connected
                row.setVisibility(View.GONE);
            }
        }

        // This block casts the drone to MavlinkDroneUdp to reach listenersToDrone, so
        // isHerelinkApp must only be set with that drone type, or the cast throws
        // ClassCastException.
        if (app.isHerelinkApp) {
            //If this is the Herelink app, also show the messages that connected apps send to the drone
            communicationsTracker = ((MavlinkDroneUdp)app.mavlinkDrone).listenersToDrone;
            for (int sysCompIndex=0; sysCompIndex<communicationsTracker.numSystemsAndComponentsTracked; sysCompIndex++) {
                while (expandableRowListView.rows.size() <= rowIndex){
                    expandableRowListView.addTextArrayRow("", true);
                }
                TextArrayRow row = (TextArrayRow)expandableRowListView.rows.get(rowIndex);

                if (currentTime - communicationsTracker.lastTimeReceivedMessage[sysCompIndex] < 60000) {
                    row.setTitle(((communicationsTracker.systemAndComponentIds[sysCompIndex] >> 8) & 0xff) + "." + (communicationsTracker.systemAndComponentIds[sysCompIndex] & 0xff)  + ": Messages sent by connected apps to the drone");

                    row.setDescription(String.format("%d bytes/sec, \tseq:%d", (int)(communicationsTracker.kilobyteReceptionRate[sysCompIndex]*1000), ((int)communicationsTracker.lastSequenceNumberReceived[sysCompIndex]) & 0xff));

                    buildDetails(leftHandSide,rightHandSide,communicationsTracker,sysCompIndex);
                    row.setText(0, leftHandSide.toString(), 10*app.pixelsPerDp, Color.GRAY, 2, 2,2,2, true, true);
                    row.setText(1, rightHandSide.toString(), 10*app.pixelsPerDp, Color.GRAY, 2, 2,2,2, false, false);

                    //It's enabled because it is connected
                    row.setVisibility(View.VISIBLE);
                    rowIndex++;
                } else {
                    //It's disabled because it is not connected
                    row.setVisibility(View.GONE);
                }
            }
        }

        // The camera tracker is read on every render, whatever transport is selected, and its rows
        // follow those of the other trackers.
        communicationsTracker = app.cameraIpInterface.outgoingCommunicationsTracker;
        for (int sysCompIndex=0; sysCompIndex<communicationsTracker.numSystemsAndComponentsTracked; sysCompIndex++) {
            while (expandableRowListView.rows.size() <= rowIndex){
                expandableRowListView.addTextArrayRow("", true);
            }
            TextArrayRow row = (TextArrayRow)expandableRowListView.rows.get(rowIndex);

            if (currentTime - communicationsTracker.lastTimeReceivedMessage[sysCompIndex] < 60000) {
                row.setTitle(((communicationsTracker.systemAndComponentIds[sysCompIndex] >> 8) & 0xff) + "." + (communicationsTracker.systemAndComponentIds[sysCompIndex] & 0xff)  + ": Messages sent by this app to the camera's IP address");

                row.setDescription(String.format("%d bytes/sec, \tseq:%d", (int)(communicationsTracker.kilobyteReceptionRate[sysCompIndex]*1000), ((int)communicationsTracker.lastSequenceNumberReceived[sysCompIndex]) & 0xff));

                buildDetails(leftHandSide,rightHandSide,communicationsTracker,sysCompIndex);
                row.setText(0, leftHandSide.toString(), 10*app.pixelsPerDp, Color.GRAY, 2, 2,2,2, true, true);
                row.setText(1, rightHandSide.toString(), 10*app.pixelsPerDp, Color.GRAY, 2, 2,2,2, false, false);

                //It's enabled because it is connected
                row.setVisibility(View.VISIBLE);
                rowIndex++;
            } else {
                //It's disabled because it is not connected
                row.setVisibility(View.GONE);
            }
        }

        //Disable all remaining rows
        for (; rowIndex < expandableRowListView.rows.size(); rowIndex++){
            // These are rows left over from earlier renders that had more active entries; they are
            // hidden rather than removed.
            TextArrayRow row = (TextArrayRow)expandableRowListView.rows.get(rowIndex);
            row.setVisibility(View.GONE);
        }
    }





}

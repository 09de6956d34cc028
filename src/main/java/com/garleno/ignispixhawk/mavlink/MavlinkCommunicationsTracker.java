/*
 * Keeps per-link statistics for up to MAX_NUM_COMPONENTS_TRACKED MAVLink senders, each keyed by
 * its system and component id. updateSequenceNumberTracker is called once per received packet. It
 * finds or adds the sender's slot, counts packets lost from gaps in the 8-bit sequence number,
 * counts messages per message id and adds to the byte and message totals.
 * updatePacketReceptionRate may be called at any rate: once a second has passed, it turns the
 * change in those totals since the last snapshot into a reception ratio and a byte rate per
 * sender. All per-sender arrays share one slot index, given by the order in which senders were
 * first seen.
 */
package com.garleno.ignispixhawk.mavlink;

public class MavlinkCommunicationsTracker {

    /** Constants */
    public static int MAX_NUM_COMPONENTS_TRACKED = 50;
    /**
     * Each sender owns this many consecutive slots in messageTypesReceived. Slot 0 holds how many
     * message ids are stored, and slots 1 to 50 hold the ids. The per-type count and time arrays
     * use one fewer slot per sender, since they have no count slot.
     */
    public static int NUM_MESSAGE_TYPES_TRACKED_PLUS_NUM = 51;

    /** Tracking steady-state rates of sending/receiving packets / bytes */
    public int numSystemsAndComponentsTracked = 0;
    /**
     * Key per slot, with the system id in the high byte and the component id in the low byte.
     */
    public short[] systemAndComponentIds = new short[MAX_NUM_COMPONENTS_TRACKED];
    /**
     * Rank of each slot when senders are ordered by their key read as unsigned, so the slots
     * themselves can stay in first-seen order.
     */
    public byte[] sortedIndices = new byte[MAX_NUM_COMPONENTS_TRACKED];
    /**
     * Stored as a signed byte and read back with & 255 to get 0 to 255.
     */
    public byte[] lastSequenceNumberReceived = new byte[MAX_NUM_COMPONENTS_TRACKED];
    public long[] messageTypesReceived = new long[MAX_NUM_COMPONENTS_TRACKED * NUM_MESSAGE_TYPES_TRACKED_PLUS_NUM];
    public long[] lastTimeReceivedMessageOfType = new long[(NUM_MESSAGE_TYPES_TRACKED_PLUS_NUM - 1) * MAX_NUM_COMPONENTS_TRACKED];
    public int[] numMessagesOfEachTypesReceived = new int[ (NUM_MESSAGE_TYPES_TRACKED_PLUS_NUM - 1) * MAX_NUM_COMPONENTS_TRACKED];
    public long[] numBytesReceived = new long[MAX_NUM_COMPONENTS_TRACKED];
    public long[] numMessagesReceived = new long[MAX_NUM_COMPONENTS_TRACKED];
    public long[] numMessagesDropped = new long[MAX_NUM_COMPONENTS_TRACKED];
    public long[] lastTimeReceivedMessage = new long[MAX_NUM_COMPONENTS_TRACKED];
    /**
     * Start of the current rate window; the AtStartOfSamplingPeriod arrays hold the totals as they
     * stood at that moment.
     */
    long samplingPeriodStartTime = System.currentTimeMillis();
    long[] numMessagesReceivedAtStartOfSamplingPeriod = new long[MAX_NUM_COMPONENTS_TRACKED];
    long[] numBytesReceivedAtStartOfSamplingPeriod = new long[MAX_NUM_COMPONENTS_TRACKED];
    long[] numMessagesDroppedAtStartOfSamplingPeriod = new long[MAX_NUM_COMPONENTS_TRACKED];
    public float[] packetReceptionRate = new float[MAX_NUM_COMPONENTS_TRACKED];
    public float[] kilobyteReceptionRate = new float[MAX_NUM_COMPONENTS_TRACKED];
    int trackingIndex = 0;

    public MavlinkCommunicationsTracker() {
    }

    /**
     * Works out rates from the difference between current totals and the snapshot, then moves the
     * snapshot forward, so each window covers only the packets that arrived since the previous
     * update.
     */
    public void updatePacketReceptionRate() {
        long currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - samplingPeriodStartTime;
        if (elapsedTime >= 1000) {
            /* Update the reception rates every second */
            for (int i = 0; i < numSystemsAndComponentsTracked; i++) {
                long currentNumBytesReceived = numBytesReceived[i];
                long currentNumMessagesReceived = numMessagesReceived[i];
                long currentNumMessagesDropped = numMessagesDropped[i];

                long numBytesReceivedDuringSamplingPeriod = currentNumBytesReceived - numBytesReceivedAtStartOfSamplingPeriod[i];
                long numMessagesReceivedDuringSamplingPeriod = currentNumMessagesReceived - numMessagesReceivedAtStartOfSamplingPeriod[i];
                long numMessagesDroppedDuringSamplingPeriod = currentNumMessagesDropped - numMessagesDroppedAtStartOfSamplingPeriod[i];
                if (numMessagesReceivedDuringSamplingPeriod == 0) {
                    /* Don't divide by zero */
                    packetReceptionRate[i] = 0;
                } else {
                    // Fraction of packets that arrived, e.g. 45 received and 5 dropped gives 0.9.
                    packetReceptionRate[i] = (float) numMessagesReceivedDuringSamplingPeriod / (numMessagesReceivedDuringSamplingPeriod + numMessagesDroppedDuringSamplingPeriod);
                }
                // Bytes per millisecond equals kilobytes of 1000 bytes per second, e.g. 2500 bytes
                // over 1250 ms gives 2.0.
                kilobyteReceptionRate[i] = (float) numBytesReceivedDuringSamplingPeriod / elapsedTime;

                numBytesReceivedAtStartOfSamplingPeriod[i] = currentNumBytesReceived;
                numMessagesReceivedAtStartOfSamplingPeriod[i] = currentNumMessagesReceived;
                numMessagesDroppedAtStartOfSamplingPeriod[i] = currentNumMessagesDropped;
            }
            samplingPeriodStartTime = currentTime;
        }
    }

    /**
     * Records one received packet. The sender key is systemId shifted up 8 bits plus componentId,
     * e.g. system 1 and component 190 give 446. Once MAX_NUM_COMPONENTS_TRACKED senders are held,
     * packets from any further new sender are not recorded.
     */
    public void updateSequenceNumberTracker(int systemId, int componentId, int sequenceNumber, int messageIdWord2, int messageIdWord1, int messageIdByte1, int messageIdByte0, long totalBytesInjected) {
         /* Check if the component / system id combination has been seen before */
        short systemAndComponentId = (short) ((systemId << 8) + componentId);
        // Linear search over the tracked keys; index ends equal to the tracked count when the key
        // is new.
        int index = 0;
        while (index < numSystemsAndComponentsTracked) {
            if (systemAndComponentIds[index] == systemAndComponentId) {
                break;
            }
            index++;
        }
        // Packs word2 into bits 32 to 47, word1 into bits 16 to 31, byte1 into bits 8 to 15 and
        // byte0 into bits 0 to 7, so each distinct message id gets its own per-type counter.
        long messageId = ((long) (messageIdWord2 & 0xffff) << 32) | ((long) (messageIdWord1 & 0xffff) << 16) | ((long) (messageIdByte1 & 0xff) << 8) | (messageIdByte0 & 0xff);
        if (index != numSystemsAndComponentsTracked) {
            /* This is not the first packet received from this component */

            /* Update the packet sequence number and the number of packets dropped */
            int expectedSequenceNumber = (sequenceNumber + 255) & 255;
            long droppedPackets = 0;
            // expectedSequenceNumber is the number just before this one, modulo 256. When the new
            // number differs from the last one, the stored value steps forward until it reaches
            // that predecessor, and each step counts as one lost packet. E.g. last 10 and new 13
            // step through 11 and 12, so 2 are dropped. Last 254 and new 1 step through 255 and 0,
            // so 2 are dropped. Last 10 and new 11 take no step, and a repeat of the last number
            // counts nothing.
            if (sequenceNumber != (((int) lastSequenceNumberReceived[index]) & 255)) {
                while ((((int) lastSequenceNumberReceived[index]) & 255) != expectedSequenceNumber) {
                    lastSequenceNumberReceived[index]++;
                    droppedPackets++;
                }
            }
            // Stored afterwards so that the next packet is compared against this one.
            lastSequenceNumberReceived[index] = (byte) sequenceNumber;

            /* Update the per-type message counts */

            long numTypesReceived = messageTypesReceived[NUM_MESSAGE_TYPES_TRACKED_PLUS_NUM * index];
            // Looks up this message id among the sender's stored ids; i ends equal to the stored
            // count when the id is new.
            int i = 0;
            while (i < numTypesReceived && messageTypesReceived[NUM_MESSAGE_TYPES_TRACKED_PLUS_NUM * index + 1 + i] != messageId) {
                i++;
            }
            if (i == numTypesReceived) {
                /* Did not find matching type */
                if (numTypesReceived < NUM_MESSAGE_TYPES_TRACKED_PLUS_NUM - 1) {
                    /* There is enough space in the array to add the new message type */
                    messageTypesReceived[NUM_MESSAGE_TYPES_TRACKED_PLUS_NUM * index] = numTypesReceived + 1;
                    // The new id is appended after the existing ones, so ids keep the order in
                    // which they were first added.
                    messageTypesReceived[NUM_MESSAGE_TYPES_TRACKED_PLUS_NUM * index + 1 + i] = messageId;
                    numMessagesOfEachTypesReceived[(NUM_MESSAGE_TYPES_TRACKED_PLUS_NUM - 1) * index + i] = 1;
                    lastTimeReceivedMessageOfType[(NUM_MESSAGE_TYPES_TRACKED_PLUS_NUM - 1) * index + i] = System.currentTimeMillis();
                } else {
                    /* There is not enough space in the array to add the new message type so find the oldest message and replace it */
                    long lastTimeReceivedAnyMessage = lastTimeReceivedMessageOfType[(NUM_MESSAGE_TYPES_TRACKED_PLUS_NUM - 1) * index + 0];
                    // All 50 type slots are in use, so the slot with the earliest last-received
                    // time is overwritten. On equal times the lower slot wins, because the
                    // comparison is strict.
                    int indexOfOldestMessage = 0;
                    for (int messageIndex = 1; messageIndex < numTypesReceived; messageIndex++) {
                        long thisMessageLastReceivedTime = lastTimeReceivedMessageOfType[(NUM_MESSAGE_TYPES_TRACKED_PLUS_NUM - 1) * index + messageIndex];
                        if (thisMessageLastReceivedTime < lastTimeReceivedAnyMessage) {
                            indexOfOldestMessage = messageIndex;
                            lastTimeReceivedAnyMessage = thisMessageLastReceivedTime;
                        }
                    }
                    messageTypesReceived[NUM_MESSAGE_TYPES_TRACKED_PLUS_NUM * index + 1 + indexOfOldestMessage] = messageId;
                    numMessagesOfEachTypesReceived[(NUM_MESSAGE_TYPES_TRACKED_PLUS_NUM - 1) * index + indexOfOldestMessage] = 1;
                    lastTimeReceivedMessageOfType[(NUM_MESSAGE_TYPES_TRACKED_PLUS_NUM - 1) * index + indexOfOldestMessage] = System.currentTimeMillis();
                }
            } else {
                /* Found a matching message */
                numMessagesOfEachTypesReceived[(NUM_MESSAGE_TYPES_TRACKED_PLUS_NUM - 1) * index + i]++;
                lastTimeReceivedMessageOfType[(NUM_MESSAGE_TYPES_TRACKED_PLUS_NUM - 1) * index + i] = System.currentTimeMillis();
            }

            /* Update the totals of bytes received, messages received and messages dropped */
            numBytesReceived[index] = numBytesReceived[index] + totalBytesInjected;
            // These running totals are what updatePacketReceptionRate compares against its
            // snapshot.
            numMessagesReceived[index] = numMessagesReceived[index] + 1;
            numMessagesDropped[index] = numMessagesDropped[index] + droppedPackets;

        } else if (numSystemsAndComponentsTracked < MAX_NUM_COMPONENTS_TRACKED) {
            /* Check has not already exceeded max number of component / system id combinations */

            /* Add the system and component id to the list of ids tracked */
            systemAndComponentIds[index] = systemAndComponentId;

            /* Set the first sequence number received and number of messages received */
            lastSequenceNumberReceived[index] = (byte) sequenceNumber;

            /* Record the first message type and the initial counters */
            messageTypesReceived[NUM_MESSAGE_TYPES_TRACKED_PLUS_NUM * index] = 1;
            // A new sender takes the next free slot, so index equals the tracked count from before
            // this packet.
            messageTypesReceived[NUM_MESSAGE_TYPES_TRACKED_PLUS_NUM * index + 1] = messageId;
            numMessagesOfEachTypesReceived[(NUM_MESSAGE_TYPES_TRACKED_PLUS_NUM - 1) * index] = 1;
            lastTimeReceivedMessageOfType[(NUM_MESSAGE_TYPES_TRACKED_PLUS_NUM - 1) * index] = System.currentTimeMillis();
            numMessagesReceived[index] = 1;
            numBytesReceived[index] = totalBytesInjected;
            numMessagesDropped[index] = 0;
            // The message snapshot starts at 1, so this first packet is not counted in the first
            // window's packet rate; the byte snapshot is left as it was.
            numMessagesReceivedAtStartOfSamplingPeriod[index] = 1;
            numMessagesDroppedAtStartOfSamplingPeriod[index] = 0;

            /* Update the list of sorted indices */
            byte sortedIndex = (byte) numSystemsAndComponentsTracked;
            for (int otherIndex = 0; otherIndex < numSystemsAndComponentsTracked; otherIndex++) {
                if (sortedIndex > sortedIndices[otherIndex]) {
                    if ((systemAndComponentId & 0xffff) < (systemAndComponentIds[otherIndex] & 0xffff)) {
                        sortedIndex = sortedIndices[otherIndex];
                    }
                }
            }
            sortedIndices[index] = sortedIndex;
            int otherIndex = 0;
            while (otherIndex < numSystemsAndComponentsTracked) {
                // Every sender at or above the chosen rank moves up one to make room. E.g. with
                // keys 100 at rank 0 and 300 at rank 1, adding 200 picks rank 1 and moves 300 to
                // rank 2.
                if (sortedIndices[otherIndex] >= sortedIndex) {
                    sortedIndices[otherIndex] = (byte) (sortedIndices[otherIndex] + 1);
                }
                otherIndex++;
            }
            // Incremented last, so the loops above covered only the senders held before this one.
            numSystemsAndComponentsTracked = numSystemsAndComponentsTracked + 1;
        }
        // False only when a new sender was dropped because the table was full, which leaves the
        // time arrays and trackingIndex untouched.
        if (index < numSystemsAndComponentsTracked) {
            lastTimeReceivedMessage[index] = System.currentTimeMillis();
            trackingIndex = index;
        }
    }
}

/*
 * Holds the numeric object identifiers an RNDIS host puts in query and set messages to read or
 * change a property or counter of a USB network device. The class is abstract and has only
 * package-private constants, so code in this package uses them by name without creating an
 * instance.
 */
package com.garleno.sharedlibrary.usb;

public abstract class RNDIS_OIDs {
    /**
     * The top byte picks the group, 0x00 for general and 0x01 for 802.3 Ethernet, and the next
     * byte 0x01 marks settings and status.
     */
    static final int  OID_GEN_SUPPORTED_LIST =                 0x00010101;
    static final int  OID_GEN_HARDWARE_STATUS =                0x00010102;
    static final int  OID_GEN_MEDIA_SUPPORTED =                0x00010103;
    static final int  OID_GEN_MEDIA_IN_USE =                   0x00010104;
    static final int  OID_GEN_MAXIMUM_FRAME_SIZE =             0x00010106;
    static final int  OID_GEN_LINK_SPEED =                     0x00010107; // node speed in 100's of bps

    static final int  OID_GEN_MAXIMUM_TOTAL_SIZE =             0x00010111;
    static final int  OID_GEN_TRANSMIT_BLOCK_SIZE =            0x0001010A;
    static final int  OID_GEN_RECEIVE_BLOCK_SIZE =             0x0001010B;
    static final int  OID_GEN_VENDOR_ID = 0x0001010C;
    static final int  OID_GEN_VENDOR_DESCRIPTION =             0x0001010D;
    static final int  OID_GEN_CURRENT_PACKET_FILTER =          0x0001010E;
    static final int  OID_GEN_MEDIA_CONNECT_STATUS =           0x00010114;

    static final int  OID_802_3_CURRENT_ADDRESS =              0x01010102;
    static final int  OID_802_3_MULTICAST_LIST =               0x01010103;
    static final int  OID_802_3_MAXIMUM_LIST_SIZE =            0x01010104;
    static final int  OID_802_3_MAC_OPTIONS =                  0x01010105;

    /**
     * A second byte of 0x02 marks counters, as in these transmit and receive totals.
     */
    static final int  OID_GEN_RCV_OK =                         0x00020102;
    static final int  OID_GEN_XMIT_OK =                        0x00020101;
    static final int  OID_GEN_RCV_ERROR =                      0x00020104;
    static final int  OID_GEN_XMIT_ERROR =                     0x00020103;
    static final int  OID_GEN_RCV_NO_BUFFER =                  0x00020105;

    static final int  OID_802_3_RCV_ERROR_ALIGNMENT =          0x01020101;
    static final int  OID_802_3_XMIT_ONE_COLLISION =           0x01020102;
    static final int  OID_802_3_XMIT_MORE_COLLISIONS =         0x01020103;
    /**
     * Its 0x0101 prefix puts it with the 802.3 settings beside the current address, not with the
     * counters listed around it.
     */
    static final int  OID_802_3_PERMANENT_ADDRESS =            0x01010101;

    static final int  OID_GEN_VENDOR_DRIVER_VERSION =          0x00010116;

    static final int  OID_GEN_PHYSICAL_MEDIUM =                0x00010202;

}

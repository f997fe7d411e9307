/*
 * Holds the constants that CommandChannel and Response share: the token prefix, the block and
 * header sizes that fix where a body starts, the direction bytes, and fixed command blocks. The
 * sizes are computed from the prefix length, so the static block that fills tokenPrefix has to run
 * before HEADER_SIZE and BODY_CAPACITY are set. Java runs static initializers in textual order,
 * which ensures this.
 */
package com.meltaria.androidgsi;

public final class Protocol {

    /*
     *
     * sequence of bytes placed in every command block
     * after its first four bytes
     */
    static final byte[] tokenPrefix;
    static {
        // The values are written as ints so that those above 0x7f need no cast of their own; the
        // loop narrows each one to a byte, so a value such as 0xff is stored as -1.
        final int[] tokenValues = {0x75, 0xa2, 0x30, 0xe7, 0x8d, 0xea, 0xab, 0x43, 0xca, 0xeb, 0xf7, 0x85, 0xc0, 0x7a, 0x8f, 0xd6};
        tokenPrefix = new byte[tokenValues.length];
        for (int i = 0; i < tokenValues.length; i++) {
            tokenPrefix[i] = (byte)(tokenValues[i] & 0xff);
        }
    }

    static final byte[] manageChannelCommand = new byte[] {0x00, 0x70, 0x00, 0x00, 0x01};

    /**
     * 4 leading bytes, plus the 16-byte prefix, plus the 2-byte body length gives 22.
     * CommandChannel copies the body starting at that offset.
     */
    static final byte HEADER_SIZE = (byte)(tokenPrefix.length + 6);
    
    // SECOMM_BUFFER 
    static final int SECUREBUFFER_SIZE = 512;
    
    private static final int BODY_CAPACITY = SECUREBUFFER_SIZE - (tokenPrefix.length + 6);

    /**
     * 512 minus 22 is 490, and min(506, 490) is 490, so transceive rejects bodies over 490 bytes
     * and the copy cannot run past the 512-byte buffer.
     */
    static final int MAX_BODY_LENGTH = Math.min(506, BODY_CAPACITY);


    static final byte DIRECTION_HOST_TERMINAL = 0x00;
    static final byte DIRECTION_HOST_ICC = 0x01;
    static final byte DIRECTION_TERMINAL_HOST = 0x02;
    static final byte DIRECTION_ICC_HOST = 0x03;
    static final byte DIRECTION_PROGRESS_COUNTER = 0x04;


    public static final byte[] zeroPair = new byte[] {0x00, 0x00};

    // readable name of a direction byte
    static String directionName(final byte direction) {
        // Unknown values keep their signed number, so 0x05 yields INVALID_DIRECTION_5 and a byte
        // of 0xff yields INVALID_DIRECTION_-1.
        if (direction == DIRECTION_HOST_TERMINAL) return "DIRECTION_HOST_TERMINAL";
        if (direction == DIRECTION_HOST_ICC) return "DIRECTION_HOST_ICC";
        if (direction == DIRECTION_TERMINAL_HOST) return "DIRECTION_TERMINAL_HOST";
        if (direction == DIRECTION_ICC_HOST) return "DIRECTION_ICC_HOST";
        if (direction == DIRECTION_PROGRESS_COUNTER) return "DIRECTION_PROGRESS_COUNTER";
        return "INVALID_DIRECTION_" + direction;
    }

    static boolean isValidDirection(final byte direction) {
        // Only the five direction constants, 0 to 4, pass; the CommandChannel constructor throws
        // IOException for any other value.
        if (direction != DIRECTION_HOST_TERMINAL &&
            direction != DIRECTION_HOST_ICC &&
            direction != DIRECTION_TERMINAL_HOST &&
            direction != DIRECTION_ICC_HOST &&
            direction != DIRECTION_PROGRESS_COUNTER) {
            return false;
        }
        return true;
    }

    // command blocks

    public static final byte[] ct_get_icc_status = new byte[] {(byte)0x20, (byte)0x13, 0x00, (byte)0x80, 0x00};
    public static final byte[] ct_reset_icc = new byte[] {(byte)0x20, (byte)0x11,
                                                           (byte)0x01, 0x00, 0x00};

    public static final byte[] ct_reset_warm = new byte[] {(byte)0x20, (byte)0x11,
                                                              (byte)0x81, 0x00, 0x00};

    public static final byte[] ct_request_icc = new byte[] {(byte)0x20, (byte)0x12,
                                                           (byte)0x01, 0x00, 0x00};

    public static final byte[] ct_get_card_manuf = new byte[] {
        (byte)0x20, (byte)0x13, 0x00, 0x46, 0x00 };
    public static final byte[] ct_eject_icc = new byte[] {
        (byte)0x20, (byte)0x15, 0x00, 0x46, 0x00 };
    
}

package com.meltaria.androidgsi;

/**
 * <p>This class contains constants for the communication protocol.</p>
 */
public final class Constants {

    /**
     * Don't instantiate
     */
    public Constants() {
        throw new RuntimeException("Don't instantiate");
    }
    
    /**
     * Every command and response moves exactly this many bytes, and the cleared file has the same
     * length.
     */
    static final int IO_SIZE = 512;
    
    /**
     * Filename of the communication file
     */
    public final static String commfileName = "_1_2gd_.sig";
    
    static final byte[] signature = {
        (byte) 117, (byte) 162, (byte) 48, (byte) 231,
        (byte) 141, (byte) 234, (byte) 171, (byte) 67,
        (byte) 202, (byte) 235, (byte) 247, (byte) 133,
        (byte) 192, (byte) 122, (byte) 143, (byte) 214
    };
    
    static final byte[] manageChannelCommand = 
    {
        0, 0x70, 0, 0, 1
    };
    
    /**
     * 1 header size + 1 direction + 16 signature + 2 version + 2 token size = 22, the offset where
     * the command body starts.
     */
    static final byte commandHeaderSize = 
            (byte) (1 + 1 + signature.length + 2 + 2);
    /**
     * The response token size is read from bytes 4 and 5, so a response needs at least these 6
     * bytes.
     */
    static final byte responseHeaderSize = 6;
    
    /**
     * Same sum as commandHeaderSize: 512 - 22 = 490 bytes are left for an outgoing body.
     */
    private static final int maxApduTxSize = IO_SIZE - (
            1 + 1 + signature.length + 2 + 2);
    /**
     * 512 - 6 = 506 bytes are left for an incoming body.
     */
    private static final int maxApduRxSize = IO_SIZE - responseHeaderSize;
    
    /**
     * The smaller limit applies both ways: min(506, 490) = 490.
     */
    static final int maxApduSize = Math.min(maxApduRxSize, maxApduTxSize);
    static final int minApduSize = 4;
    
    static final int gdmscReturnError = -1;
    static final int gdmscReturnOk = 0;
    
    /**
     * The values run 0 to 4. isValidDirection and directionToString must be kept in step with this
     * list.
     */
    public static final byte DIRECTION_HOST_TERMINAL = 0;
    public static final byte DIRECTION_HOST_ICC = 0x01;
    public static final byte DIRECTION_TERMINAL_HOST = 0x02;
    public static final byte DIRECTION_ICC_HOST = 0x03;
    public static final byte DIRECTION_PROGRESS_COUNTER = 0x04;
    
    /**
     * Never filled in here, so it stays two zero bytes. It is public, so callers can change it.
     */
    public static final byte[] version = new byte[2];
    
    /**
     * Command to request the ICC status
     */
    public static final byte[] ct_get_icc_status = {
        0x20, 0x13, 0x00, (byte) 0x80, 0x00
    };
    
    
    /**
     * Command to reset the card
     * <pre>
     * Tx: CLA, INS, P1, P2, Lc/Le
     * 0x20, 0x11, 0x01, 0x00, 0
     * </pre>
     */
    public static final byte[] ct_reset_icc = {
        0x20, 0x11, 0x01, 0x00, 0
    };
    
    /**
     * Command to warm reset the card
     *
     * <pre>
     * Tx:
     * CLA, INS, P1,       P2, Lc/Le
     * 0x20, 0x11, 0x81, 0x00, 0
     * </pre>
     */
    public static final byte[] ct_reset_warm = {
        (byte) 0x20, (byte) 0x11, (byte) 0x81, (byte) 0x00, (byte) 0
    };
    
    
    /**
     * Command to request the ICC
    <pre>
    Tx: CLA, INS,  P1,  P2,  Lc/Le
    0x20, 0x12, 0x01, 0x00, 0
    </pre>
    */
    public static final byte[] ct_request_icc = {
        0x20, 0x12, 0x01, 0x00, 0
    };
    
    /**
     * Command to read the ICC manufacturer and model
    <pre>
    Tx:
    CLA, INS,      P1, P2,    Lc/Le
    0x20, 0x13, 0x00, 0x46, 00
    </pre>
    */
    public static final byte[] ct_get_card_manuf = {
        0x20, 0x13, 0x00, 0x46, 0
    };
  
    /**
     * <p>Command to eject the ICC.</p>
     * <pre>
    Tx: CLA, INS,  P1,  P2,   Lc/Le
    0x20, 0x15, 0x00, 0x46, 00
    </pre>
     */
    public static final byte[] ct_eject_icc = {
        0x20, 0x15, 0x00, 0x46, 00
    };
  
    /**
     * Return a human-readable string about the direction of the traffic
     * @param direction the byte that represents the direction parameter
     * @return the name of the direction, or an INVALID_DIRECTION_ string
     */
    static String directionToString(final byte direction) {
        if(direction == Constants.DIRECTION_HOST_TERMINAL) 
            return "DIRECTION_HOST_TERMINAL";
        if(direction == Constants.DIRECTION_HOST_ICC) 
            return "DIRECTION_HOST_ICC";
        if(direction == Constants.DIRECTION_TERMINAL_HOST) 
            return "DIRECTION_TERMINAL_HOST";
        if(direction == Constants.DIRECTION_ICC_HOST) 
            return "DIRECTION_ICC_HOST";
        if(direction == Constants.DIRECTION_PROGRESS_COUNTER) 
            return "DIRECTION_PROGRESS_COUNTER";
        
            // Never throws for an unknown value, so it can be used while logging any response.
            return "INVALID_DIRECTION_" + direction;
    }
    
    /**
     * Tells whether the direction byte is valid or not
     * @param direction the direction byte to check
     * @return true if the direction is valid
     */
    static boolean isValidDirection(final byte direction) {
        if(direction == DIRECTION_HOST_TERMINAL ||
                direction == DIRECTION_HOST_ICC ||
                direction == DIRECTION_TERMINAL_HOST ||
                direction == DIRECTION_ICC_HOST ||
                direction == DIRECTION_PROGRESS_COUNTER)
            return true;
        return false;
    }

}

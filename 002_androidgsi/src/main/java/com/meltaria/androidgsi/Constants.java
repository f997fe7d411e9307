/*
 * Collects the fixed values of the command protocol: the 512-byte I/O buffer size, the 16-byte
 * signature copied into each command header, header and APDU size limits derived from them, the
 * valid direction bytes with their check and names, and prebuilt command bodies. The derived sizes
 * read signature.length, so signature must stay declared above them for static initialization to
 * see it set.
 */
package com.meltaria.androidgsi;

public final class Constants {

	static final int IO_SIZE = 512;

	/**
	 * The command file name.
	 */
	public final static String commfileName = "_1_2gd_.sig";
	

	// signature bytes placed in every command header
	
	final static byte[] signature = expandSignature(new int[] { 0x75, 0xA2, 0x30, 0xE7, 0x8D, 0xEA, 0xAB, 0x43, 0xCA, 0xEB, 0xF7, 0x85, 0xC0, 0x7A, 0x8F, 0xD6 });
	/**
	 * Keeps only the low 8 bits of each int, so a value above 0x7F such as 0xA2 becomes the
	 * negative byte -94 with the same bit pattern; the result has one byte per input entry.
	 */
	private static byte[] expandSignature(final int [] ia) {
		final byte [] ba = new byte[ia.length];
		for(int i = 0; i<ia.length; i++) {
			ba[i] = (byte) (ia[i]  & 0xFF);
		}
		return ba;
	}
	
	// the smallest APDU size
	final static int minApduSize = 4;
	private final static int maxApduRxSize = 506;
	/**
	 * With IO_SIZE 512 and a 16-byte signature this is 512 - 22 = 490, the body room left after
	 * the command header.
	 */
	private final static int maxApduTxSize = IO_SIZE - (6 + signature.length);
	/**
	 * min(506, 490) = 490, so the transmit bound sets the limit.
	 */
	final static int maxApduSize = Math.min(maxApduRxSize, maxApduTxSize);

	final static byte[] manageChannelCommand = {
			0,
			(byte) 0x70,
			0,
			0,
			1 };

	/**
	 * The size of the CommandHeader
	 */
	final static byte commandHeaderSize = 
			(byte) (signature.length + 6);

	final static byte responseHeaderSize = 6;
	
	/**
	 * Throwing here leaves the class usable only through its static members.
	 */
	public Constants() {
		throw new RuntimeException("Don't instantiate");
	}
	
	public static final byte [] version = {0, 0};
	
	static final int gdmscReturnOk = 0;
    static final int gdmscReturnError = -1;
    
    static String directionToString(final byte direction) {
		  return direction == 0 ? "DIRECTION_HOST_TERMINAL" :
			  direction == 0x01 ? "DIRECTION_HOST_ICC" :
			  direction == 0x02 ? "DIRECTION_TERMINAL_HOST" :
			  direction == 0x03 ? "DIRECTION_ICC_HOST" :
			  direction == 0x04 ? "DIRECTION_PROGRESS_COUNTER" :
			  "INVALID_DIRECTION_" + direction;
	  }
	
	/**
	 * Only the five bytes 0 through 4 pass, and any other value, including negatives, returns
	 * false, which makes Command's constructor throw.
	 */
	static boolean isValidDirection(final byte direction) {
		return direction == DIRECTION_HOST_TERMINAL ||
		direction == DIRECTION_HOST_ICC ||
		direction == DIRECTION_TERMINAL_HOST ||
		direction == DIRECTION_ICC_HOST ||
		direction == DIRECTION_PROGRESS_COUNTER;
	}
    
    /**
     * The valid direction bytes
     */
    public static final byte DIRECTION_HOST_TERMINAL = 0; 
    public static final byte DIRECTION_HOST_ICC = 0x01;
    public static final byte DIRECTION_TERMINAL_HOST = 0x02;
    public static final byte DIRECTION_ICC_HOST = 0x03;
    public static final byte DIRECTION_PROGRESS_COUNTER = 0x04;
    
    
    /*
     * ------------------
     * POSSIBLE COMMANDS-
     * ------------------
     */
    
    public static final byte[] ct_get_icc_status = { 0x20, (byte) 0x13, 0x00, (byte) 0x80, 0x00 };
    
    public static final byte[] ct_reset_icc = { (byte) 0x20, 0x11, 0x01, 0x00, 0x00 };

    public static final byte[] ct_reset_warm = { (byte) 0x20, 0x11, (byte) 0x81, 0x00, 0x00 };
	
    public static final byte[] ct_request_icc = { (byte) 0x20, 0x12, 0x01, 0x00, 0x00 };

    public static final byte[] ct_get_card_manuf = { 0x20, 0x13, 0x00, 0x46, 0x00 };
    
    public static final byte[] ct_eject_icc = { 0x20, 0x15, 0x00, 0x46, 0x00 };



    
}

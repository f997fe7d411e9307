/*
 * Turns a raw read buffer into its direction byte and a copied body whose length comes from the
 * header, so callers see only the payload.
 */
package com.meltaria.androidgsi;

import java.util.Arrays;

//The Response header is 6 bytes: byte 1 is the direction,
//bytes 4-5 are the body length (big endian); the body follows from byte 6.

public final class Response {

	private final byte[] array;
	private final byte direction;
	
	public Response(final byte [] read) {
		if(read == null) throw new NullPointerException("You can't construct a response with null!");
		if(read.length < Constants.responseHeaderSize) throw new NullPointerException("The byte array was too short: " + read.length);
		
		// Reads a big-endian 16-bit length from bytes 4 and 5, and masking keeps each byte
		// unsigned, so 0x01, 0x02 gives 258.
		final int secureTokenSize = ((read[4] & 0xFF) << 8) | ((read[5] & 0xFF) << 0);
		if(secureTokenSize < 0) throw new RuntimeException("Got a negative token size; read bytes were: " + read[4] + " and " + read[5]);

		
		// Rejects a header that claims more body than the buffer holds: a length of 258 needs a
		// buffer of at least 264 bytes.
		if (read.length < (Constants.responseHeaderSize + secureTokenSize)) {
			throw new IllegalArgumentException("The read length was: " 
				+ read.length + " which is too short for the given secureTokenSize: " + secureTokenSize);
		}
		
		direction = read[1];
		array = new byte[secureTokenSize];
		for(int i = 0; i < array.length; i++) {
			array[i] = read[i + Constants.responseHeaderSize];
		}
	}
	
	byte getDirection() {
		return direction;
	}
	
	/**
	 * Returns the array filled in the constructor, not a fresh copy.
	 */
	public byte [] getBody() {
		return array;
	}

	@Override
	public String toString() {
		return "Response: direction=" + Constants.directionToString(direction) + ", body length=" + array.length + ", body content=" + Arrays.toString(array);
	}
	
}

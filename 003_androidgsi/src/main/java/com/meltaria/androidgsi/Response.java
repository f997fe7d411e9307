/*
 * Parses a raw buffer read by Command.send into a direction byte and a body, where the body length
 * is a big-endian 16-bit value at bytes 4 and 5 and the body starts after the six-byte response
 * header.
 */
package com.meltaria.androidgsi;

import java.util.Arrays;

/**
 * Response knows about a responses to gdmsc commands.
 *
 */
public final class Response {

    private final byte[] array;
    private final byte direction;

    public Response(final byte[] read) {
        if (read == null) {
            throw new NullPointerException("You can't construct a response with null!");
        }
        if (read.length < Constants.responseHeaderSize) {
            throw new NullPointerException("The byte array was too short: " + read.length);
        }
        // Bytes 4 and 5 are masked, so the length is unsigned, from 0 to 65535; for example, 0x01
        // and 0x02 give 258.
        final int secureTokenSize =
                ((read[4 + 0] & 0xFF) << 8) | (((read[4 + 1] & 0xFF) << 0));
        if (secureTokenSize < 0) {
            throw new RuntimeException("Got a negative token size; read bytes were: "
                    + read[4 + 0] + " and " + read[4 + 1]);
        }
        // With a 512-byte buffer the length can be at most 506, because the body starts at offset
        // 6.
        if (read.length < (Constants.responseHeaderSize + secureTokenSize)) {
            throw new IllegalArgumentException("The read length was: " + read.length + " " +
                    "which is too short for the given secureTokenSize: " +
                    secureTokenSize);
        }
        this.direction = read[1];
        array = new byte[secureTokenSize];
        for (int i = 0; i < array.length; i++) {
            array[i] = read[Constants.responseHeaderSize + i];
        }
    }

    byte getDirection() {
        return direction;
    }

    /**
     * Returns the internal array itself, so changes made by the caller also change this Response.
     */
    public byte[] getBody() {
        return array;
    }

    @Override
    public String toString() {
        return "Response: direction=" + Constants.directionToString(direction) +
                ", body length=" + array.length + ", body content=" + Arrays.toString(array);
    }
}

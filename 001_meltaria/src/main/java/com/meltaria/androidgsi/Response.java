package com.meltaria.androidgsi;

import java.util.Arrays;

/*
 *
 * This class contains a response back from a secure element
 * command: byte 1 is the direction, bytes 4 and 5 the body
 * length and the body starts at byte 6.
 */
public final class Response {

    /*
     * parses the response from the raw bytes
     *
     */
    public Response(final byte[] bytes) {
        if (bytes == null) throw new NullPointerException("You can't construct a response with null!");
        // Arrays under 6 bytes are too short to hold the length field and also throw
        // NullPointerException.
        if (bytes.length < 6) throw new NullPointerException("The byte array was too short: " + bytes.length);

        // 2 byte unsigned integer from bytes[4] and bytes[5]
        int secureTokenSize = ((bytes[4]& 0x00FF) << 8) | ((bytes[5] & 0x00FF) << 0);
        if (secureTokenSize < 0) {
            throw new RuntimeException("Got a negative token size; read bytes were: " + bytes[4] + " and " + bytes[5]);
        }

        // The length must fit after the 6-byte header. With the 512-byte buffer from
        // CommandChannel that allows up to 506.
        if (bytes.length < 6 + secureTokenSize) {
            throw new IllegalArgumentException("The read length was: " + bytes.length +
                                               " which is too short for the given secureTokenSize: "
                                               + secureTokenSize);
        }
        
        // Only byte 1 is kept from the header; bytes 0, 2 and 3 are dropped.
        this.direction = bytes[1];
        // The body is copied out, so reusing the source array leaves it unchanged. getBody returns
        // this array itself.
        body = new byte[secureTokenSize];
        for (int x = 0; x < body.length; x++) {
            this.body[x] = bytes[x + 6];
        }
    }
    private final byte direction;
    private final byte[] body;

    public final byte[] getBody() {
        return body;
    }



    @Override
    public final String toString() {
        return "Response: direction=" + Protocol.directionName(direction) +
            ", body length=" + body.length + ", body content=" +
            Arrays.toString(body);
    }
}

package com.meltaria.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads BER elements (tag, length, value) with short, long and indefinite lengths. An element
 * handed back with its header carries a definite length, so a DER reader can take it.
 */
public final class TlvReader {

    private TlvReader() {
    }

    /**
     * Every element of the stream, each as its own stream of its value, or of its tag, length and
     * value.
     */
    public static List<InputStream> readChildren(final InputStream input, final boolean withHeader) throws IOException {
        final List<InputStream> children = new ArrayList<>();
        // Only a one-byte tag is read. A clean end of stream stops the loop, but a stream cut
        // inside an element throws EOFException.
        for (int tag = input.read(); tag != -1; tag = input.read()) {
            children.add(readValue(input, tag, withHeader));
        }
        return children;
    }

    /**
     * Reads the length and value of the element whose tag is already read.
     */
    public static InputStream readValue(final InputStream input, final int tag, final boolean withHeader) throws IOException {
        final byte[] value = readValueBytes(input);
        final ByteArrayOutputStream element = new ByteArrayOutputStream();
        if (withHeader) {
            element.write(tag);
            // Short form covers lengths up to 127. An indefinite length is always written back as
            // a definite one, because the value is fully read by now.
            if (value.length < 0x80) {
                element.write(value.length);
            } else {
                // Bytes needed for the length, ceil((32 - leading zeros) / 8). For example, 200
                // gives (39 - 24) / 8 = 1 and 2500 gives (39 - 20) / 8 = 2.
                final int count = (39 - Integer.numberOfLeadingZeros(value.length)) / 8;
                element.write(0x80 | count);
                for (int i = count - 1; i >= 0; i--) {
                    // write keeps only the low 8 bits, so each shift emits one length byte, most
                    // significant first.
                    element.write(value.length >> (8 * i));
                }
            }
        }
        element.write(value);
        return new ByteArrayInputStream(element.toByteArray());
    }

    /**
     * The rest of the stream.
     */
    public static ByteArrayOutputStream readAll(final InputStream input) throws IOException {
        final ByteArrayOutputStream all = new ByteArrayOutputStream();
        input.transferTo(all);
        return all;
    }

    private static byte[] readValueBytes(final InputStream input) throws IOException {
        final int first = next(input);
        if (first == 0x80) {
            // indefinite length: the elements up to the end-of-contents octets 00 00
            final ByteArrayOutputStream value = new ByteArrayOutputStream();
            // A tag of 0 is the first end-of-contents octet. Inner elements keep their headers, so
            // the value stays a row of whole elements.
            for (int tag = next(input); tag != 0; tag = next(input)) {
                readValue(input, tag, true).transferTo(value);
            }
            // Consumes the second 00 octet.
            next(input);
            return value.toByteArray();
        }
        int length = first;
        // Long form: the low seven bits of the first byte count the length bytes that follow.
        if (first > 0x80) {
            length = 0;
            for (int i = 0; i < (first & 0x7F); i++) {
                length = (length << 8) | next(input);
            }
        }
        // readNBytes returns fewer bytes only at end of stream, so a short array means the element
        // was cut off.
        final byte[] value = input.readNBytes(length);
        if (value.length < length) {
            throw new EOFException("The element was truncated: " + value.length + " of " + length + " bytes");
        }
        return value;
    }

    /**
     * Every header byte must be present. End of stream here is an EOFException, never -1.
     */
    private static int next(final InputStream input) throws IOException {
        final int b = input.read();
        if (b == -1) {
            throw new EOFException("The element was truncated");
        }
        return b;
    }
}

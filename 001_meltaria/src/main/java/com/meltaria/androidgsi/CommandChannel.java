package com.meltaria.androidgsi;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Arrays;

/**
 * Sends a command block to the secure element and polls for its response.
 */
public final class CommandChannel {
    private static final String TAG = CommandChannel.class.getSimpleName();

    /*
     *
     * layout of the write buffer:
     *
     * byte 0 is the header size, byte 1 the direction
     *
     * bytes 2 and 3 are zero
     *
     * the token prefix starts at byte 4, followed by the
     * two byte unsigned length of the body
     *
     * then the body, starting at the header size
     *
     */
    public CommandChannel(final byte direction) throws IOException {
        
        // initialize the write buffer
        Arrays.fill(writeBuffer, (byte)0x00);
        // The prefix is copied only here. transceive rewrites bytes 0 to 3, the length and the
        // body, so the prefix stays in place across calls. The 16-byte prefix fills bytes 4 to 19.
        System.arraycopy(Protocol.tokenPrefix, 0, writeBuffer, 4, Protocol.tokenPrefix.length);

        // An unknown direction throws, so no channel exists with a direction outside the five in
        // Protocol.
        if (Protocol.isValidDirection(direction)) {
            writeBuffer[1] = direction;
        } else {
            throw new IOException("The direction: " + direction + " was not a valid direction byte");
        }
    }
    
    /*
     * sends the message and then polls for a response, which can take a while
     * @param fd is an open <code>FileDescriptor</code> supplied by the open
     * method in FileAccess
     * @param messageBody is a non-SECOMM message
     * @return the response, or null when none arrived
     */
    public final Response transceive(final FileDescriptor fd, final byte[] messageBody) throws IOException, InterruptedException {
        if (fd == null) throw new NullPointerException("The path parameter was null");
        if (!fd.valid()) throw new IOException("the fd was not valid");
        if (messageBody == null) {
            throw new NullPointerException("The body parameter was null");
        }
        // MAX_BODY_LENGTH is 490 (512 minus the 22-byte header), so the copy below always ends
        // inside the 512-byte buffer.
        if (messageBody.length > Protocol.MAX_BODY_LENGTH) {
            throw new IOException("Body length was too long!");
        }

        // offset just past the first four bytes and the token prefix
        int offset = 4 + Protocol.tokenPrefix.length;

        // write the 2 byte length field of the body
        final int totalLength = messageBody.length;
        // The length is big-endian at bytes 20 and 21, so 300 becomes 0x01, 0x2C.
        writeBuffer[offset] = (byte)((totalLength >> 8) & 0xff);
        writeBuffer[offset+1] = (byte)((totalLength >> 0) & 0xff);

        if (Protocol.HEADER_SIZE > 1000) {
            throw new IOException("Header size: " + Protocol.HEADER_SIZE + " was too big!");
        }
        // next we have the header size
        writeBuffer[0] = (byte)Protocol.HEADER_SIZE;

        // now two reserved bytes
        writeBuffer[2] = 0x00; writeBuffer[3] = 0x00;

        // now we just need to toss in the MessageBody
        // which is raw bytes (not a SECOMM message)
        System.arraycopy(messageBody, 0, writeBuffer, Protocol.HEADER_SIZE, messageBody.length);

        // The whole 512-byte buffer is sent each time, and the length field tells the receiver
        // where the body ends.
        FileAccess.send(fd, writeBuffer);

        final byte[] incoming = new byte[Protocol.SECUREBUFFER_SIZE];
        
        // poll for a response, sleeping between reads
        for (int i = 0; i < 60 * 20 * 2; i++) {
            // There are at most 2400 reads (60 * 20 * 2), with a 25 ms sleep after each empty one.
            // That is about 60 seconds of sleep before null is returned.
            final int read = FileAccess.receive(fd, incoming);

            // A short read stops polling with an exception instead of retrying. 6 bytes is also
            // the least Response accepts.
            if (read < 6) {
                throw new IOException("The respons size was: " + read + " which indicates an error.");
            }

            // Both leading bytes zero means nothing has arrived yet.
            if (incoming[0] != 0 || incoming[1] != 0) {
                return new Response(incoming);
            }

            Thread.sleep(25);
        }

        return null;

    }
    
    /**
     * This buffer is shared by every call on this instance, so one channel must not transceive
     * from two threads at once.
     */
    private final byte[] writeBuffer = new byte[Protocol.SECUREBUFFER_SIZE];
    
}

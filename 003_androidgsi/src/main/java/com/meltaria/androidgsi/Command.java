package com.meltaria.androidgsi;

import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Arrays;

/**
 * <p>NOT THREADSAFE! The underlying array is mutable! Operations are
 * not synchronized in any way!</p>
 *
 */
public final class Command {

    /**
     * Reused by every send; the fixed bytes set here stay in place, while the size, version and
     * body are rewritten by send().
     */
    private final static String TAG = Command.class.getSimpleName();
    public Command(final byte direction) throws IOException {
        Arrays.fill(array, (byte) 0);
        // The signature fills bytes 4 up to 4 + signature.length, right after header size,
        // direction and the two version bytes.
        System.arraycopy(Constants.signature, 0, array, 4, Constants.signature.length);
        setDirection(direction);
    }
    
    private final byte[] array = new byte[Constants.IO_SIZE];
    
    /**
     * Logs at most the first 30 bytes, as unsigned values 0 to 255.
     */
    private static void printSignedArray(final String header, final byte[] a) {
        final StringBuilder sb = new StringBuilder(header);
        for(int i = 0; i < a.length && i < 30; i++)
            sb.append(a[i] & 0xFF).append(", ");
        Log.i(TAG, sb.toString());
    }
    
    
    private void setHeaderSize(final int headerSize) throws IOException {
        if(headerSize > 1_000) 
            throw new IOException("Header size: " + headerSize + " was too big!");
        // Only the low 8 bits are stored, so any size up to 1000 that is above 255 would wrap;
        // commandHeaderSize (22) fits.
        array[0] = (byte) headerSize;
    }
    
    
    
    /**
     * Rejects anything outside the five DIRECTION_ constants, so the constructor fails before a
     * bad command can be built.
     */
    private void setDirection(final byte direction) throws IOException {
        if(!Constants.isValidDirection(direction)) 
            throw new IOException("The direction: " + direction + " " +
                    "was not a valid direction byte");
        array[1] = direction;
    }
    
    private void setVersion(final int version) throws IOException {
        // Big-endian in bytes 2 and 3: version 0x0102 gives bytes 1, 2.
        array[2] = (byte) ((version >> 8) & 0xFF);
        array[3] = (byte) ((version >> 0) & 0xFF);
    }
    
    private void setSecureTokenSize(final int secureTokenSize) throws IOException {
        // The token size sits right after the signature, big-endian: a 300-byte body gives bytes
        // 1, 44.
        array[4 + Constants.signature.length + 0] = 
                (byte) ((secureTokenSize >> 8) & 0xFF);
        array[4 + Constants.signature.length + 1] = 
                (byte) ((secureTokenSize >> 0) & 0xFF);
    }
    
    /**
     * 2400 polls at 25 ms each means waiting about 60 seconds, plus read time, before giving up.
     */
    private static final int maxRetries = 10 * 240;
    private static final int pollingFrequency = 25; // milliseconds
    
    /**
     * Send the byte array
     * @param fd the file descriptor to write to and read from
     * @param body the byte array which is the body of the command
     * @return the Response, or null if none arrived within the retry limit
     */
    public Response send(final FileDescriptor fd, final byte[] body) throws Exception {
        if(fd == null) throw new NullPointerException("The path parameter was null");
        if(!fd.valid()) throw new IOException("the fd was not valid");
        if(body == null) throw new NullPointerException("The body parameter was null");
        // the body is copied in after the header, so it has to fit in the rest of the array
        if(body.length > Constants.IO_SIZE - Constants.commandHeaderSize) throw new IOException ("Body length was too long!");
        
        // The fields must be set before the array is written out, because the whole 512-byte array
        // is sent at once.
        setSecureTokenSize(body.length);
        setHeaderSize(Constants.commandHeaderSize);
        setVersion(0);
        System.arraycopy(body, 0, array, Constants.commandHeaderSize, body.length);
        
        FileAccess.sendBytesToFileDescriptor(fd, array);
        final byte[] respArray = new byte[Constants.IO_SIZE];
        for(int i = 0; i < maxRetries; i++) {
            // The same buffer is refilled on every poll; only the final read is turned into a
            // Response.
            final int size = FileAccess.getBytesFromFileDescriptor(fd, respArray);
            // validate the response
            if(size < Constants.responseHeaderSize) {
                throw new IOException ("The respons size was: " + size +  
                    " which indicates an error.");
            }
            // Two zero leading bytes mean no response has been written yet, which is what a
            // cleared file holds, so keep polling.
            if(respArray[0] == 0 && respArray[1]  == 0) {
                Thread.sleep(pollingFrequency);
                continue;
            }
            return new Response(respArray);
        }
        return null;
    }
    
}

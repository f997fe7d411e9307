package com.meltaria.androidgsi;

import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The JNI calls for C
 *
 */
public final class FileAccess {

    private static final String TAG = FileAccess.class.getSimpleName();
    
    static {
        try {
            Log.i(TAG, "Load the mscjni library.");
            // A load failure is only logged, so the first native call fails later with
            // UnsatisfiedLinkError rather than here.
            System.loadLibrary("mscjni");
        } catch (final Throwable t) {
            Log.w(TAG, "Can't load the mscjni library:", t);
            
        }
    }
    
    private static native FileDescriptor prepareFd(final String path);
    
    private static native int closeFd(final FileDescriptor fd) throws IOException;
    
    /**
     * The JNI call for writing to the FileDescriptor.
     * 
     * @param fd The file descriptor received on open.
     * @param buffer Byte array of data to be sent.
     * @return the return code of the native call.
     * @throws IOException upon write failure.
     */
    private static native int sendBytes(final FileDescriptor fd, final byte[] buffer) throws IOException;
    
    private static native int receiveBytes(final FileDescriptor fd, final byte[] in) throws IOException;

    /** Send bytes to the file descriptor */
    static int sendBytesToFileDescriptor(final FileDescriptor fd, final byte[] bytes) throws IOException {
        if (fd == null) {
            throw new NullPointerException("FileDescriptor was null!");
        }
        if (bytes == null) {
            throw new NullPointerException("Bytes array was null!");
        }
        return sendBytes(fd, bytes);
    }
    
    /** Get the response from previously-sent bytes */
    static int getBytesFromFileDescriptor(final FileDescriptor fd, final byte [] array) throws IOException {
        if (fd == null) {
            throw new NullPointerException("File descriptor was null!");
        }
        if (array == null) {
            throw new NullPointerException("Byte array was null!");
        }
        return receiveBytes(fd, array);
    }

    /** Preparing for file commands */
    public static FileDescriptor open(final String path) {
        // An empty path is reported as NullPointerException too, not IllegalArgumentException.
        if (path == null || path.length() == 0) {
            throw new NullPointerException("The path argument was null or empty!");
        }
        return prepareFd(path);
    }

    public static void close(final FileDescriptor fd) throws IOException {
        closeFd(fd);
    }
    
    private static final byte[] clearArray = new byte[Constants.IO_SIZE];

    static {
        // New Java byte arrays are already zeroed; this fill only makes that explicit.
        Arrays.fill(clearArray, (byte) 0);        
    }
    
    /**
     * The file ends up holding exactly IO_SIZE zero bytes, which the polling loop in Command reads
     * as "no response yet".
     */
    public static void clear(final File commFile) throws Exception {
        // delete the file, then recreate it filled with zeros
        commFile.delete();
        final FileOutputStream fos = new FileOutputStream(commFile);
        try {
            fos.write(clearArray);
        } finally {
            fos.close();
        }
    }
}

package com.meltaria.androidgsi;

import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * <p>This class wraps native methods that open the file and return a file
 * descriptor for the file.</p>
 *
 *
 */
public final class FileAccess {
    
    private final static String TAG = 
            FileAccess.class.getSimpleName();
    
    private static native FileDescriptor prepareFd(String path);
    private static native int sendBytes(FileDescriptor fd, byte[] bytes) throws IOException;
    private static native int receiveBytes(FileDescriptor fd, byte[] bytes) throws IOException;
    private static native int closeFd(FileDescriptor fd) throws IOException;
    
    /**
     * <p>Close the file descriptor.</p>
     * 
     * @param fd close the file descriptor
     * @throws IOException if there's a problem
     */
    public static void close(final FileDescriptor fd) throws IOException {
        // The int result of the native close is dropped; only a thrown IOException reports a
        // failure.
        closeFd(fd);
    }

    /**
     * <p>Send bytes to the file descriptor.</p>
     * 
     * @param fd the file descriptor
     * @param bytes the bytes
     * @return the count of how many bytes were sent
     * @throws IOException if there's a problem
     */
    static int sendBytesToFileDescriptor(final FileDescriptor fd, final byte[] bytes) throws IOException {
        if (fd == null) {
            throw new NullPointerException("FileDescriptor was null!");
        }
        if (bytes == null) {
            throw new NullPointerException("Bytes array was null!");
        }
        // Passes the whole array, so the native side sees its full length; callers send IO_SIZE
        // arrays.
        return sendBytes(fd, bytes);
    }

    /**
     * <p>Get bytes from the file descriptor.</p>
     * 
     * @param fd the file descriptor
     * @param bytes the byte array to fill. 
     * @return the count of the number of bytes filled
     * @throws IOException if there's a problem
     */
    static int getBytesFromFileDescriptor(final FileDescriptor fd, final byte[] bytes) throws IOException {
        if (fd == null) {
            throw new NullPointerException("File descriptor was null!");
        }
        if (bytes == null) {
            throw new NullPointerException("Byte array was null!");
        }
        // The return value is the count the caller checks against responseHeaderSize; a value
        // below 6 is treated as an error by Command.send.
        return receiveBytes(fd, bytes);
    }

    /**
     * <p>Open the file.&nbsp;The path must be non-null and non-empty.</p>
     *
     * @param path the path to the file
     * @return a FileDescriptor
     */
    public static FileDescriptor open(String path) {
        if (path == null || path.length() == 0) {
            // An empty path also raises NullPointerException, not IllegalArgumentException.
            throw new NullPointerException("The path argument was null or empty!");
        }
        return prepareFd(path);
    }

    /**
     * <p>Load the native library.</p>
     */
    static {
        // A load failure is only logged. The native methods then fail on their first call, not
        // when the class is loaded.
        try {
            Log.i(TAG, "Load the mscjni library.");
            System.loadLibrary("mscjni");
        } catch (Throwable t) {
            Log.w(TAG, "Can't load the mscjni library:", t);
        }
    }
    
    /**
     * Java already zeroes new arrays, so the fill below only makes the all-zero content explicit.
     */
    private static final byte[] clearArray = new byte[Constants.IO_SIZE];
    
    static {
        Arrays.fill(clearArray, (byte) 0);
    }
    
    /**
     * <p>Delete the file, and create a new one filled with zero bytes.</p>
     * 
     * @param commFile the communication file
     * @throws Exception if the file can't be written
     */
    public static void clear(final File commFile) throws Exception {
        // The result of delete is ignored; a missing file is fine because the stream below creates
        // it.
        commFile.delete();
        final FileOutputStream fos = new FileOutputStream(commFile);
        // Zero bytes at offsets 0 and 1 read as "no response yet" to Command.send's polling loop.
        try {
            fos.write(clearArray);
        } finally {
            fos.close();
        }
    }
}

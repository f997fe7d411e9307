package com.meltaria.androidgsi;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Access to the file descriptor primitives that are not ususally in
 * Java/JDK, notably sending/reading raw bytes to arbitrary linux
 * device nodes
 */
public final class FileAccess {

    private static final String TAG = FileAccess.class.getSimpleName();

    private static final byte[] EMPTY_BLOCK = new byte[Protocol.SECUREBUFFER_SIZE];

    static {

        // A load failure is swallowed here. The native methods then fail with UnsatisfiedLinkError
        // on first use, not at class load.
        try {
            
            System.loadLibrary("mscjni");

        } catch(final Throwable t) {
            // a failure to load the library is ignored here
        }

        Arrays.fill(EMPTY_BLOCK, (byte)0);
    }

    public static FileDescriptor open(final String path) {
        // An empty path also throws NullPointerException.
        if (path == null || path.length() == 0) {
            throw new NullPointerException("The path argument was null or empty!");
        }
        return prepareFd(path);
    }

    public static void close(final FileDescriptor fd) {
        closeFd(fd);
    }

    public static void zeroFill(final File f) throws IOException {
        // The delete result is ignored, so a missing file is fine. The new file holds exactly 512
        // zero bytes, and the stream is closed even if the write fails.
        f.delete();
        final FileOutputStream fos = new FileOutputStream(f);
        try {
            fos.write(EMPTY_BLOCK);
        } finally {
            fos.close();
        }
    }

    /*
     *
     * @param fd an open fileDescriptor, typically from the
     * open() method in this class
     * @param bytes the block of bytes to send
     */
    static int send(final FileDescriptor fd, final byte[] bytes) {
        // Nulls are rejected here before they reach native code.
        if (fd == null) throw new NullPointerException("FileDescriptor was null!");
        if (bytes == null) throw new NullPointerException("Bytes array was null!");
        return sendBytes(fd, bytes);
    }

    /*
     *
     * Read a block of bytes into the given array.
     *
     * @param fd an open <code>FileDescriptor</code> gotten from
     * the <code>open(String)</code> method in this class
     * @return the number of bytes read from the secure element.
     */
    static int receive(final FileDescriptor fd, final byte[] readBytes) {
        // transceive treats a result under 6 as an error.
        if (fd == null) throw new NullPointerException("File descriptor was null!");
        if (readBytes == null) throw new NullPointerException("Byte array was null!");
        return receiveBytes(fd, readBytes);
    }

    /**
     * These are implemented in the mscjni library loaded above.
     */
    private static native FileDescriptor prepareFd(final String s);

    private static native int closeFd(final FileDescriptor fd);

    private static native int sendBytes(final FileDescriptor fd, final byte[] bytes);

    private static native int receiveBytes(final FileDescriptor fd, final byte[] readBytes);


    
}

/*
 * Checks a command channel to a device reached through a file path: a Python script, started once
 * for the whole class, serves that path and answers commands, and the tests send byte commands
 * through FileAccess and Command and compare the Response bodies. Further tests cover
 * FileAccess.clear on an ordinary file and the exceptions raised for a bad direction, an oversized
 * body, null or unopened descriptors and malformed response bytes.
 */
package com.meltaria.androidgsi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs in 002 and in 003, against the secure element stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class CommandTest {

    /**
     * Absolute, so the script and the test agree on one path; target/ still resolves against the
     * working directory.
     */
    private static final String LINK = new File("target/secure-element").getAbsolutePath();
    /**
     * Shared by every test, started in startDevice and killed in stopDevice.
     */
    private static Process device;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startDevice() throws Exception {
        // The script path is relative, so the tests must run from a module directory beside stubs;
        // merged stderr means a script error shows up in the first line read.
        device = new ProcessBuilder("python3", "../stubs/secure_element.py", LINK).redirectErrorStream(true).start();
        // Blocks until the script prints its ready line, so no test opens the path before it
        // exists.
        assertEquals("ready " + LINK, new BufferedReader(new InputStreamReader(device.getInputStream())).readLine());
    }

    @AfterClass
    public static void stopDevice() {
        device.destroy();
    }

    @Test
    public void terminalCommandsAnswerByTheDeviceState() throws Exception {
        final FileDescriptor fd = FileAccess.open(LINK);
        final Command command = new Command(Constants.DIRECTION_HOST_TERMINAL);
        assertArrayEquals(new byte[] {(byte) 0x90, 0}, command.send(fd, Constants.ct_eject_icc).getBody());
        // The status body differs before and after ct_request_icc, so the device keeps state
        // between commands on the same descriptor.
        assertArrayEquals(new byte[] {(byte) 0x80, 1, 3, (byte) 0x90, 0}, command.send(fd, Constants.ct_get_icc_status).getBody());
        command.send(fd, Constants.ct_request_icc);
        final Response status = command.send(fd, Constants.ct_get_icc_status);
        assertArrayEquals(new byte[] {(byte) 0x80, 1, 5, (byte) 0x90, 0}, status.getBody());
        assertTrue(status.toString().startsWith("Response: direction=DIRECTION_TERMINAL_HOST"));
        FileAccess.close(fd);
        // Closing must invalidate the descriptor itself.
        assertFalse(fd.valid());
    }

    @Test
    public void clearLeavesOneBlockOfZeros() throws Exception {
        final File file = folder.newFile();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        FileAccess.clear(file);
        // The file ends exactly 512 zero bytes long, whatever length it had before.
        assertArrayEquals(new byte[512], Files.readAllBytes(file.toPath()));
    }

    @Test
    public void rejectsBadCommandsAndResponses() throws Exception {
        assertThrows(IOException.class, () -> new Command((byte) 5));
        final Command command = new Command(Constants.DIRECTION_HOST_ICC);
        final FileDescriptor fd = new FileOutputStream(folder.newFile()).getFD();
        // A 500-byte body is over the limit, and the exact message is part of the contract.
        assertEquals("Body length was too long!", assertThrows(IOException.class, () -> command.send(fd, new byte[500])).getMessage());
        assertThrows(NullPointerException.class, () -> command.send(null, new byte[1]));
        // An unopened descriptor fails with IOException rather than NullPointerException.
        assertThrows(IOException.class, () -> command.send(new FileDescriptor(), new byte[1]));
        assertThrows(NullPointerException.class, () -> new Response(new byte[5]));
        final byte[] overrun = new byte[100];
        overrun[4] = 1;
        // A nonzero byte at index 4 is refused; with it zero and index 5 set to 94, the body comes
        // out 94 bytes, which fits in the 100-byte array.
        assertThrows(IllegalArgumentException.class, () -> new Response(overrun));
        overrun[4] = 0;
        overrun[5] = 94;
        assertEquals(94, new Response(overrun).getBody().length);
    }
}

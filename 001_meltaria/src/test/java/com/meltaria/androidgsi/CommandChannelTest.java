/*
 * Tests CommandChannel and FileAccess. One script process serves the whole class through its
 * device path, and the temporary folder rule gives each test new files that are removed
 * afterwards.
 */
package com.meltaria.androidgsi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.meltaria.SecureElementStandIn;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandChannelTest {

    private static SecureElementStandIn element;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startElement() throws Exception {
        element = new SecureElementStandIn();
    }

    @AfterClass
    public static void stopElement() {
        element.stop();
    }

    @Test
    public void transceiveGetsTheTerminalResponse() throws Exception {
        final FileDescriptor fd = FileAccess.open(element.link);
        // A host-to-terminal command; the reply body keeps its trailing 90 00, and its toString
        // names the reverse direction.
        final Response response = new CommandChannel(Protocol.DIRECTION_HOST_TERMINAL).transceive(fd, Protocol.ct_get_icc_status);
        FileAccess.close(fd);
        assertArrayEquals(new byte[] {(byte) 0x80, 1, 5, (byte) 0x90, 0}, response.getBody());
        assertTrue(response.toString().startsWith("Response: direction=DIRECTION_TERMINAL_HOST"));
    }

    @Test
    public void zeroFillLeavesOneBlockOfZeros() throws Exception {
        final File file = folder.newFile();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // A three-byte file ends up as 512 zero bytes, so zeroFill writes a whole block rather
        // than just the file's length.
        FileAccess.zeroFill(file);
        assertArrayEquals(new byte[512], Files.readAllBytes(file.toPath()));
    }

    @Test
    public void rejectsABadDirectionAndABodyTooLong() throws Exception {
        // 7 is not an accepted direction, so the constructor itself throws.
        assertThrows(IOException.class, () -> new CommandChannel((byte) 7));
        final FileDescriptor fd = new FileOutputStream(folder.newFile()).getFD();
        final CommandChannel channel = new CommandChannel(Protocol.DIRECTION_HOST_ICC);
        // The descriptor belongs to a plain empty file; a 500-byte body is refused with this exact
        // message.
        assertEquals("Body length was too long!", assertThrows(IOException.class, () -> channel.transceive(fd, new byte[500])).getMessage());
    }
}

/*
 * Runs RSA private-key operations on a secure element reached through a device file. The prepare
 * methods store the input bytes; decrypt or sign then builds two APDUs and sends them in order
 * over a new command channel on one descriptor opened for that call: the key-selection command
 * first, then the operation. Each reply must end in status 90 00, and those two bytes are stripped
 * before the data is returned. The stored bytes stay in their fields after use, so prepare must
 * come before every operation that needs new input.
 */
package com.meltaria.secureelement.hardware;

import com.meltaria.androidgsi.CommandChannel;
import com.meltaria.androidgsi.FileAccess;
import com.meltaria.androidgsi.Response;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The secure element behind a device node: MSE:SET picks the key for the operation, then PSO runs
 * it on the prepared bytes, both as APDUs to the ICC through the command channel.
 */
public final class SecureElementDevice implements SecureElementInterface {

    private static final byte DIRECTION_HOST_ICC = 0x01;
    private static final byte[] PSO_DECIPHER = {0x00, 0x2A, (byte) 0x80, (byte) 0x86};
    private static final byte[] PSO_SIGN = {0x00, 0x2A, (byte) 0x9E, (byte) 0x9A};

    private final String devicePath;
    /**
     * Set only by prepareDecrypt and read only by decrypt; until it is set it is null, and run
     * then fails while building the APDU.
     */
    private byte[] decryptData;
    private byte[] signData;

    public SecureElementDevice(final String devicePath) {
        this.devicePath = devicePath;
    }

    @Override
    public void prepareDecrypt(final byte[] data) {
        decryptData = data;
    }

    @Override
    public byte[] decrypt(final String keyLabel, final byte keyIndex) throws Exception {
        return run((byte) 0xB8, PSO_DECIPHER, keyLabel, keyIndex, decryptData);
    }

    @Override
    public void prepareSign(final byte[] data) {
        signData = data;
    }

    @Override
    public byte[] sign(final String keyLabel, final byte keyIndex) throws Exception {
        return run((byte) 0xB6, PSO_SIGN, keyLabel, keyIndex, signData);
    }

    private byte[] run(final byte template, final byte[] pso, final String keyLabel, final byte keyIndex, final byte[] data)
            throws IOException, InterruptedException {
        final byte[] label = keyLabel.getBytes(StandardCharsets.US_ASCII);
        final ByteArrayOutputStream select = new ByteArrayOutputStream();
        // Lc of the selection is one byte: for the label "mail" and index 1 the data is 83 04
        // 'mail' 84 01 01, nine bytes, which is the label length plus 5.
        select.write(new byte[] {0x00, 0x22, 0x41, template, (byte) (label.length + 5), (byte) 0x83, (byte) label.length});
        select.write(label);
        select.write(new byte[] {(byte) 0x84, 0x01, keyIndex});
        // extended length: Lc in three bytes, Le in two
        final ByteArrayOutputStream operation = new ByteArrayOutputStream();
        operation.write(pso);
        // A 256-byte block gives the length bytes 00 01 00; the data must stay within 65535 bytes
        // to fit the two bytes.
        operation.write(new byte[] {0x00, (byte) (data.length >> 8), (byte) data.length});
        operation.write(data);
        operation.write(new byte[] {0x00, 0x00});

        // The descriptor is opened for each call and closed in finally, even when a command fails.
        final FileDescriptor fd = FileAccess.open(devicePath);
        try {
            final CommandChannel channel = new CommandChannel(DIRECTION_HOST_ICC);
            transmit(channel, fd, select.toByteArray());
            return transmit(channel, fd, operation.toByteArray());
        } finally {
            FileAccess.close(fd);
        }
    }

    /**
     * Returns the response data without its status word, which must be 90 00.
     */
    private static byte[] transmit(final CommandChannel channel, final FileDescriptor fd, final byte[] apdu)
            throws IOException, InterruptedException {
        final Response response = channel.transceive(fd, apdu);
        if (response == null) {
            throw new IOException("The secure element did not answer");
        }
        final byte[] body = response.getBody();
        final int length = Math.max(0, body.length - 2);
        // A failing reply ending in 6A 88 gives the message "answered 6A88"; a reply shorter than
        // two bytes reports all of its bytes.
        if (body.length < 2 || body[length] != (byte) 0x90 || body[length + 1] != 0) {
            final StringBuilder status = new StringBuilder();
            for (int i = length; i < body.length; i++) {
                status.append(String.format("%02X", body[i]));
            }
            throw new IOException("The secure element answered " + status);
        }
        return Arrays.copyOf(body, length);
    }
}

/*
 * Each instance makes a new 2048-bit RSA pair, writes the private half under the label and index
 * to a key file, and starts the Python script on that file and a device path under target. Tests
 * get the path and the pair from public fields; calling stop ends the process.
 */
package com.meltaria;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;

/** Starts stubs/secure_element.py with one RSA key of its own, for a test class. */
public final class SecureElementStandIn {

    public static final String LABEL = "mail";
    public static final byte INDEX = 1;

    public final String link = new File("target/secure-element").getAbsolutePath();
    public final KeyPair keys;
    private final Process process;

    public SecureElementStandIn() throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        final RSAPrivateKey key = (RSAPrivateKey) keys.getPrivate();
        final File keyFile = new File("target/secure-element.keys");
        // One line holding the label, the index, then the modulus and the private exponent in
        // hexadecimal.
        Files.writeString(keyFile.toPath(), LABEL + " " + INDEX + " " + key.getModulus().toString(16) + " " + key.getPrivateExponent().toString(16) + "\n");
        process = new ProcessBuilder("python3", "../stubs/secure_element.py", link, keyFile.getPath()).redirectErrorStream(true).start();
        // Standard error is merged into the output, so this assertion fails unless the first line
        // read is exactly "ready" followed by the path.
        assertEquals("ready " + link, new BufferedReader(new InputStreamReader(process.getInputStream())).readLine());
    }

    public void stop() {
        process.destroy();
    }
}

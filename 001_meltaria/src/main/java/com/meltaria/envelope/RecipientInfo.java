/*
 * Holds one recipient entry that EnvelopeParser builds: issuer name, certificate serial number and
 * wrapped key bytes. The constructor rejects a null for any argument and reads the key stream to
 * its end at once, so the caller can close that stream afterwards.
 */
package com.meltaria.envelope;

import com.meltaria.crypto.TlvReader;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

public final class RecipientInfo {

    public RecipientInfo(final X500Principal issuer,
                         final InputStream encryptedKeyStream,
                         final BigInteger serialNumber) throws IOException {
        if (issuer == null) {
            throw new NullPointerException("The recipient's x500Principal can't be null!");
        }
        if (encryptedKeyStream == null) {
            throw new NullPointerException("The wrapped key can't be null!");
        }
        if (serialNumber == null) {
            throw new NullPointerException("The recipient's certificate must have a serial number!");
        }

        this.issuer = issuer;
        // getWrappedKey returns this very array, not a copy, so a caller's changes show in later
        // calls and in toString.
        this.wrappedKey = TlvReader.readAll(encryptedKeyStream).toByteArray();
        this.serialNumber = serialNumber;
    }

    public final byte[] getWrappedKey() {
        return wrappedKey;
    }

    public final X500Principal getIssuer() {
        return issuer;
    }

    public final BigInteger getSerialNumber() {
        return serialNumber;
    }

    @Override
    public final String toString() {
        return "RecipientData{" + "x500Principal =" + issuer + "serialNumber = " +
            serialNumber + ", wrappedKey=" + Arrays.toString(wrappedKey) + '}';
    }

    private final X500Principal issuer;
    private final byte[] wrappedKey;
    private final BigInteger serialNumber;
}

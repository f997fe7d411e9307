/*
 * Parses a nested TLV structure from a stream, reaching each element by its fixed child index. It
 * collects one RecipientInfo per recipient entry, the content cipher choice, the octet-string
 * bytes from the algorithm parameters and the encrypted content streams. All the work happens in
 * the constructor. Input with fewer children than expected fails in List.get with
 * IndexOutOfBoundsException. The getters hand back what the constructor stored.
 */
package com.meltaria.envelope;

import com.meltaria.crypto.TlvReader;
import com.meltaria.crypto.constants.SecureConstants;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

public final class EnvelopeParser {
    private static final String TAG =
        EnvelopeParser.class.getName();

    public EnvelopeParser(final InputStream input) throws IOException {
        // Each readChildren call splits one element into a stream per child. The chain follows
        // child 0, then child 1, then child 0 to reach the items, whose child 1 is the recipient
        // set and child 2 the encrypted content info.
        final List<InputStream> outerStreams =
            TlvReader.readChildren(input, false);
        final List<InputStream> contentInfoStreams =
            TlvReader.readChildren(outerStreams.get(0), false);
        final List<InputStream> envelopedDataStreams =
            TlvReader.readChildren(contentInfoStreams.get(1), false);
        final List<InputStream> envelopedDataItems =
            TlvReader.readChildren(envelopedDataStreams.get(0), false);

        // process the RecipientInfo
        final List<InputStream> recipientInfoList =
            TlvReader.readChildren(envelopedDataItems.get(1), false);


        // In each recipient entry, child 1 is consumed in sequence: its tag byte, the issuer, then
        // the serial number tag and value. These reads have to stay in this order.
        for (int i = 0; i < recipientInfoList.size(); i++) {
            final List<InputStream> streams =
                TlvReader.readChildren(recipientInfoList.get(i), false);

            // only the issuer-and-serial-number RecipientIdentifier is
            // handled here, so just consume its tag byte
            final int issuerAndSerialNumberTag =
                streams.get(1).read();

            // the issuer name is read as a DER-encoded X500Principal
            final InputStream x500PrincipalStream = TlvReader.readValue(streams.get(1),
                                                             issuerAndSerialNumberTag, true);
            final X500Principal issuer = new X500Principal(x500PrincipalStream);
            x500PrincipalStream.close();

            // serialNumber
            final int serialNumberTag = streams.get(1).read();
            final InputStream serialNumberStream = TlvReader.readValue(streams.get(1),
                                                            serialNumberTag, false);
            // The serial number length comes from available(). An empty value makes new BigInteger
            // throw NumberFormatException.
            final byte[] serialNumberBytes = new byte[serialNumberStream.available()];
            serialNumberStream.read(serialNumberBytes, 0, serialNumberBytes.length);

            // encryptedKey is inside InputStream streams.get(3)

            // try to construct the recipient info
            final InputStream encryptedKeyStream = streams.get(3);
            // Child 3 is the encrypted key. RecipientInfo reads it to the end in its constructor,
            // which is why the stream can be closed right after.
            this.recipients.add(new RecipientInfo(issuer, encryptedKeyStream, new BigInteger(serialNumberBytes)));
            
            encryptedKeyStream.close();

            // This closes encryptedKeyStream a second time, because it is the same object as
            // streams.get(3).
            for (final InputStream str : streams)  str.close();
        }
        final List<InputStream> encryptedContentInfoStreams =
            TlvReader.readChildren(envelopedDataItems.get(2), false);

        // Here the flag is true, unlike the other readChildren calls. Child 0 is the algorithm
        // identifier and child 1 its parameters.
        final List<InputStream> contentEncryptionAlgorithmStreams =
            TlvReader.readChildren(encryptedContentInfoStreams.get(1), true);

        // is it a DES encryption?
        final byte[] contentEncryptionOid =
            TlvReader.readAll(contentEncryptionAlgorithmStreams.get(0)).toByteArray();
        // The identifier is compared byte by byte with the encoded DES identifier. A length
        // mismatch skips the loop entirely, so an identifier of any other length selects AES.
        boolean desKey =
            SecureConstants.DES.getEncoded().length == contentEncryptionOid.length;
        for (int i = 0; desKey && i < contentEncryptionOid.length; i++) {
            if (contentEncryptionOid[i] != SecureConstants.DES
                .getEncoded()[i]) {
                desKey = false;
            }
        }
        // DES when the identifier matches, AES otherwise
        this.algorithm =
            desKey ? CipherAlgorithm.DES : CipherAlgorithm.AES;

        // the second element of contentEncryptionAlgorithmStreams holds
        // the IV as an octet string, so we have to read its tag and then its content
        final InputStream parametersStream = contentEncryptionAlgorithmStreams.get(1);
        // The first read takes the octet-string tag, and readValue then yields its content, which
        // becomes the array returned by getEncryptedKey.
        final int ivTag = parametersStream.read();
        final InputStream ivStream = TlvReader.readValue(parametersStream, ivTag, false);
        final byte[] iv = TlvReader.readAll(ivStream).toByteArray();
        this.encryptedKey = iv;

        // These content streams are in no closeAll call, so they stay open for whoever calls
        // getEncryptedContent.
        this.encryptedContent = TlvReader.readChildren(encryptedContentInfoStreams.get(2), false);

        // now close everything
        closeAll(outerStreams); closeAll(contentInfoStreams); closeAll(envelopedDataStreams); closeAll(envelopedDataItems);
        closeAll(recipientInfoList); closeAll(encryptedContentInfoStreams);
        closeAll(contentEncryptionAlgorithmStreams);
    }

    // closes every stream in the list
    private static void closeAll(final List<InputStream> input) throws IOException {
        // If one close throws, the loop stops and the remaining streams in the list stay open.
        for (final InputStream s : input) s.close();
    }

    // the cipher algorithm used
    private final CipherAlgorithm algorithm;

    public final List<InputStream> getEncryptedContent() {
        return encryptedContent;
    }

    public final byte[] getEncryptedKey() {
        return encryptedKey;
    }

    public final List<RecipientInfo> getRecipients() {
        return recipients;
    }

    public final CipherAlgorithm getAlgorithm() {
        return algorithm;
    }

    private final List<RecipientInfo> recipients = new ArrayList<>();
    private final byte[] encryptedKey;
    private final List<InputStream> encryptedContent;
}

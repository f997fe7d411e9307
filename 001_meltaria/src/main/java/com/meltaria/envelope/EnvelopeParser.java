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
        final List<InputStream> outerStreams =
            TlvReader.readChildren(input, false);
        final List<InputStream> contentInfoStreams =
            TlvReader.readChildren(outerStreams.get(0), false);
        final List<InputStream> signedDataStreams =
            TlvReader.readChildren(contentInfoStreams.get(1), false);
        final List<InputStream> signedDataItems =
            TlvReader.readChildren(signedDataStreams.get(0), false);

        // process the RecipientInfo
        final List<InputStream> recipientInfoList =
            TlvReader.readChildren(signedDataItems.get(1), false);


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
            final X500Principal alias = new X500Principal(x500PrincipalStream);
            x500PrincipalStream.close();

            // serialNumber
            final int len3 = streams.get(1).read();
            final InputStream serialNumberStream = TlvReader.readValue(streams.get(1),
                                                            len3, false);
            final byte[] serialNumberBytes = new byte[serialNumberStream.available()];
            serialNumberStream.read(serialNumberBytes, 0, serialNumberBytes.length);

            // encryptedKey is inside InputStream streams.get(3)

            // try to construct the recipient info
            final InputStream encryptedKeyStream = streams.get(3);
            this.recipients.add(new RecipientInfo(alias, encryptedKeyStream, new BigInteger(serialNumberBytes)));
            
            encryptedKeyStream.close();

            for (final InputStream str : streams)  str.close();
        }
        final List<InputStream> keyEncriptionAlgorithmIdentifierAndEncryptedKey =
            TlvReader.readChildren(signedDataItems.get(2), false);

        final List<InputStream> keyEncryptionAlgorithmIdentifierStreams =
            TlvReader.readChildren(keyEncriptionAlgorithmIdentifierAndEncryptedKey.get(1), true);

        // is it a DES encryption?
        final byte[] keyEncryptionOid =
            TlvReader.readAll(keyEncryptionAlgorithmIdentifierStreams.get(0)).toByteArray();
        boolean desKey =
            SecureConstants.DES.getEncoded().length == keyEncryptionOid.length;
        for (int i = 0; desKey && i < keyEncryptionOid.length; i++) {
            if (keyEncryptionOid[i] != SecureConstants.DES
                .getEncoded()[i]) {
                desKey = false;
            }
        }
        // DES when the identifier matches, AES otherwise
        this.algorithm =
            desKey ? CipherAlgorithm.DES : CipherAlgorithm.AES;

        // the second element of keyEncryptionAlgorithmIdentifierStreams holds
        // an octet string, so we have to read its tag and then its content
        final InputStream keyStreams = keyEncryptionAlgorithmIdentifierStreams.get(1);
        final int encryptedKeyTag = keyStreams.read();
        final InputStream encryptedKeyStreams = TlvReader.readValue(keyStreams, encryptedKeyTag, false);
        final byte[] encryptedKeyBytes = TlvReader.readAll(encryptedKeyStreams).toByteArray();
        this.encryptedKey = encryptedKeyBytes;

        this.encryptedContent = TlvReader.readChildren(keyEncriptionAlgorithmIdentifierAndEncryptedKey.get(2), false);

        // now close everything
        closeAll(outerStreams); closeAll(contentInfoStreams); closeAll(signedDataStreams); closeAll(signedDataItems);
        closeAll(recipientInfoList); closeAll(keyEncriptionAlgorithmIdentifierAndEncryptedKey);
        closeAll(keyEncryptionAlgorithmIdentifierStreams);
    }

    // closes every stream in the list
    private static void closeAll(final List<InputStream> input) throws IOException {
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

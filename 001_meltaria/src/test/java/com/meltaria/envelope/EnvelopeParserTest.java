/*
 * Builds real CMS envelopes with Bouncy Castle and checks that EnvelopeParser reads the recipient,
 * the cipher and the encrypted pieces from them. It also checks that the session key unwrapped on
 * the secure element decrypts those pieces back to the message. A second test checks that
 * TlvReader throws EOFException on truncated input.
 */
package com.meltaria.envelope;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.meltaria.SecureElementStandIn;
import com.meltaria.crypto.TlvReader;
import com.meltaria.secureelement.SecureElementKey;
import com.meltaria.secureelement.SecureElementProvider;
import com.meltaria.secureelement.hardware.SecureElementDevice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

public class EnvelopeParserTest {

    @Test
    public void readsDesAndAesEnvelopesThatTheElementDecrypts() throws Exception {
        // Added globally and left installed; a second addProvider call for the same name is
        // ignored.
        Security.addProvider(new BouncyCastleProvider());
        final SecureElementStandIn element = new SecureElementStandIn();
        try {
            final X500Principal name = new X500Principal("CN=Recipient, O=Meltaria");
            // A self-signed certificate: issuer and subject are the same name, the serial is 4711,
            // it is valid for 86400000 ms (one day), and it is signed with the element's own
            // private key, so the recipient info carries that name and serial.
            final X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                    name, BigInteger.valueOf(4711), new Date(), new Date(System.currentTimeMillis() + 86400000L), name, element.keys.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(element.keys.getPrivate())));
            final byte[] message = new byte[2500];
            Arrays.fill(message, (byte) 'm');
            // Initialised once with a key that has only a device, a label and an index, so every
            // unwrap in the loop is done by the element process.
            final Cipher unwrap = Cipher.getInstance("RSA/ECB/PKCS1Padding", new SecureElementProvider());
            unwrap.init(Cipher.UNWRAP_MODE,
                    new SecureElementKey(null, new SecureElementDevice(element.link), SecureElementStandIn.LABEL, SecureElementStandIn.INDEX));

            for (final ASN1ObjectIdentifier algorithm : new ASN1ObjectIdentifier[] {CMSAlgorithm.DES_EDE3_CBC, CMSAlgorithm.AES256_CBC}) {
                final CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
                generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certificate));
                final byte[] envelope = generator.generate(new CMSProcessableByteArray(message),
                        new JceCMSContentEncryptorBuilder(algorithm).build()).getEncoded();

                final EnvelopeParser parser = new EnvelopeParser(new ByteArrayInputStream(envelope));
                final RecipientInfo recipient = parser.getRecipients().get(0);
                assertEquals(name, recipient.getIssuer());
                assertEquals(BigInteger.valueOf(4711), recipient.getSerialNumber());
                assertEquals(algorithm == CMSAlgorithm.DES_EDE3_CBC ? CipherAlgorithm.DES : CipherAlgorithm.AES, parser.getAlgorithm());
                // With PKCS5 padding the 2500-byte message encrypts to 2504 bytes under the 8-byte
                // DES block and to 2512 bytes under the 16-byte AES block; both come back as three
                // pieces.
                assertEquals(3, parser.getEncryptedContent().size());

                final Key key = unwrap.unwrap(recipient.getWrappedKey(), parser.getAlgorithm().getName(), Cipher.SECRET_KEY);
                final Cipher content = Cipher.getInstance(parser.getAlgorithm().getTransformation());
                // The bytes from getEncryptedKey are used as the CBC initialisation vector.
                content.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(parser.getEncryptedKey()));
                final ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
                // The pieces are joined in order before a single doFinal, so they must be the
                // consecutive parts of the ciphertext.
                for (final InputStream chunk : parser.getEncryptedContent()) {
                    chunk.transferTo(encrypted);
                }
                assertArrayEquals(message, content.doFinal(encrypted.toByteArray()));
            }
        } finally {
            element.stop();
        }
    }

    @Test
    public void rejectsATruncatedElement() {
        // The header 30 05 asks for five value bytes but only two follow, so the length check
        // throws.
        assertThrows(EOFException.class, () -> TlvReader.readChildren(new ByteArrayInputStream(new byte[] {0x30, 0x05, 0x02, 0x01}), false));
        // With indefinite length 80, the inner element 02 01 05 is read in full, then the next tag
        // read hits the end before any 00 00 end marker.
        assertThrows(EOFException.class, () -> TlvReader.readChildren(new ByteArrayInputStream(new byte[] {0x30, (byte) 0x80, 0x02, 0x01, 0x05}), false));
    }
}

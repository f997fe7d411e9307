/*
 * Exercises SecureElementProvider's SHA1withRSA signature and its RSA PKCS1 unwrap with two kinds
 * of SecureElementKey: one sends the work to the script process and one holds the RSA private key
 * itself. Results are checked against the JDK's own providers. The element, the provider and the
 * keys are built once for the class and shared by every test.
 */
package com.meltaria.secureelement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.meltaria.SecureElementStandIn;
import com.meltaria.secureelement.hardware.SecureElementDevice;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SecureElementProviderTest {

    private static final byte[] MESSAGE = "Meet at noon".getBytes(StandardCharsets.UTF_8);
    private static SecureElementStandIn element;
    private static SecureElementProvider provider;
    private static PublicKey publicKey;
    private static SecureElementKey onElement;
    private static SecureElementKey ownKey;

    @BeforeClass
    public static void start() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        // Not registered with Security; every lookup passes this instance explicitly.
        provider = new SecureElementProvider();
        element = new SecureElementStandIn();
        publicKey = element.keys.getPublic();
        // It has no RSA key but a device, a label and an index, so its operations run on the
        // element.
        onElement = new SecureElementKey(null, new SecureElementDevice(element.link), SecureElementStandIn.LABEL, SecureElementStandIn.INDEX);
        // It holds the pair's private key and no device, so the provider computes locally with the
        // same key the element holds.
        ownKey = new SecureElementKey((RSAPrivateKey) element.keys.getPrivate(), null, null, (byte) 0);
    }

    @AfterClass
    public static void stop() {
        element.stop();
    }

    private static byte[] sign(final PrivateKey key, final byte[] message) throws Exception {
        final Signature signature = Signature.getInstance("SHA1withRSA", provider);
        signature.initSign(key);
        signature.update(message);
        return signature.sign();
    }

    private static boolean verify(final byte[] message, final byte[] signed) throws Exception {
        final Signature signature = Signature.getInstance("SHA1withRSA", provider);
        signature.initVerify(publicKey);
        signature.update(message);
        return signature.verify(signed);
    }

    @Test
    public void signsOnTheElementAndWithTheKeysOwnRsaKey() throws Exception {
        final Signature jdk = Signature.getInstance("SHA1withRSA", "SunRsaSign");
        jdk.initVerify(publicKey);
        jdk.update(MESSAGE);
        assertTrue(jdk.verify(sign(onElement, MESSAGE)));
        // Signature.verify resets the object to its state after initVerify, so the message is fed
        // again before the second check.
        jdk.update(MESSAGE);
        assertTrue(jdk.verify(sign(ownKey, MESSAGE)));
        // Compared ignoring case, since the registered name may be spelled SHA1WithRSA.
        assertTrue("SHA1WithRSA".equalsIgnoreCase(provider.getService("Signature", "SHA1withRSA").getAlgorithm()));
    }

    @Test
    public void verifiesBothKindsOfSignature() throws Exception {
        assertTrue(verify(MESSAGE, sign(onElement, MESSAGE)));
        assertTrue(verify(MESSAGE, sign(ownKey, MESSAGE)));
        assertFalse(verify("Meet at one".getBytes(StandardCharsets.UTF_8), sign(onElement, MESSAGE)));
    }

    @Test
    public void unwrapsOnTheElementAndWithAPlainKey() throws Exception {
        // A 32-byte AES key, the SHA-256 digest of the message.
        final SecretKey sessionKey = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(MESSAGE), "AES");
        final Cipher wrap = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        wrap.init(Cipher.WRAP_MODE, publicKey);
        final byte[] wrapped = wrap.wrap(sessionKey);

        final Cipher unwrap = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
        unwrap.init(Cipher.UNWRAP_MODE, onElement);
        assertArrayEquals(sessionKey.getEncoded(), unwrap.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded());
        // The same Cipher, re-initialised with the plain RSA private key, must give the same
        // session key.
        unwrap.init(Cipher.UNWRAP_MODE, element.keys.getPrivate());
        assertArrayEquals(sessionKey.getEncoded(), unwrap.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded());
    }

    @Test
    public void rejectsAnUnknownKeyAPublicKeyAndAWrappedKeyOfAnotherType() throws Exception {
        final SecureElementKey unknown = new SecureElementKey(null, new SecureElementDevice(element.link), "other", (byte) 2);
        final SignatureException refused = assertThrows(SignatureException.class, () -> sign(unknown, MESSAGE));
        // The key file has no entry for label "other" and index 2; the element's refusal status
        // arrives as the cause's message, wrapped in a SignatureException.
        assertTrue(refused.getCause().getMessage().endsWith("6A88"));

        final Cipher unwrap = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
        // A public key is refused at init.
        assertThrows(InvalidKeyException.class, () -> unwrap.init(Cipher.UNWRAP_MODE, publicKey));
        unwrap.init(Cipher.UNWRAP_MODE, onElement);
        // Asking for a private key type fails even with a valid element key; 256 bytes is the
        // length of an RSA-2048 block.
        assertThrows(InvalidKeyException.class, () -> unwrap.unwrap(new byte[256], "RSA", Cipher.PRIVATE_KEY));
        unwrap.init(Cipher.UNWRAP_MODE, unknown);
        // For the unknown key, the element's failure comes out of unwrap as an
        // InvalidKeyException.
        assertThrows(InvalidKeyException.class, () -> unwrap.unwrap(new byte[256], "AES", Cipher.SECRET_KEY));
    }
}

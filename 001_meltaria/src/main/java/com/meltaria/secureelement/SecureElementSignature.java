/*
 * Provides SHA-1 with RSA signatures. Update calls feed a SHA-1 digest, and sign or verify put
 * digestInfoPrefix in front of the resulting hash. Signing goes to the secure element when the
 * SecureElementKey holds no RSA key; otherwise it encrypts with that key in a software RSA Cipher.
 * Verifying always decrypts with the public key in that Cipher. Init resets the digest, and sign
 * or verify consume it, so data has to be fed between the two.
 */
package com.meltaria.secureelement;

import com.meltaria.secureelement.hardware.SecureElementInterface;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * This provider will make the Java Signature class work with
 * a device's secure element
 */
public final class SecureElementSignature extends SignatureSpi {


    private byte keyIndex;

	private SecureElementInterface secureElement = null;
	private String keyLabel = null;
	private final Cipher rsaCipher;
	private final MessageDigest digest;

	public SecureElementSignature() throws NoSuchAlgorithmException, NoSuchPaddingException {
		rsaCipher = Cipher.getInstance("RSA");
		digest = MessageDigest.getInstance("SHA1");
	}

	@Override
	protected final Object engineGetParameter(String param) {
		throw new UnsupportedOperationException("Not supported yet; param was: " + param);
	}

	@Override
	protected final void engineInitSign(PrivateKey key) throws InvalidKeyException {

		// Clearing secureElement means a key carrying an RSA key signs in software, even after an
		// earlier init with a secure element key.
		digest.reset();
		secureElement = null;

		if(!(key instanceof SecureElementKey)) {
			throw new InvalidKeyException("The key was not an instance of " + SecureElementKey.class.getSimpleName());
		}

		final RSAPrivateKey rsaKey = ((SecureElementKey)key).getRsaKey();

		// A null RSA key is what selects the secure element; the element itself then has to be
		// non-null.
		if(rsaKey == null) {
			final SecureElementInterface element = ((SecureElementKey)key).getSecureElement();
			if(element == null) {
				throw new NullPointerException("The RSAPrivateKey and secureElementInterface were both NULL!!");
			}

			this.secureElement = element;
			this.keyLabel = ((SecureElementKey)key).getKeyLabel();
			this.keyIndex = ((SecureElementKey)key).getKeyIndex(); 
		} else
			rsaCipher.init(Cipher.ENCRYPT_MODE, rsaKey);
	}

	@Override
	protected final void engineInitVerify(PublicKey key) throws InvalidKeyException {
		digest.reset();
		rsaCipher.init(Cipher.DECRYPT_MODE, key);
	}

	@Override
	protected final void engineSetParameter(String param, Object value) {
		throw new UnsupportedOperationException("Not supported yet; param was: " + param);
	}

	@Override
	protected final byte[] engineSign() throws SignatureException {

		// SHA-1 gives 20 bytes, so digestInfo is the 15-byte prefix plus 20, which is 35 bytes.
		byte[] hash = digest.digest();
		byte[] digestInfo = new byte[digestInfoPrefix.length + hash.length];
		System.arraycopy(digestInfoPrefix, 0, digestInfo, 0, digestInfoPrefix.length);
		System.arraycopy(hash, 0, digestInfo, digestInfoPrefix.length, hash.length);

		byte[] signature = null;
		if (secureElement != null) {
			try {
				// PKCS#1 type 1 padding of the DigestInfo to 256 bytes
				final byte[] padding = new byte[256];
				// With 35 bytes of DigestInfo the block is laid out as follows: byte 0 is 0, byte
				// 1 is 1, bytes 2 to 219 are 0xFF, byte 220 is 0, and bytes 221 to 255 hold the
				// DigestInfo.
				System.arraycopy(digestInfo, 0, padding, padding.length - digestInfo.length, digestInfo.length);
				padding[0] = 0;
				padding[1] = 1;
				for (int i = 2; i < (padding.length - digestInfo.length - 1); i++) {
					padding[i] = (byte) 0xFF;
				}
				padding[padding.length - digestInfo.length - 1] = 0;
				secureElement.prepareSign(padding);
				signature = secureElement.sign(keyLabel, keyIndex);
			} catch (Exception e) {
				throw new SignatureException("Could not sign", e);
			}
		} else {
			try {
				// The software path hands rsaCipher the DigestInfo without the manual padding
				// built above.
				signature = rsaCipher.doFinal(digestInfo);
			} catch (IllegalBlockSizeException e) {
				throw new SignatureException("Could not sign", e);
			} catch (BadPaddingException e) {
				throw new SignatureException("Could not sign", e);
			}
		}

		return signature;
	}

	@Override
	protected final void engineUpdate(byte b) {
		digest.update(b);
	}

	@Override
	protected final void engineUpdate(byte[] b, int off, int len) {
		digest.update(b, off, len);
	}

	@Override
	protected final boolean engineVerify(byte[] sigBytes) {
		boolean valid = false;
		try {
			byte[] hash = digest.digest();
			rsaCipher.update(sigBytes);
			byte[] decryptedSigBytes = rsaCipher.doFinal();
			// A block that still begins with 0x01 has its 0xFF run skipped. The pre-increment
			// steps past the zero after that run, and 255 minus that index is what remains of a
			// 255-byte block. For example, 0x01, 218 bytes of 0xFF and 0x00 leave 35 bytes
			// starting at index 220.
			if(decryptedSigBytes[0] == 0x01) {
				int beginDigestIndex = 1;
				while(decryptedSigBytes[beginDigestIndex] == (byte) 0xFF)
					++beginDigestIndex;
				byte[] fixedDecryptedSigBytes = new byte[255 - ++beginDigestIndex];
				System.arraycopy(decryptedSigBytes, beginDigestIndex, fixedDecryptedSigBytes, 0, fixedDecryptedSigBytes.length);
				decryptedSigBytes = fixedDecryptedSigBytes;
			}
			byte[] digestInfo = Arrays.copyOf(digestInfoPrefix, digestInfoPrefix.length + hash.length);
			System.arraycopy(hash, 0, digestInfo, digestInfoPrefix.length, hash.length);
			// A mismatch, or a block-size or padding failure in doFinal, returns false rather than
			// throwing.
			valid = Arrays.equals(digestInfo, decryptedSigBytes);
		} catch (IllegalBlockSizeException e) {
		} catch (BadPaddingException e) {
		}
		return valid;
	}

	/**
	 * These 15 bytes go in front of the hash in both sign and verify, so both paths compare
	 * against the same layout.
	 */
	public static final byte[] digestInfoPrefix =
		new byte[] {0x30, 0x21, 0x30, 0x9, 0x06, 0x05, 0x2B, 0xE, 0x03, 0x02,
		0x1a, 0x05, 0x00, 0x04, 0x14};
	

}

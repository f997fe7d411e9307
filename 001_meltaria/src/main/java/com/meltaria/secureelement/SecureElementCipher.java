/*
 * Implements the JCE cipher service for key unwrapping only. engineInit with a private key chooses
 * either a secure element or a software RSA Cipher, and engineUnwrap recovers a secret key through
 * whichever was chosen. Every other engine method throws UnsupportedOperationException, so
 * encrypt, decrypt and update on a Cipher backed by this class fail. The choice is kept in
 * secureElement, keyLabel and keyIndex, which init writes and unwrap reads, so init has to come
 * first.
 */
package com.meltaria.secureelement;

import com.meltaria.secureelement.hardware.SecureElementInterface;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class SecureElementCipher extends CipherSpi {

	/**
	 * Non-null only after init with a SecureElementKey; unwrap uses it to choose between the
	 * secure element and rsaCipher.
	 */
	private SecureElementInterface secureElement = null;
	private String keyLabel;
        private byte keyIndex;

	private final Cipher rsaCipher;

	public SecureElementCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
		rsaCipher = Cipher.getInstance("RSA");
	}

	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
		throw new UnsupportedOperationException("Not supported yet.");
        }

	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) {
		throw new UnsupportedOperationException("Not supported yet.");
        }

	@Override
	protected int engineGetBlockSize() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	protected byte[] engineGetIV() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {

		if(!(key instanceof PrivateKey)) {
			throw new InvalidKeyException("Oh no!  The key was not of type " + PrivateKey.class.getSimpleName());
		}

		// Cleared first so that a later init with a plain private key no longer routes to a secure
		// element chosen by an earlier init.
		secureElement = null;
		// A SecureElementKey never reaches rsaCipher, even when it carries an RSA key, so its
		// secure element has to be non-null.
		if(key instanceof SecureElementKey) {
			final SecureElementInterface element = ((SecureElementKey)key).getSecureElement();
			if(element == null) {
				throw new NullPointerException("The RSAPrivateKey and SigningKeyInterface were both NULL!!");
			}

			this.secureElement = element;
			this.keyLabel = ((SecureElementKey)key).getKeyLabel();
                        this.keyIndex = ((SecureElementKey)key).getKeyIndex();
		} else
			rsaCipher.init(opmode, key, random);
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	protected void engineSetMode(String mode) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	protected void engineSetPadding(String padding) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
			throws InvalidKeyException, NoSuchAlgorithmException {

		// Only secret keys are accepted; any other type is rejected before either path runs.
		if(wrappedKeyType != Cipher.SECRET_KEY)
			throw new InvalidKeyException("The wrapped key cannot be of type " + wrappedKeyType);

		Key key;

		if(secureElement == null)
			key = rsaCipher.unwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);

		else {
			// The key takes 32 bytes for every algorithm except DESede, which takes 24. The
			// algorithm name has to be non-null on this path, because equalsIgnoreCase is called
			// on it.
			int size = 32;
			if(wrappedKeyAlgorithm.equalsIgnoreCase("DESede")) {
				size = 24;
			}

			key = null;

			try {
				// The wrapped bytes are loaded first; decrypt then runs with the label and index
				// stored by init.
				secureElement.prepareDecrypt(wrappedKey);
				byte[] keyval = new byte[size];
				byte[] output = secureElement.decrypt(keyLabel, keyIndex);
				// Keeps the last size bytes of the output, so a 256-byte output with a 32-byte key
				// gives bytes 224 to 255. An output shorter than size throws, and the catch below
				// reports it as InvalidKeyException.
				System.arraycopy(output, output.length - size, keyval, 0, size);
				key = new SecretKeySpec(keyval, 0, keyval.length, wrappedKeyAlgorithm);
			} catch(InvalidKeyException ike) {
				throw ike;
			} catch(NoSuchAlgorithmException nsae) {
				throw nsae;
			} catch(Exception e) {
				throw new InvalidKeyException("Could not unwrap the key", e);
			}
		}

		return key;
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}

/*
 * A PrivateKey that carries either a software RSA key or a secure element handle with a label and
 * index. SecureElementSignature uses the element only when getRsaKey returns null.
 * SecureElementCipher uses the element whenever the key is of this type. getEncoded always throws,
 * so nothing can take this key's encoded bytes.
 */
package com.meltaria.secureelement;

import com.meltaria.secureelement.hardware.SecureElementInterface;

import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;

public final class SecureElementKey implements PrivateKey {


	private RSAPrivateKey rsaKey;
	private SecureElementInterface secureElement;
	private String keyLabel;
	private byte keyIndex;

	public SecureElementKey(final RSAPrivateKey rsaKey, final SecureElementInterface secureElement, final String keyLabel, final byte keyIndex) {
		this.rsaKey = rsaKey;
		this.secureElement = secureElement;
		this.keyLabel = keyLabel;
		this.keyIndex = keyIndex;
	}

	public final RSAPrivateKey getRsaKey() {
		return rsaKey;
	}

	public final String getKeyLabel() {
		return keyLabel;
	}

	public final SecureElementInterface getSecureElement() {
		return secureElement;
	}

	public final byte getKeyIndex() {
		return keyIndex;
	}

	@Override
	public final String getAlgorithm() {
		return "RSA";
	}

	@Override
	public final byte[] getEncoded() {
		throw new UnsupportedOperationException("My super key supported yet.");
	}

	@Override
	public final String getFormat() {
		return "SecureElement-hardware";
	}
}

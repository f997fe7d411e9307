package com.meltaria.secureelement.hardware;

/**
 * A secure element that holds RSA private keys: the bytes are prepared first, then the element
 * runs the private-key operation with the key of that label and index.
 */
public interface SecureElementInterface {

    /**
     * Each prepare sets the bytes that the following decrypt or sign works on.
     */
    void prepareDecrypt(byte[] data) throws Exception;

    byte[] decrypt(String keyLabel, byte keyIndex) throws Exception;

    void prepareSign(byte[] data) throws Exception;

    byte[] sign(String keyLabel, byte keyIndex) throws Exception;
}

package com.meltaria.crypto;

/**
 * The JCE names of the content ciphers of an S/MIME envelope.
 */
public final class CipherNames {

    public static final String AES_ALGORITHM = "AES";
    /**
     * Both transformations are CBC with PKCS5 padding, so decrypting also needs the IV.
     */
    public static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    public static final String DES_ALGORITHM = "DESede";
    public static final String DES_TRANSFORMATION = "DESede/CBC/PKCS5Padding";

    private CipherNames() {
    }
}

/*
 * Shares one Bouncy Castle object identifier constant, des-ede3-cbc, in a class that cannot be
 * instantiated.
 */
package com.meltaria.crypto.constants;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public final class SecureConstants {

    /**
     * des-ede3-cbc
     */
    public static final ASN1ObjectIdentifier DES = new ASN1ObjectIdentifier("1.2.840.113549.3.7");

    private SecureConstants() {
    }
}

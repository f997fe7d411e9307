package com.meltaria.secureelement;

import java.security.Provider;
import java.security.Security;

/**
 * A JCE provider that uses bouncycastle to provide defaults and then
 * adds in secure element providers for signature and cipher.
 *
 */
public final class SecureElementProvider extends Provider {

    /**
     * The "BC" provider must be installed; otherwise Security.getProvider returns null and keySet
     * throws NullPointerException.
     */
    public SecureElementProvider() {
        super(SecureElementProvider.class.getSimpleName(), 1.0,
              "Secure Element Provider");
        
        // first put in all the entries of the bouncycastle provider
        final Provider bcProvider = Security.getProvider("BC");
        // Entries are copied first so the puts below replace bouncycastle's entries of the same
        // name.
        for (final Object key : bcProvider.keySet()) {
            put(key, bcProvider.get(key));
        }

        // now add in the cipher and signature, in place of bouncycastle's
        put("Cipher.RSA/ECB/PKCS1Padding", SecureElementCipher.class.getName());

        // Maps the lowercase-w name to the SHA1WithRSA entry below.
        put("Alg.Alias.Signature.SHA1withRSA", "SHA1WithRSA");

        put("Signature.SHA1WithRSA", SecureElementSignature.class.getName());
        put("Signature.SHA1WithRSAEncryption", SecureElementSignature.class.getName());
    }

}

/*
 * Pairs each content cipher that EnvelopeParser can choose with its algorithm name and
 * transformation from CipherNames. DES is chosen only on an exact identifier match; every other
 * identifier selects AES.
 */
package com.meltaria.envelope;

import com.meltaria.crypto.CipherNames;

public enum CipherAlgorithm {

    AES(CipherNames.AES_ALGORITHM, CipherNames.AES_TRANSFORMATION),
    DES(CipherNames.DES_ALGORITHM, CipherNames.DES_TRANSFORMATION);

    private CipherAlgorithm(final String name, final String transformation) {
        this.name = name;
        this.transformation = transformation;
    }

    public final String getName() {
        return name;
    }

    public final String getTransformation() {
        return transformation;
    }

    private final String name;
    private final String transformation;
}

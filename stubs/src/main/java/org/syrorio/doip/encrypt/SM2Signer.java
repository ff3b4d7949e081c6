package org.syrorio.doip.encrypt;

import org.zz.gmhelper.SM2KeyPair;

/** Stand-in for the maker's SM2 signer: it holds the key pair its clients are given. */
public class SM2Signer {
    final SM2KeyPair keyPair;

    public SM2Signer(SM2KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    public SM2Signer(SM2KeyPair keyPair, boolean signRequest, boolean verifyResponse) {
        this(keyPair);
    }
}

package org.syrorio.sc.boundry;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.zz.gmhelper.SM2KeyPair;

/** Stand-in for the contract engine's entry: the hosted contract's SM2 key pair, one per process. */
public class JavaScriptEntry {
    private static SM2KeyPair keyPair;

    public static synchronized SM2KeyPair getKeyPair() {
        if (keyPair == null) {
            X9ECParameters sm2 = GMNamedCurves.getByName("sm2p256v1");
            BigInteger d = new BigInteger(256, new SecureRandom()).mod(sm2.getN().subtract(BigInteger.ONE))
                    .add(BigInteger.ONE);
            keyPair = new SM2KeyPair(sm2.getG().multiply(d).normalize(), d);
        }
        return keyPair;
    }
}

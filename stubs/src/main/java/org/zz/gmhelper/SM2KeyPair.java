package org.zz.gmhelper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;

/** Stand-in for the SM2 key pair of the gmhelper library, read with BouncyCastle. */
public class SM2KeyPair {
    public final ECPoint publicKey;
    public final BigInteger privateKey;

    public SM2KeyPair(ECPoint publicKey, BigInteger privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    /** Reads the hex "publicKey" (an uncompressed point) and "privateKey" of a JSON object. */
    public static SM2KeyPair fromJson(String json) {
        JsonObject jo = JsonParser.parseString(json).getAsJsonObject();
        ECPoint point = GMNamedCurves.getByName("sm2p256v1").getCurve()
                .decodePoint(Hex.decode(jo.get("publicKey").getAsString()));
        return new SM2KeyPair(point, new BigInteger(jo.get("privateKey").getAsString(), 16));
    }
}

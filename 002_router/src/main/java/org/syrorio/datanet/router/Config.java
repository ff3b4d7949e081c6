package org.syrorio.datanet.router;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.encoders.Hex;

/**
 * The router's JSON config: name, prefix, ip, port, scheme, strategy, bindRepo, flex, and the
 * optional upperIP, upperPort, cluster and nodeID.
 */
public class Config {
    private final JsonObject json;

    public Config(JsonObject json) {
        this.json = json;
    }

    public static class NodeInfo {
        public String nodeID;
        public String routerURI;
    }

    public String getPrefix() {
        return json.get("prefix").getAsString();
    }

    public String getScheme() {
        return json.get("scheme").getAsString();
    }

    public String getStrategy() {
        return json.has("strategy") ? json.get("strategy").getAsString() : "";
    }

    /** Throws when no upper router is configured. */
    public String getUpperIP() {
        return json.get("upperIP").getAsString();
    }

    public int getUpperPort() {
        return json.get("upperPort").getAsInt();
    }

    public JsonObject getRouterBaseInfo() {
        JsonObject info = new JsonObject();
        info.add("address", json.get("ip"));
        info.add("port", json.get("port"));
        return info;
    }

    /** A new object on each call, so callers may add to it. */
    public JsonObject getRootRouterInfo() {
        JsonObject info = new JsonObject();
        info.add("name", json.get("name"));
        info.addProperty("doId", getPrefix());
        info.addProperty("address", json.get("ip").getAsString() + ":" + json.get("port").getAsString());
        return info;
    }

    /** Null when the router is not part of a cluster. */
    public List<NodeInfo> getCluster() {
        if (!json.has("cluster")) return null;
        return new Gson().fromJson(json.get("cluster"), new TypeToken<List<NodeInfo>>() {}.getType());
    }

    public String getCurrentNodeID() {
        return json.get("nodeID").getAsString();
    }

    public boolean enableBindRepo() {
        return json.has("bindRepo") && json.get("bindRepo").getAsBoolean();
    }

    public boolean enableFlex() {
        return json.has("flex") && json.get("flex").getAsBoolean();
    }

    /**
     * Checks an SM2 signature (DER, hex) of data's UTF-8 bytes with the default user id, against a
     * public key given as an uncompressed point in hex. False on any error.
     */
    public static boolean verify(String pubKeyHex, String data, String signatureHex) {
        try {
            X9ECParameters sm2 = GMNamedCurves.getByName("sm2p256v1");
            ECDomainParameters domain = new ECDomainParameters(sm2.getCurve(), sm2.getG(), sm2.getN(), sm2.getH());
            SM2Signer signer = new SM2Signer();
            signer.init(false, new ECPublicKeyParameters(sm2.getCurve().decodePoint(Hex.decode(pubKeyHex)), domain));
            byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
            signer.update(bytes, 0, bytes.length);
            return signer.verifySignature(Hex.decode(signatureHex));
        } catch (Exception e) {
            return false;
        }
    }
}

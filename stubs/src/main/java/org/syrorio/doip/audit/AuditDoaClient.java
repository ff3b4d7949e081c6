package org.syrorio.doip.audit;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.audit.client.AuditIrpClient;
import org.syrorio.doip.encrypt.SM2Signer;
import org.syrorio.doip.endpoint.client.ClientConfig;

/**
 * Stand-in for the maker's DO access client: resolves a DOID at the router and hands back a
 * connected DOIP client of its repository, the same client for the same address.
 */
public class AuditDoaClient {
    private final AuditIrpClient irpClient;
    private final SM2Signer signer;
    private final Map<String, AuditDoipClient> clients = new HashMap<>();

    public AuditDoaClient(String doId, EndpointConfig config, SM2Signer signer) {
        this.irpClient = new AuditIrpClient(config);
        this.signer = signer;
    }

    public synchronized AuditDoipClient convertDoidToRepo(String doid) {
        JsonObject values = irpClient.resolve(doid).handleValues;
        if (values.has("repoInfo")) {
            values = JsonParser.parseString(values.get("repoInfo").getAsString()).getAsJsonObject();
        }
        String address = values.get("address").getAsString();
        AuditDoipClient client = clients.get(address);
        if (client == null || !client.isConnected()) {
            client = new AuditDoipClient(null, signer);
            client.connect(ClientConfig.fromUrl(address, values.has("version") ? values.get("version").getAsString() : null));
            clients.put(address, client);
        }
        return client;
    }
}

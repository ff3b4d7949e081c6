/*
 * Lazily connects one IrpRouterClientImpl to config.routerURI and sends opCode 11 for each
 * resolve. After a failure it drops the client so the next call reconnects. On a code-1 answer it
 * returns the values as a StateInfoBase.
 */
package org.syrorio.doip.audit.client;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.irp.client.IrpRouterClientImpl;
import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.core.IrpRequest;
import org.syrorio.irp.irplib.core.IrpResponse;
import org.syrorio.irp.stateinfo.StateInfoBase;

/** Stand-in for the maker's IRP client of an endpoint: resolves DOIDs at the endpoint's router. */
public class AuditIrpClient {
    private final EndpointConfig config;
    private IrpRouterClientImpl client;

    public AuditIrpClient(EndpointConfig config) {
        this.config = config;
    }

    public EndpointConfig getEndpointInfo() {
        return config;
    }

    /** Any answer other than code 1 throws with the router's message. */
    public synchronized StateInfoBase resolve(String doid) {
        IrpMessage response;
        try {
            if (client == null || !client.isConnected()) {
                client = new IrpRouterClientImpl(config.getDoId(), config.routerURI, null);
                client.connect();
            }
            response = client.sendMessage(new IrpRequest(11, doid, null));
        } catch (Exception e) {
            client = null;
            throw new IllegalStateException("cannot reach the router " + config.routerURI, e);
        }
        if (response.header.responseCode != 1) {
            byte[] message = response instanceof IrpResponse ? ((IrpResponse) response).responseMessage : null;
            throw new IllegalStateException("resolve " + doid + " failed: "
                    + (message == null ? "code " + response.header.responseCode : new String(message, StandardCharsets.UTF_8)));
        }
        StateInfoBase state = new StateInfoBase();
        state.setIdentifier(doid);
        state.setHandleValues(new Gson().toJsonTree(response.getDoidValuesByMap()).getAsJsonObject());
        return state;
    }
}

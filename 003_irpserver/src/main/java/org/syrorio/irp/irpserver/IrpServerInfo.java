package org.syrorio.irp.irpserver;

/** Who the IRP server is and the port it listens on. */
public class IrpServerInfo {
    public final String serverId;
    public final String description;
    public final int port;

    public IrpServerInfo(String serverId, String description, int port) {
        this.serverId = serverId;
        this.description = description;
        this.port = port;
    }
}

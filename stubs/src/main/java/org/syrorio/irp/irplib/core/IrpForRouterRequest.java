package org.syrorio.irp.irplib.core;

/** Stand-in for the maker's request of a child router proving itself (opCode 800). */
public class IrpForRouterRequest extends IrpMessage {
    public String pubkey;
    public String name;
    public String signInfo;

    public IrpForRouterRequest(String pubkey, String name, String signInfo) {
        header.opCode = 800;
        this.pubkey = pubkey;
        this.name = name;
        this.signInfo = signInfo;
    }
}

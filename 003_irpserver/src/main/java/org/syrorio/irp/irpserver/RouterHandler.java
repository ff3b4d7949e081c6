package org.syrorio.irp.irpserver;

import org.syrorio.irp.irplib.core.IrpMessage;

/** The operations a router offers its child routers and listing clients. */
public interface RouterHandler {
    IrpMessage verifyChildRouter(IrpMessage request);

    IrpMessage queryIdentifierByOffset(IrpMessage request);
}

package org.syrorio.irp.irpserver;

import org.syrorio.irp.irplib.core.IrpMessage;

/** The DOID operations of an identifier resolution server. */
public interface IrsHandler {
    IrpMessage doidResolve(IrpMessage request);

    IrpMessage createDOID(IrpMessage request);

    IrpMessage batchCreateDOID(IrpMessage request);

    IrpMessage updateDOID(IrpMessage request);

    IrpMessage deleteDOID(IrpMessage request);
}

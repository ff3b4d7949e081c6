/*
 * Declares the twelve IRP operations, each mapping one request message to its response message;
 * IrpRequestHandlerImplTest checks over TCP which opCodes reach which method.
 */
package org.syrorio.irp.irpserver;

import org.syrorio.irp.irplib.core.IrpMessage;

/** The IRP operations that IrpRequestHandlerImpl dispatches to by opCode. */
public interface IrpHandler {
    /**
     * The test expects opCode 110 to reach this method and opCode 120 to reach batchCreateDOID.
     */
    IrpMessage createDOID(IrpMessage request);

    IrpMessage batchCreateDOID(IrpMessage request);

    IrpMessage deleteDOID(IrpMessage request);

    IrpMessage deletePrefix(IrpMessage request);

    IrpMessage updateDOID(IrpMessage request);

    IrpMessage updatePrefix(IrpMessage request);

    IrpMessage queryIdentifierByOffset(IrpMessage request);

    /**
     * The test expects both opCode 11 and opCode 121 to reach this one method.
     */
    IrpMessage resolveDOID(IrpMessage request);

    IrpMessage verifyIrs(IrpMessage request);

    IrpMessage verifyChildRouter(IrpMessage request);

    IrpMessage resolvePrefix(IrpMessage request);

    IrpMessage createPrefix(IrpMessage request);
}

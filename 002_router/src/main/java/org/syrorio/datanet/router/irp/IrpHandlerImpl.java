/*
 * Routes each IRP operation to one of two handlers given at construction. DOID resolve, create,
 * batch create, update and delete go to the IrsHandler, while child-router verification and offset
 * queries go to the RouterHandler. verifyIrs and the four prefix operations all answer through
 * unsupported.
 */
package org.syrorio.datanet.router.irp;

import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.core.IrpResponse;
import org.syrorio.irp.irpserver.IrpHandler;
import org.syrorio.irp.irpserver.IrsHandler;
import org.syrorio.irp.irpserver.RouterHandler;

/**
 * Joins the router's DOID operations and its router operations into the one IrpHandler that the
 * IRP server dispatches to. The router has no code for the prefix operations nor for verifyIrs.
 */
public class IrpHandlerImpl implements IrpHandler {
    /**
     * Both handlers are fixed at construction; Router.main passes IrsHandlerImpl and
     * IrpRouterServerHandlerImpl.
     */
    private final IrsHandler irsHandler;
    private final RouterHandler routerHandler;

    public IrpHandlerImpl(IrsHandler irsHandler, RouterHandler routerHandler) {
        this.irsHandler = irsHandler;
        this.routerHandler = routerHandler;
    }

    public IrpMessage resolveDOID(IrpMessage request) {
        return irsHandler.doidResolve(request);
    }

    public IrpMessage createDOID(IrpMessage request) {
        return irsHandler.createDOID(request);
    }

    public IrpMessage batchCreateDOID(IrpMessage request) {
        return irsHandler.batchCreateDOID(request);
    }

    public IrpMessage updateDOID(IrpMessage request) {
        return irsHandler.updateDOID(request);
    }

    public IrpMessage deleteDOID(IrpMessage request) {
        return irsHandler.deleteDOID(request);
    }

    public IrpMessage verifyChildRouter(IrpMessage request) {
        return routerHandler.verifyChildRouter(request);
    }

    public IrpMessage queryIdentifierByOffset(IrpMessage request) {
        return routerHandler.queryIdentifierByOffset(request);
    }

    public IrpMessage verifyIrs(IrpMessage request) {
        return unsupported(request);
    }

    public IrpMessage resolvePrefix(IrpMessage request) {
        return unsupported(request);
    }

    public IrpMessage createPrefix(IrpMessage request) {
        return unsupported(request);
    }

    public IrpMessage updatePrefix(IrpMessage request) {
        return unsupported(request);
    }

    public IrpMessage deletePrefix(IrpMessage request) {
        return unsupported(request);
    }

    /**
     * Builds an error response that reuses the request's own op code, with response code 2 and a
     * message naming that op code, so a client can tell which operation was refused.
     */
    private static IrpMessage unsupported(IrpMessage request) {
        return IrpResponse.newErrorResponse(request.header.opCode, 2, "unsupported operation " + request.header.opCode);
    }
}

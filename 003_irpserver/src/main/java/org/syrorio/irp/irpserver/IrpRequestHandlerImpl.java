/*
 * Routes each incoming IRP message to one IrpHandler operation chosen by the numeric opcode in its
 * header, and returns that operation's reply message. setIrpHandler must be called before requests
 * arrive. Unknown opcodes, and any exception thrown inside the dispatch (including a missing
 * handler), turn into an error response with code 2.
 */
package org.syrorio.irp.irpserver;

import io.netty.channel.ChannelHandlerContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.core.IrpResponse;

public class IrpRequestHandlerImpl implements IrpRequestHandler {
    /**
     * The logger is named after NettyIrpListener, so this class's messages show up under that
     * logger's category.
     */
    static Logger logger = LogManager.getLogger(NettyIrpListener.class);
    IrpHandler irpHandler;

    public void setIrpHandler(IrpHandler irpHandler) {
        this.irpHandler = irpHandler;
    }

    @Override
    public IrpMessage onRequest(ChannelHandlerContext ctx, IrpMessage msg) {
        // The header is read outside the try, so a null message or header throws to the caller
        // instead of becoming an error response.
        int opCode = msg.header.opCode;
        IrpMessage res;
        logger.debug("[Call operation] name: " + opCode);
        try {
            switch (opCode) {
                case 110:
                    res = irpHandler.createDOID(msg);
                    break;
                case 120:
                    res = irpHandler.batchCreateDOID(msg);
                    break;
                case 111:
                    res = irpHandler.deleteDOID(msg);
                    break;
                case 215:
                    res = irpHandler.deletePrefix(msg);
                    break;
                case 117:
                    res = irpHandler.updateDOID(msg);
                    break;
                case 214:
                    res = irpHandler.updatePrefix(msg);
                    break;
                case 802:
                    res = irpHandler.queryIdentifierByOffset(msg);
                    break;
                // Opcodes 11 and 121 both fall through to the same resolve call.
                case 11:
                case 121:
                    res = irpHandler.resolveDOID(msg);
                    break;
                case 211:  // check if itself
                    res = irpHandler.verifyIrs(msg);
                    break;
                case 800:
                    res = irpHandler.verifyChildRouter(msg);
                    break;
                case 212:
                    res = irpHandler.resolvePrefix(msg);
                    break;
                case 213:
                    res = irpHandler.createPrefix(msg);
                    break;
                default:
                    logger.debug("Unknown opcode to handler");
                    res = IrpResponse.newErrorResponse(opCode, 2, "Unknown opcode to handler");
            }
        } catch (Exception e) {
            // The caught exception is logged and also printed to standard error. The reply then
            // reuses the unknown-opcode code 2 and its text, so callers cannot tell a failure from
            // an unknown opcode.
            logger.error("Unknown opcode to handler", e);
            e.printStackTrace();
            res = IrpResponse.newErrorResponse(opCode, 2, "Unknown opcode to handler");
        }
        return res;
    }
}

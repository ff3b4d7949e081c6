package org.syrorio.irp.irpserver;

import io.netty.channel.ChannelHandlerContext;

import org.syrorio.irp.irplib.core.IrpMessage;

/** Answers each IRP message that NettyIrpListener receives. */
public interface IrpRequestHandler {
    IrpMessage onRequest(ChannelHandlerContext ctx, IrpMessage msg);
}

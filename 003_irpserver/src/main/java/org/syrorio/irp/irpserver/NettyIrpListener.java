/*
 * Binds one TCP port with a Netty server. One boss thread accepts connections, and the worker
 * group runs each connection's pipeline. The pipeline strips the length prefix, passes the message
 * bytes to FrameHandler, and prefixes the reply's length on the way out. Both event-loop groups
 * are created with the instance. stop closes the channel bound by start and then shuts those
 * groups down.
 */
package org.syrorio.irp.irpserver;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.irp.irplib.core.IrpMessage;

/**
 * Serves IRP over TCP: each frame is a 4-byte big-endian length followed by IrpMessage.toBytes().
 * Every request frame is answered by the handler's message in one frame; a frame that does not
 * decode closes its connection.
 */
public class NettyIrpListener {
    private static final Logger LOGGER = LogManager.getLogger(NettyIrpListener.class);
    private final IrpServerInfo info;
    private final IrpRequestHandler handler;
    /**
     * One thread is enough to accept connections; the worker group takes Netty's default thread
     * count.
     */
    private final EventLoopGroup bossGroup = new NioEventLoopGroup(1);
    private final EventLoopGroup workerGroup = new NioEventLoopGroup();
    /**
     * Stays null until start binds, which lets stop run even if start never did.
     */
    private Channel channel;

    public NettyIrpListener(IrpServerInfo info, IrpRequestHandler handler) {
        this.info = info;
        this.handler = handler;
    }

    /** Returns once the port is bound. */
    public void start() throws InterruptedException {
        // sync blocks until the bind completes and rethrows a bind failure such as a port already
        // in use, so start returns only with a bound channel.
        channel = new ServerBootstrap().group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // The decoder reads a 4-byte length at offset 0 with no adjustment, then
                        // strips those 4 bytes. For example, 00 00 00 05 followed by five bytes
                        // reaches FrameHandler as a 5-byte frame.
                        ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4),
                                new LengthFieldPrepender(4), new FrameHandler());
                    }
                }).bind(info.port).sync().channel();
        LOGGER.info("IRP server " + info.serverId + " listening on port " + info.port);
    }

    public void stop() {
        // syncUninterruptibly waits until the server channel is closed before the groups begin
        // shutting down.
        if (channel != null) channel.close().syncUninterruptibly();
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
    }

    private class FrameHandler extends SimpleChannelInboundHandler<ByteBuf> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ByteBuf frame) throws Exception {
            // getBytes copies the readable bytes, because SimpleChannelInboundHandler releases the
            // frame once channelRead0 returns.
            IrpMessage request = IrpMessage.fromBytes(ByteBufUtil.getBytes(frame));
            // This runs on the connection's worker thread, so a slow handler also delays other
            // connections on the same event loop.
            IrpMessage response = handler.onRequest(ctx, request);
            // LengthFieldPrepender adds the 4-byte length to this reply on its way out.
            ctx.writeAndFlush(Unpooled.wrappedBuffer(response.toBytes()));
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            // This is reached by a decode failure in fromBytes, an exception from the handler or
            // an I/O error. The frame that caused it gets no reply.
            LOGGER.warn("closing IRP connection: " + cause);
            ctx.close();
        }
    }
}

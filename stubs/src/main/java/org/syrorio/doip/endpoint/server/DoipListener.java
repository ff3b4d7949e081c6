/*
 * A background thread accepts connections and serves each one on its own thread. Dispatch is
 * synchronized on the handler, so only one request runs at a time across all connections. The
 * accept loop ends at the first IOException from accept.
 */
package org.syrorio.doip.endpoint.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.syrorio.doip.codec.JsonDoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.codec.operations.BasicOperations;
import org.syrorio.doip.endpoint.event.TopicHandler;
import org.syrorio.sc.util.JsonUtil;

/**
 * Stand-in for the contract engine's DOIP endpoint: serves the DOIP wire (one JsonDoipMessage per
 * line) on a loopback port and hands each message to the handler method of its operation. A null
 * answer, an unknown operation or a handler's exception is answered Declined.
 */
public class DoipListener {
    private final int port;
    private final RepositoryHandler handler;

    public DoipListener(int port, RepositoryHandler handler) {
        this.port = port;
        this.handler = handler;
    }

    /** Returns once the port is bound. */
    public void start() throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "doip-listener-" + port).start();
    }

    private void serve(Socket socket) {
        try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
            for (String line; (line = in.readLine()) != null; ) {
                DoipMessage request = JsonUtil.<JsonDoipMessage>fromJson(line, JsonDoipMessage.class).toRequestDoipMessage();
                DoipMessage response;
                try {
                    synchronized (handler) {
                        response = dispatch(request);
                    }
                } catch (RuntimeException e) {
                    response = null;
                }
                if (response == null) {
                    response = new DoipMessageFactory.DoipMessageBuilder().createResponse(DoipResponseCode.Declined, request).create();
                }
                out.println(JsonUtil.toJson(JsonDoipMessage.fromDoipMessage(response)));
            }
        } catch (IOException ignored) {
        }
    }

    private DoipMessage dispatch(DoipMessage request) {
        switch (BasicOperations.valueOf(request.header.parameters.operation)) {
            case Hello: return handler.handleHello(request);
            case ListOps: return handler.handleListOps(request);
            case Create: return handler.handleCreate(request);
            case Update: return handler.handleUpdate(request);
            case Delete: return handler.handleDelete(request);
            case Retrieve: return handler.handleRetrieve(request);
            case Search: return handler instanceof RegistryHandler ? ((RegistryHandler) handler).handleSearch(request) : null;
            case Publish: return handler instanceof TopicHandler ? ((TopicHandler) handler).handlePublish(request) : null;
            case Subscribe: return handler instanceof TopicHandler ? ((TopicHandler) handler).handleSubscribe(request) : null;
            default: return null;
        }
    }
}

/*
 * Starts a real NettyIrpListener on a free port with one shared IrpRequestHandlerImpl and connects
 * an IrpRouterClientImpl to it. It then checks by opCode which IrpHandler method answers. The
 * dispatcher, listener and client are static and set once before all tests. The single test
 * therefore swaps the handler on the shared dispatcher instead of starting a new server.
 */
package org.syrorio.irp.irpserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.syrorio.irp.client.IrpRouterClientImpl;
import org.syrorio.irp.irplib.core.IrpRequest;
import org.syrorio.irp.irplib.core.IrpResponse;

class IrpRequestHandlerImplTest {
    static IrpRequestHandlerImpl dispatcher = new IrpRequestHandlerImpl();
    static NettyIrpListener listener;
    static IrpRouterClientImpl client;

    @BeforeAll
    static void start() throws Exception {
        int port;
        // Port 0 lets the OS choose a free port, and the socket is closed again so the listener
        // can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        listener = new NettyIrpListener(new IrpServerInfo("test", "test server", port), dispatcher);
        listener.start();
        client = new IrpRouterClientImpl("test/client", "tcp://127.0.0.1:" + port, null);
        client.connect();
    }

    @AfterAll
    static void stop() {
        client.close();
        listener.stop();
    }

    /** Each operation answers with its own name, so the answer shows where an opCode went. */
    static IrpHandler namingHandler() {
        // One lambda implements all twelve IrpHandler methods through a dynamic proxy, so a method
        // added to the interface needs no change here.
        return (IrpHandler) Proxy.newProxyInstance(IrpHandler.class.getClassLoader(), new Class<?>[] {IrpHandler.class},
                (proxy, method, args) -> {
                    IrpResponse response = new IrpResponse(0, 1);
                    response.result = method.getName();
                    return response;
                });
    }

    static IrpResponse send(int opCode) throws Exception {
        // Every request carries the same identifier p/x, so only the opCode decides where it goes.
        return (IrpResponse) client.sendMessage(new IrpRequest(opCode, "p/x", null));
    }

    @Test
    void opCodesReachTheirOperationOverTheWire() throws Exception {
        // With no handler set, the reply is expected to carry response code 2 and echo the
        // request's opCode 11.
        dispatcher.setIrpHandler(null);
        IrpResponse noHandler = send(11);
        assertEquals(2, noHandler.header.responseCode);
        assertEquals(11, noHandler.header.opCode);

        dispatcher.setIrpHandler(namingHandler());
        assertEquals("resolveDOID", send(11).result);
        assertEquals("resolveDOID", send(121).result);
        assertEquals("createDOID", send(110).result);
        assertEquals("batchCreateDOID", send(120).result);
        assertEquals("deleteDOID", send(111).result);
        assertEquals("updateDOID", send(117).result);
        assertEquals("queryIdentifierByOffset", send(802).result);
        assertEquals("verifyChildRouter", send(800).result);
        assertEquals("verifyIrs", send(211).result);
        assertEquals("resolvePrefix", send(212).result);
        assertEquals("createPrefix", send(213).result);
        assertEquals("updatePrefix", send(214).result);
        assertEquals("deletePrefix", send(215).result);

        // An opCode that maps to no operation is expected to get the same code-2 reply as a
        // missing handler, with 999 echoed back.
        IrpResponse unknown = send(999);
        assertEquals(2, unknown.header.responseCode);
        assertEquals(999, unknown.header.opCode);
    }
}

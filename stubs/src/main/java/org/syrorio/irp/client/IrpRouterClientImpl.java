package org.syrorio.irp.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.syrorio.doip.encrypt.SM2Signer;
import org.syrorio.irp.irplib.core.IrpMessage;

/**
 * Stand-in for the maker's IRP client: one TCP connection to tcp://host:port; each message is a
 * 4-byte big-endian length followed by IrpMessage.toBytes().
 */
public class IrpRouterClientImpl {
    private final String doId;
    private final URI uri;
    private Socket socket;

    public IrpRouterClientImpl(String doId, String url, SM2Signer signer) {
        this.doId = doId;
        this.uri = URI.create(url);
    }

    public void connect() {
        try {
            socket = new Socket(uri.getHost(), uri.getPort());
        } catch (IOException e) {
            socket = null;
        }
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    public void close() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }

    public synchronized IrpMessage sendMessage(IrpMessage msg) throws Exception {
        msg.credential.signerDoid = doId.getBytes(StandardCharsets.UTF_8);
        byte[] frame = msg.toBytes();
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeInt(frame.length);
        out.write(frame);
        out.flush();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] answer = new byte[in.readInt()];
        in.readFully(answer);
        return IrpMessage.fromBytes(answer);
    }
}

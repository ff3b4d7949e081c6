/*
 * Holds one blocking socket per instance. sendMessageSync writes one JSON line and reads one line
 * back. On an I/O error it reconnects with the stored config and retries once before throwing
 * UncheckedIOException.
 */
package org.syrorio.doip.audit.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.syrorio.doip.audit.writer.AuditConfig;
import org.syrorio.doip.codec.JsonDoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.encrypt.SM2Signer;
import org.syrorio.doip.endpoint.client.ClientConfig;
import org.syrorio.sc.util.JsonUtil;

/**
 * Stand-in for the maker's DOIP client: one TCP connection to tcp://host:port, one JsonDoipMessage
 * per line each way, each request answered by one response.
 */
public class AuditDoipClient {
    private Socket socket;
    private BufferedReader in;
    private PrintWriter out;
    private ClientConfig config;

    public AuditDoipClient(AuditConfig auditConfig, SM2Signer signer) {
    }

    public void connect(ClientConfig config) {
        this.config = config;
        try {
            URI uri = URI.create(config.url);
            socket = new Socket(uri.getHost(), uri.getPort());
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
        } catch (IOException e) {
            socket = null;
        }
    }

    public boolean isConnected() {
        return socket != null && !socket.isClosed();
    }

    public void close() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }

    /** A peer that closed the connection may have restarted: connect again and send once more. */
    public synchronized DoipMessage sendMessageSync(DoipMessage message) {
        for (int attempt = 0; ; attempt++) {
            try {
                out.println(JsonUtil.toJson(JsonDoipMessage.fromDoipMessage(message)));
                String line = in.readLine();
                if (line == null) throw new IOException("connection closed");
                return JsonUtil.<JsonDoipMessage>fromJson(line, JsonDoipMessage.class).toRequestDoipMessage();
            } catch (IOException e) {
                close();
                if (attempt > 0) throw new UncheckedIOException(e);
                connect(config);
                if (!isConnected()) throw new UncheckedIOException(e);
            }
        }
    }

    public void sendRawMessage(DoipMessage message, Consumer<DoipMessage> callback) {
        DoipMessage response = sendMessageSync(message);
        if (callback != null) callback.accept(response);
    }
}

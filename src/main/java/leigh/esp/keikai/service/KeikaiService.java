/*
 * Handles route registration. prefix and url are read from the request parameters, which cover the
 * query string and a form body. When both are present and non-empty, KabeServer gets a new
 * ProxyService built on the server's shared egress client and the reply is 200. Otherwise the
 * reply is 400 and nothing changes. Replies are plain text. lastKnownGood is always the current
 * time, so this service stays live, while proxied routes expire unless registered again.
 */
package leigh.esp.keikai.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import leigh.eo.EO;
import leigh.esp.kabe.ClientRequest;
import leigh.esp.kabe.KabeServer;
import leigh.esp.kabe.Service;
import leigh.esp.kabe.http.ProxyService;

/**
 * Registers a route: /keikai?prefix=P&url=U forwards the requests under P to U. Registering the
 * same prefix again refreshes the route.
 */
public class KeikaiService implements Service {
    /**
     * transient, so Java serialization of this Serializable service leaves the server reference
     * out.
     */
    private final transient KabeServer kabe;

    public KeikaiService(KabeServer kabe) {
        this.kabe = kabe;
    }

    @Override
    public void handleClientRequest(ClientRequest clientRequest) throws IOException {
        EO parameters = clientRequest.getParameterEo();
        String prefix = (String) parameters.get("prefix");
        String url = (String) parameters.get("url");
        String reply;
        clientRequest.setContentType("text/plain");
        // Form body parameters count as well, so a POST that carries only prefix also gets 400.
        if (prefix == null || prefix.isEmpty() || url == null || url.isEmpty()) {
            clientRequest.setStatus(400);
            reply = "Parameters prefix and url are required.";
        } else {
            kabe.updateService(new ProxyService(kabe.getEgressClient(), url, prefix));
            clientRequest.setStatus(200);
            reply = "Registered " + prefix + " -> " + url;
        }
        // Content type and status are set before the body is written, because they can no longer
        // change once the response is committed.
        clientRequest.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Always now: this service is local and never expires.
     */
    @Override
    public Instant lastKnownGood() {
        return Instant.now();
    }

    @Override
    public String getPath() {
        return "/keikai";
    }
}

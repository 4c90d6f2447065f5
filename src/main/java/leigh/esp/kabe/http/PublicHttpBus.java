/*
 * Opens a web server on the given port and gives it one door, with the prefix "/". The door wraps
 * each servlet request and response it takes in a ClientRequest and passes it to
 * KabeServer.handle, which does all routing. The door is subscribed under the "service" literal in
 * the constructor. start only starts the web server, so building the bus and starting it are
 * separate steps.
 */
package leigh.esp.kabe.http;

import java.util.HashSet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import leigh.esp.kabe.ClientRequest;
import leigh.esp.kabe.KabeServer;
import leigh.esp.kabe.ServiceBus;
import leigh.mecha.fabric.LiteralMessageSubscription;
import leigh.mecha.http.server.PrefixedHttpService;
import leigh.mecha.http.server.WebServer;

/**
 * Public bus that hands every request on its own web server to KabeServer for routing.
 */
public class PublicHttpBus implements ServiceBus {
    private final WebServer webserver;

    public PublicHttpBus(KabeServer kabe, int port) {
        // Passed to WebServer as its open-connection setting.
        int openConnections = 128;
        webserver = new WebServer(port, openConnections);
        HashSet<String> prefixes = new HashSet<>();
        prefixes.add("/");

        // Every HTTP request URI begins with "/", so this one door takes every path; unknown paths
        // are left to KabeServer to answer.
        PrefixedHttpService door = new PrefixedHttpService(prefixes) {
            @Override
            public void handle(HttpServletRequest request, HttpServletResponse response) throws Exception {
                kabe.handle(new ClientRequest(request, response));
            }
        };
        webserver.getWebPipeline().getServicePipeline().getSubscriptionBase().subscribe(new LiteralMessageSubscription(
                door, "service"));
    }

    @Override
    public void start() {
        webserver.start();
    }
}

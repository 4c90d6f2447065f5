/*
 * Builds a web server on the given port with 128 open connections and attaches two handlers to its
 * service pipeline: a TokeiService for the /tokei prefix and a KenshoService for /kensho, the
 * latter given the KabeServer's properties. Both are wired in the constructor, so nothing serves
 * until KabeServer calls start.
 */
package leigh.esp.kabe.http;

import java.util.HashSet;
import java.util.Properties;

import leigh.esp.kabe.KabeServer;
import leigh.esp.kabe.ServiceBus;
import leigh.esp.kensho.KenshoService;
import leigh.esp.tokei.TokeiService;
import leigh.mecha.fabric.LiteralMessageSubscription;
import leigh.mecha.http.server.WebServer;
import leigh.mecha.log.MechaLogger;
import leigh.mecha.log.MechaLoggerFactory;

public class PrivateHttpBus implements ServiceBus {
    private static final MechaLogger logger = MechaLoggerFactory.getLogger(PrivateHttpBus.class);

    private final WebServer webserver;

    public PrivateHttpBus(KabeServer kabe, int port) {
        int openConnections = 128;
        webserver = new WebServer(port, openConnections);
        setupTokeiDoor(webserver);
        setupKenshoDoor(webserver, kabe.getProperties());
    }

    private void setupTokeiDoor(WebServer webserver) {
        HashSet<String> prefixes = new HashSet<>();
        prefixes.add("/tokei");

        TokeiService door = new TokeiService(prefixes);
        // Subscribed to the literal "service" message on the pipeline's subscription base, in the
        // same way as the Kensho handler below.
        webserver.getWebPipeline().getServicePipeline().getSubscriptionBase().subscribe(new LiteralMessageSubscription(
                door, "service"));
    }

    private void setupKenshoDoor(WebServer webserver, Properties properties) {
        HashSet<String> prefixes = new HashSet<>();
        prefixes.add("/kensho");

        KenshoService door = new KenshoService(prefixes, properties);
        webserver.getWebPipeline().getServicePipeline().getSubscriptionBase().subscribe(new LiteralMessageSubscription(
                door, "service"));
    }

    @Override
    public void start() {
        webserver.start();
    }
}

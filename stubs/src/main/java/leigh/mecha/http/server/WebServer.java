// A small stand-in for the maker's library.
package leigh.mecha.http.server;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import leigh.mecha.fabric.SubscriptionBase;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * A Jetty server that publishes each request (Jetty's Request) as a "service" message; one that no
 * door takes gets 404.
 */
public class WebServer {
    private final Server server = new Server();
    private final WebPipeline webPipeline = new WebPipeline();

    public WebServer(int port, int openConnections) {
        ServerConnector connector = new ServerConnector(server);
        connector.setPort(port);
        connector.setAcceptQueueSize(openConnections);
        server.addConnector(connector);
        server.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest request,
                               HttpServletResponse response) throws ServletException {
                try {
                    if (!webPipeline.servicePipeline.subscriptionBase.publish("service", baseRequest)) {
                        response.sendError(404);
                    }
                } catch (Exception e) {
                    throw new ServletException(e);
                }
                baseRequest.setHandled(true);
            }
        });
    }

    public WebPipeline getWebPipeline() {
        return webPipeline;
    }

    public void start() {
        try {
            server.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static class WebPipeline {
        private final ServicePipeline servicePipeline = new ServicePipeline();

        public ServicePipeline getServicePipeline() {
            return servicePipeline;
        }
    }

    public static class ServicePipeline {
        private final SubscriptionBase subscriptionBase = new SubscriptionBase();

        public SubscriptionBase getSubscriptionBase() {
            return subscriptionBase;
        }
    }
}

// A small stand-in for the maker's library.
package leigh.mecha.http.server;

import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import leigh.mecha.fabric.MessageHandler;

import org.eclipse.jetty.server.Request;

/**
 * A door that takes the requests whose path starts with one of its prefixes.
 */
public abstract class PrefixedHttpService implements MessageHandler {
    private final Set<String> prefixes;

    public PrefixedHttpService(Set<String> prefixes) {
        this.prefixes = prefixes;
    }

    @Override
    public boolean handleMessage(Object message) throws Exception {
        Request request = (Request) message;
        for (String prefix : prefixes) {
            if (request.getRequestURI().startsWith(prefix)) {
                handle(request, request.getResponse());
                return true;
            }
        }
        return false;
    }

    public abstract void handle(HttpServletRequest request, HttpServletResponse response) throws Exception;
}

/*
 * Runs the gateway process: the constructor builds a pooled Apache HTTP client for outgoing calls
 * and two buses on ports 8123 and 8124, and runDangerously registers the Keikai service and then
 * starts those buses. Requests passed to handle are routed by longest path prefix through a prefix
 * map of Service objects. A service whose lastKnownGood is more than 10 seconds old is dropped on
 * lookup, so a shorter prefix or a 404 answers instead. The buses receive this server in their
 * constructors and reach the egress client and properties through its getters.
 */
package leigh.esp.kabe;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Properties;

import leigh.BuildVersion;
import leigh.esp.kabe.http.PrivateHttpBus;
import leigh.esp.kabe.http.PublicHttpBus;
import leigh.esp.keikai.service.KeikaiService;
import leigh.mecha.lang.DangerousRunnable;
import leigh.mecha.log.MechaLogger;
import leigh.mecha.log.MechaLoggerFactory;
import leigh.mecha.util.NumberUtil;
import leigh.mecha.util.RuntimeMonitor;
import leigh.mecha.util.UniversalJob;

import nl.basjes.collections.prefixmap.ASCIIPrefixMap;

import org.apache.http.config.SocketConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.pool.PoolStats;

public class KabeServer implements DangerousRunnable {
    private static final MechaLogger logger = MechaLoggerFactory.getLogger(KabeServer.class);
    /**
     * Buses are created in the constructor but only started in runDangerously, after the first
     * service is registered.
     */
    private final ArrayList<ServiceBus> serviceBuses = new ArrayList<>();
    /**
     * Keyed by each service's getPath; updateService replaces an entry at the same path, and
     * getService removes stale ones.
     */
    private final ASCIIPrefixMap<Service> services = new ASCIIPrefixMap<>(false);
    private final CloseableHttpClient egressClient;
    private final Properties properties;
    /**
     * Shared connection pool behind egressClient, also read by the stats thread; it allows 10000
     * connections in total and 1000 per route.
     */
    private final PoolingHttpClientConnectionManager cm;

    /**
     * Body of the 404 reply from handle, built once with the build version string appended.
     */
    private final byte[] fourOhFourPage = ("404 Kabe\n" + BuildVersion.ESP_PROD_STR).getBytes(StandardCharsets.UTF_8);

    public KabeServer(Properties properties) {
        this.properties = properties;

        cm = new PoolingHttpClientConnectionManager();
        cm.setMaxTotal(10000);
        cm.setDefaultMaxPerRoute(1000);
        // Thread to print pool stats
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Loops for the life of the process, logging pool totals every 10 seconds; an
                // interrupt is printed and the loop carries on.
                while (true) {
                    PoolStats ps = cm.getTotalStats();
                    logger.info("HTTP Client Stats: {}", ps);
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        t.start();
        // Keep-alive and no-delay apply to every socket the pool opens for egressClient.
        SocketConfig socketConfig = SocketConfig.custom()
                .setSoKeepAlive(true)
                .setTcpNoDelay(true)
                .build();
        egressClient = HttpClientBuilder.create()
                .setConnectionManager(cm)
                .setDefaultSocketConfig(socketConfig)
                .build();
        serviceBuses.add(new PublicHttpBus(this, 8123));
        serviceBuses.add(new PrivateHttpBus(this, 8124));
    }

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        // With no argument the server runs on empty properties; otherwise the file named by the
        // first argument is loaded, and a missing file ends main with an exception.
        if (args.length >= 1) {
            try (FileInputStream in = new FileInputStream(args[0])) {
                props.load(new BufferedInputStream(in));
            }
        }
        KabeServer kabe = new KabeServer(props);
        Thread t = new Thread(kabe);
        t.start();
        // join returns once runDangerously returns, which is right after the buses are started,
        // not when serving stops.
        t.join();
    }

    @Override
    public void runDangerously() throws Exception {
        logger.info("\n" +
                "         _           _            _      \n" +
                "        /\\ \\        / /\\         /\\ \\    \n" +
                "       /  \\ \\      / /  \\       /  \\ \\   \n" +
                "      / /\\ \\ \\    / / /\\ \\__   / /\\ \\ \\  \n" +
                "     / / /\\ \\_\\  / / /\\ \\___\\ / / /\\ \\_\\ \n" +
                "    / /_/_ \\/_/  \\ \\ \\ \\/___// / /_/ / / \n" +
                "   / /____/\\      \\ \\ \\     / / /__\\/ /  \n" +
                "  / /\\____\\/  _    \\ \\ \\   / / /_____/   \n" +
                " / / /______ /_/\\__/ / /  / / /          \n" +
                "/ / /_______\\\\ \\/___/ /  / / /           \n" +
                "\\/__________/ \\_____\\/   \\/_/            \n" +
                "                                   ");
        UniversalJob.banner(logger, BuildVersion.ESP_PROD_STR);

        logger.info("Hardware Configuration: [CPU cores: {}] [RAM max: {}]",
                Runtime.getRuntime().availableProcessors(),
                NumberUtil.humanByteSize(Runtime.getRuntime().maxMemory()));
        Thread t = new Thread(new RuntimeMonitor());
        t.start();

        // Registering before the buses start lets the Keikai service be found from the first
        // request.
        updateService(new KeikaiService(this));

        for (ServiceBus sb : serviceBuses) {
            sb.start();
        }
    }

    public void updateService(Service service) {
        Service oldSvc = services.get(service.getPath());
        // Logs only when nothing was registered at that path; put then replaces any existing
        // entry, so a later service at the same path wins.
        if (oldSvc == null) {
            logger.info("Updating service. [svc: {}]", service);
        }
        services.put(service.getPath(), service);
    }

    /**
     * Finds the service whose path is the longest prefix of the given path. One whose
     * lastKnownGood is more than 10 s old is removed, and the lookup falls through to a shorter
     * prefix.
     */
    public Service getService(String path) {
        Service s = services.getLongestMatch(path);
        if (s != null) {
            Duration age = Duration.between(s.lastKnownGood(), Instant.now());
            // getSeconds truncates, so an age of 10.9 s is kept and one of 11 s is removed.
            if (age.getSeconds() > 10) {
                services.remove(s.getPath());
                // Recursion ends because each round removes one entry; if every matching entry is
                // stale the result is null.
                return getService(path);
            }
        }
        return s;
    }

    public void handle(ClientRequest request) throws IOException, ClassNotFoundException {
        Service svc = getService(request.getPath());
        // A null from getService, whether nothing matched or every match was stale, becomes a
        // plain-text 404.
        if (svc == null) {
            request.setStatus(404);
            request.setContentType("text/plain");
            request.getOutputStream().write(fourOhFourPage);
            return;
        }
        svc.handleClientRequest(request);
    }

    public CloseableHttpClient getEgressClient() {
        return egressClient;
    }

    @Override
    public void run() {
        // Startup exceptions are printed rather than rethrown, so the thread simply ends.
        try {
            runDangerously();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Properties getProperties() {
        return properties;
    }
}

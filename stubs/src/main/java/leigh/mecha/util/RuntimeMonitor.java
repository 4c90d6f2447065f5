// A small stand-in for the maker's library.
package leigh.mecha.util;

import leigh.mecha.log.MechaLogger;
import leigh.mecha.log.MechaLoggerFactory;

/**
 * Logs heap use and thread count every 60 s.
 */
public class RuntimeMonitor implements Runnable {
    private static final MechaLogger logger = MechaLoggerFactory.getLogger(RuntimeMonitor.class);

    @Override
    public void run() {
        Runtime rt = Runtime.getRuntime();
        while (true) {
            logger.info("Runtime: [heap used: {}] [heap max: {}] [threads: {}]",
                    NumberUtil.humanByteSize(rt.totalMemory() - rt.freeMemory()),
                    NumberUtil.humanByteSize(rt.maxMemory()), Thread.activeCount());
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}

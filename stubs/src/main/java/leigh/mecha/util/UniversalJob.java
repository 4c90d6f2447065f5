// A small stand-in for the maker's library.
package leigh.mecha.util;

import leigh.mecha.log.MechaLogger;

public class UniversalJob {
    public static void banner(MechaLogger logger, String version) {
        logger.info("{} [Java: {}] [OS: {} {}]", version, System.getProperty("java.version"),
                System.getProperty("os.name"), System.getProperty("os.arch"));
    }
}

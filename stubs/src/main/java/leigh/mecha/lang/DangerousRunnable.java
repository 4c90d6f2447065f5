// A small stand-in for the maker's library.
package leigh.mecha.lang;

public interface DangerousRunnable extends Runnable {
    void runDangerously() throws Exception;
}

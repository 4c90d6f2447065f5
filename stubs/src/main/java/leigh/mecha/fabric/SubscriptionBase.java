// A small stand-in for the maker's library.
package leigh.mecha.fabric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SubscriptionBase {
    private final List<LiteralMessageSubscription> subscriptions = new CopyOnWriteArrayList<>();

    public void subscribe(LiteralMessageSubscription subscription) {
        subscriptions.add(subscription);
    }

    /**
     * Hands the message to the subscriptions for the literal, in order, until one handles it.
     */
    public boolean publish(String literal, Object message) throws Exception {
        for (LiteralMessageSubscription s : subscriptions) {
            if (s.literal.equals(literal) && s.handler.handleMessage(message)) {
                return true;
            }
        }
        return false;
    }
}

// Stand-in for the Fabric API's ClientPlayNetworking: keeps the client's payload receivers; the stand-in server delivers to them.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.class_310;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** Hands a payload sent by the server to the receiver registered for its type; false when none is. */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> boolean stubReceive(T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.method_56479());
        if (handler == null) return false;
        // The handler runs on the calling thread here, whereas Fabric runs play payload handlers
        // on the client thread.
        handler.receive(payload, () -> class_310.method_1551());
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        class_310 client();
    }
}

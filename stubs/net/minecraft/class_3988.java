// Stand-in for the game class net.minecraft.class_3988 (merchant): keeps the offers it builds from a small trade table.
package net.minecraft;

import java.util.Optional;

public abstract class class_3988 extends class_1296 {
    private class_1916 offers;

    public class_3988(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    public class_1916 method_8264() {
        // Filled from the fixed rows on first call, on any side; the game picks random trades and
        // only on the server.
        if (offers == null) {
            offers = new class_1916();
            for (String row : tradeRows()) offers.add(trade(row));
        }
        return offers;
    }

    // Rows "buy count [buy2 count] sell count" of the trades this merchant has now.
    protected abstract Iterable<String> tradeRows();

    protected void clearOffers() { offers = null; }

    private static class_1914 trade(String row) {
        String[] t = row.trim().split(" +");
        int n = t.length;
        Optional<class_9306> second = n >= 6 ? Optional.of(new class_9306(stack(t[2], Integer.parseInt(t[3])))) : Optional.empty();
        return new class_1914(new class_9306(stack(t[0], Integer.parseInt(t[1]))), second,
                stack(t[n - 2], Integer.parseInt(t[n - 1])), 12);
    }

    private static class_1799 stack(String id, int count) {
        class_1792 air = class_1802.field_8162; // loads the named items before the lookup
        class_1792 item = class_7923.field_41178.method_63535(class_2960.method_60656(id));
        return new class_1799(item == air ? new class_1792(id) : item, count);
    }
}

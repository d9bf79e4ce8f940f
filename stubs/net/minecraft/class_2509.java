// Stand-in for the game class net.minecraft.class_2509 (NBT ops): the DynamicOps that builds and reads NBT tags.
package net.minecraft;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Creates only string, int and compound tags and reads only string, number and compound values, a
 * small part of what the game's NBT ops offer.
 */
public final class class_2509 implements DynamicOps<class_2520> {
    public static final class_2509 field_11560 = new class_2509();

    private class_2509() {}

    @Override
    public class_2520 createString(String value) { return new class_2520.StubTag((byte) 8, value); }

    @Override
    public class_2520 createInt(int value) { return new class_2497(value); }

    @Override
    public class_2520 createMap(Map<String, class_2520> entries) {
        class_2487 compound = new class_2487();
        entries.forEach(compound::method_10566);
        return compound;
    }

    @Override
    public DataResult<String> getStringValue(class_2520 input) {
        return input.method_68658().map(DataResult::success).orElseGet(() -> DataResult.error("Not a string: " + input));
    }

    @Override
    public DataResult<Number> getNumberValue(class_2520 input) {
        return input.stubNumber().map(DataResult::success).orElseGet(() -> DataResult.error("Not a number: " + input));
    }

    @Override
    public DataResult<Map<String, class_2520>> getMap(class_2520 input) {
        return input instanceof class_2487 c ? DataResult.success(new LinkedHashMap<>(c.stubEntries()))
                : DataResult.error("Not a compound: " + input);
    }
}

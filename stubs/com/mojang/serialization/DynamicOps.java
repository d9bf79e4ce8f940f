// Stand-in for DataFixerUpper's com.mojang.serialization.DynamicOps: builds and reads values of one data format T.
package com.mojang.serialization;

import java.util.Map;

public interface DynamicOps<T> {
    T createString(String value);

    T createInt(int value);

    T createMap(Map<String, T> entries);

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    DataResult<Map<String, T>> getMap(T input);
}

// Stand-in for the map that React Native's JavaScript side passes to a native method (React Native's
// own maps are native code): a ReadableMap of string values over a plain Java map.
package standin;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;

import java.util.Iterator;
import java.util.Map;

public class PlainReadableMap implements ReadableMap {
    private final Map<String, String> map;

    public PlainReadableMap(Map<String, String> map) {
        this.map = map;
    }

    @Override
    public String getString(String name) {
        return map.get(name);
    }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        final Iterator<String> keys = map.keySet().iterator();
        return new ReadableMapKeySetIterator() {
            @Override
            public boolean hasNextKey() {
                return keys.hasNext();
            }

            @Override
            public String nextKey() {
                return keys.next();
            }
        };
    }

    @Override
    public boolean hasKey(String name) {
        return map.containsKey(name);
    }

    @Override
    public boolean isNull(String name) {
        return map.get(name) == null;
    }

    @Override
    public ReadableType getType(String name) {
        return map.get(name) == null ? ReadableType.Null : ReadableType.String;
    }

    @Override
    public boolean getBoolean(String name) {
        // This stub throws for every key, while React Native's own map returns the boolean stored
        // under that key; the number, array and map getters below differ in the same way.
        throw new UnsupportedOperationException("only string values");
    }

    @Override
    public double getDouble(String name) {
        throw new UnsupportedOperationException("only string values");
    }

    @Override
    public int getInt(String name) {
        throw new UnsupportedOperationException("only string values");
    }

    @Override
    public ReadableArray getArray(String name) {
        throw new UnsupportedOperationException("only string values");
    }

    @Override
    public ReadableMap getMap(String name) {
        throw new UnsupportedOperationException("only string values");
    }
}

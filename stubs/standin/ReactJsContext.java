// Stand-in for React Native's JavaScript side, whose engine is native code for phones and cannot load
// on this JVM: a ReactApplicationContext whose device event emitter collects what native modules emit.
package standin;

import android.content.Context;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.util.AbstractMap.SimpleEntry;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactJsContext extends ReactApplicationContext {
    /** Each emitted event: its name and its data. */
    public final List<Map.Entry<String, Object>> events = new CopyOnWriteArrayList<>();

    public ReactJsContext(Context context) {
        super(context);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        // Gives this emitter for any interface asked, unlike React Native.
        RCTDeviceEventEmitter emitter = (eventName, data) -> events.add(new SimpleEntry<>(eventName, data));
        return (T) emitter;
    }
}

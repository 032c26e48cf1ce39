/*
 * Picks a MapEngine class by name and gets its singleton through a reflective static
 * Create(Context, Map) call, optionally wrapping it in EngineServiceWrapper for foreground-service
 * mode. The name comes from EngineType, else MapConfig.engineName prefixed with this package, else
 * JaMapEngine. The result is cached in Instance and returned again while its class matches the
 * chosen one. Reflection failures are logged and make Create return null.
 */
package velledor.lbs.sdk.core;

import android.content.Context;
import android.util.Log;

import positioning.core.map.MapConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MapEngineFactory {
    private static final String TAG = MapEngineFactory.class.getSimpleName();
    public static final int MODE_NORMAL = 0x0;
    public static final int MODE_FOREGROUND_SERVICE = 0x1;

    /**
     * Empty by default, so the lookup falls through to the next source; when set, Class.forName
     * needs a fully qualified class name.
     */
    private static String EngineType = "";
    private static MapEngine Instance = null;
    private static Map<String, Object> EngineOptions = new HashMap<>();

    public static MapEngine Create(Context context) {
        return Create(context, MODE_NORMAL);
    }

    public static MapEngine Create(Context context, int mode) {
        String className;
        if (EngineType != null && !EngineType.isEmpty())
            className = EngineType;
        else if (MapConfig.engineName != null && !MapConfig.engineName.isEmpty()) {
            className = "velledor.lbs.sdk.core." + MapConfig.engineName;
        }
        else
            className = "velledor.lbs.sdk.core.JaMapEngine";

        MapEngine instance = null;
        try {
            Class<?> engineClass = Class.forName(className);
            if (Instance == null || Instance.getClass() != engineClass) {
                Method method = engineClass.getMethod("Create", Context.class, Map.class);

                // The static method is called with a null receiver. EngineOptions is one shared
                // map, so entries put into it by an earlier call reach this engine too.
                MapEngine engine = (MapEngine)method.invoke(null, context, EngineOptions);
                if (mode == MODE_NORMAL) {
                    Instance = engine;
                } else if ((mode & MODE_FOREGROUND_SERVICE) > 0) {
                    EngineOptions.put("EngineServiceWrapper.backendEngine", engine);
                    Instance = EngineServiceWrapper.Create(context, EngineOptions);
                }
                instance = Instance;
            } else {
                instance = Instance;
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Engine not found: " + EngineType);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "Not a valid engine: " + EngineType);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Illegal access to: " + EngineType);
        } catch (InvocationTargetException e) {
            // Unwraps the exception so the log shows the engine's own failure, such as the
            // SecurityException JaMapEngine throws for missing permissions.
            Throwable innerException = e.getTargetException();
            Log.e(TAG, "Engine invocation failed: " + EngineType, innerException);
        } catch (SecurityException e) {
            Log.e(TAG, String.format("Security exception (%s): %s", EngineType, e.getMessage()));
        }
        return instance;
    }
}

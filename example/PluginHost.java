// The host's part in one short example, run under Robolectric (the Android host here), as a
// Capacitor app would play it: WorkManager is initialised at start-up, both plug-ins are created
// with the app context, each line of the calls file is handed to the plug-in method it names, and
// queued work runs once its delay and network are met. Not a test: `mvn test` leaves it out.
//   mvn -q test -Dtest=PluginHost -Dcalls=example/calls.txt

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import de.dorreza.background.post.BackgroundPostPlugin;
import de.dorreza.migratecordovalocalstorage.MigrateLocalStoragePlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginHost {

    @Test
    public void run() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(ctx);

        Map<String, Plugin> plugins = new HashMap<>();
        for (Plugin plugin : new Plugin[] { new BackgroundPostPlugin(), new MigrateLocalStoragePlugin() }) {
            plugin.setContext(ctx);
            plugins.put(plugin.getClass().getAnnotation(CapacitorPlugin.class).name(), plugin);
        }

        // One call a line: PluginName.method {options as JSON}
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] parts = line.split("\\s+", 2);
            String name = parts[0];
            int dot = name.indexOf('.');
            try {
                Plugin plugin = plugins.get(name.substring(0, Math.max(dot, 0)));
                Method method = plugin == null ? null : pluginMethod(plugin, name.substring(dot + 1));
                if (method == null)
                    throw new NoSuchMethodException(name);
                PluginCall call = new PluginCall(new JSObject(parts.length > 1 ? parts[1] : "{}"));
                method.invoke(plugin, call);
                System.out.println(name + " -> " + (call.getResolved() == null ? "(not resolved)" : call.getResolved()));
            } catch (InvocationTargetException e) {
                System.out.println(name + " -> error: " + e.getCause());
            } catch (Exception e) {
                System.out.println(name + " -> error: " + e);
            }

            // The system's part: every queued request has its initial delay (or backoff) and its
            // network constraint met, so it runs once.
            for (WorkInfo info : WorkManager.getInstance(ctx).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
                driver.setInitialDelayMet(info.getId());
                driver.setAllConstraintsMet(info.getId());
            }
        }
    }

    private static Method pluginMethod(Plugin plugin, String name) {
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(PluginMethod.class))
                return method;
        }
        return null;
    }
}

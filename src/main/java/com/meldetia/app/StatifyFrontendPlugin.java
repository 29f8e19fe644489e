/*
 * Exposes a FrontendRuntime to the web layer. status runs on the calling thread, while ready and
 * check go to one worker thread, so those two never overlap and run in submission order. An atomic
 * busy flag turns away a second check while one is queued or running, and the destroyed flag stops
 * status events once the plugin is torn down.
 */
package com.meldetia.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "StatifyFrontend")
public class StatifyFrontendPlugin extends Plugin {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AtomicBoolean busy = new AtomicBoolean();
    private volatile boolean destroyed;

    @PluginMethod
    public void status(PluginCall call) {
        try {
            call.resolve(FrontendRuntime.get(getContext()).status());
        } catch (Exception e) {
            call.reject("Resource update unavailable", "RESOURCE_UNAVAILABLE");
        }
    }

    @PluginMethod
    public void ready(PluginCall call) {
        worker.execute(() -> {
            try {
                FrontendRuntime.get(getContext())
                    .ready(call.getString("compatibility", ""));
                call.resolve();
            } catch (Exception e) {
                call.reject("Resource health check failed", "RESOURCE_HEALTH");
            }
        });
    }

    @PluginMethod
    public void check(PluginCall call) {
        // The flag is claimed on the calling thread, so a second check is rejected at once rather
        // than queued. The worker's finally clears it whether the check succeeds or fails.
        if (!busy.compareAndSet(false, true)) {
            call.reject("Resource check busy", "RESOURCE_BUSY");
            return;
        }
        worker.execute(() -> {
            try {
                FrontendRuntime runtime = FrontendRuntime.get(getContext());
                // Progress inside check is pushed as status events, and the final status is also
                // returned through resolve once check returns.
                runtime.check(() -> {
                    if (!destroyed) notifyListeners("status", runtime.status());
                });
                call.resolve(runtime.status());
            } catch (Exception e) {
                call.reject("Resource update rejected; current resource kept", "RESOURCE_REJECTED");
            } finally {
                busy.set(false);
            }
        });
    }

    @Override
    protected void handleOnDestroy() {
        destroyed = true;
        // shutdown lets tasks already queued finish but accepts no new ones.
        worker.shutdown();
    }
}

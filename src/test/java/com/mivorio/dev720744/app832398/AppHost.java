/*
 * The constructor must run before any screen is built. It fixes every player's duration and
 * creates the one AudioService, then registers its binder so later bindService calls reach that
 * same instance. Tests call run() after each step that may post to the main looper or start a
 * service. The services map keeps started non-intent services alive between calls to run().
 * recreate() carries showing dialogs across a rebuild and ends with run(), so the new screen's
 * starts are delivered too.
 */
package com.mivorio.dev720744.app832398;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the Android system's part for the app under Robolectric: a running AudioService answers
 * the screens' binds, and each service the app starts gets its intent, an IntentService handling
 * it at once. Every audio source plays as a two-second track.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    /**
     * Holds started services that are not IntentServices, keyed by class, so repeated start
     * intents reach the same instance. It is seeded with the bound AudioService, so its start
     * commands reach the instance the screens bind to rather than a second copy.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();

    AppHost() {
        // The provider ignores the source, so every URI, asset or stream gets the same 2000 ms
        // duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        services.put(AudioService.class, audioService);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    /** Delivers the intents of the services the app has started until none is left. */
    void run() throws Exception {
        // Idling first lets work the app posted before the call enqueue its service starts, so the
        // loop below finds them.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // The class comes from the intent's explicit component, so only explicit start intents
            // can be delivered here.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(type)) {
                // Each IntentService intent gets a fresh instance that is created, handles the
                // intent and is destroyed within this one call.
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            } else {
                if (!services.containsKey(type)) {
                    services.put(type, Robolectric.buildService(type).create().get());
                }
                services.get(type).onStartCommand(intent, 0, 1);
            }
            // Idling after each delivery lets a service's posted replies start further services,
            // which the loop then picks up in the same run.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Recreates a screen as a rotation does. Robolectric keeps the dialogs of showDialog apart from
     * those the Activity saves and restores, so the ones of dialogIds that were showing are shown
     * again on the new screen, as the Activity restores its managed dialogs.
     */
    <T extends Activity> T recreate(ActivityController<T> controller, int... dialogIds) throws Exception {
        // Records which of the given ids are showing before the rebuild, since the new Activity
        // starts with none of them.
        List<Integer> showing = new ArrayList<>();
        for (int id : dialogIds) {
            Dialog dialog = shadowOf(controller.get()).getDialogById(id);
            if (dialog != null && dialog.isShowing()) {
                showing.add(id);
            }
        }
        controller.recreate();
        for (int id : showing) {
            controller.get().showDialog(id);
        }
        // Delivers the service starts and binds that the new Activity makes while it is being
        // created.
        run();
        return controller.get();
    }
}

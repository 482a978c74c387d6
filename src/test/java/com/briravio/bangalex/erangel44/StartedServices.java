/*
 * Empties the queue of services the app started, running each one as Android would, until no
 * started service is left.
 */
package com.briravio.bangalex.erangel44;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** Runs the services the app started, as Android would: the managers as IntentServices, AudioService as one started service. */
final class StartedServices {
	final List<String> actions = new ArrayList<>();
	/**
	 * One AudioService instance is kept across starts, as Android keeps a started service alive.
	 */
	AudioService audio;

	@SuppressWarnings("unchecked")
	void run(Application app) {
		shadowOf(Looper.getMainLooper()).idle();
		// Idling after each service delivers its broadcasts and any starts they cause before the
		// next intent is taken.
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			actions.add(next.getAction());
			if (next.getComponent().getClassName().equals(AudioService.class.getName())) {
				if (audio == null)
					audio = Robolectric.buildService(AudioService.class).create().get();
				// The startId is the number of intents taken so far.
				audio.onStartCommand(next, 0, actions.size());
			} else {
				try {
					// Every other service is treated as an IntentService, built fresh for each
					// intent and handled synchronously.
					Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(next.getComponent().getClassName()), next)
							.create().handleIntent();
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			}
		}
	}
}

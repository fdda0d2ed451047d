/*
 * Stand-in for GCMBaseIntentService of Google's GCM client library (gcm.jar), which no registry
 * serves. Written from the app's subclass: it hands the push service's intents to the callbacks.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + (senderIds.length > 0 ? senderIds[0] : ""));
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
			String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
			String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
			if (registrationId != null) {
				onRegistered(context, registrationId);
			} else if (unregistered != null) {
				onUnregistered(context, unregistered);
			} else if (error != null) {
				onError(context, error);
			}
		} else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
			// Every RECEIVE intent reaches onMessage in this stub; the GCM library instead passes
			// deleted_messages notices to onDeletedMessages.
			onMessage(context, intent);
		}
	}
}

/*
 * Stand-in for Google Cloud Messaging's client library (com.google.android.gcm), which no
 * registry serves. Own code, written from GCMIntentService's overrides: a push delivered to the
 * service as an Intent reaches onMessage, a registration result reaches the registered callback.
 * The letter-named callbacks are c = registered, b = unregistered, d = error.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	@Override
	public void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (ACTION_REGISTRATION.equals(intent.getAction())) {
			if (intent.hasExtra("error")) {
				if (onRecoverableError(context, intent.getStringExtra("error"))) {
					d(context, intent.getStringExtra("error"));
				}
			} else if (intent.hasExtra("unregistered")) {
				b(context, intent.getStringExtra("unregistered"));
			} else {
				c(context, intent.getStringExtra("registration_id"));
			}
		} else if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
			onDeletedMessages(context, intent.getIntExtra("total_deleted", 0));
		} else {
			onMessage(context, intent);
		}
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void d(Context context, String errorId);

	protected abstract void c(Context context, String registrationId);

	protected abstract void b(Context context, String registrationId);

	protected void onDeletedMessages(Context context, int total) {
	}

	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}
}

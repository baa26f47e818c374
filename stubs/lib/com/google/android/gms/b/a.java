/*
 * Stand-in for Google Play services' instance-id helper (a(Context) gets it, a(senderId)
 * registers), which no registry serves. Plain: a registration gives a new random id.
 */
package com.google.android.gms.b;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class a {

	public static a a(Context context) {
		return new a();
	}

	public String a(String senderId) throws IOException {
		return "reg-" + UUID.randomUUID();
	}
}

/*
 * Keeps a static reference to the running Application and sets up the live session manager for it
 * at startup.
 */
package com.veldania.priritor;

import android.app.Application;

import com.priritor.platform.live.LiveSessionManager;

public class MainApplication extends Application {
	private static MainApplication instance;

	public static MainApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		LiveSessionManager.getInstance(this);
	}
}

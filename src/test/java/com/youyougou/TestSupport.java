package com.youyougou;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

public class TestSupport {
	// Another checkout's tests may hold the port for a while: retry the bind.
	public static void startServer() {
		for (int i = 0;; i++) {
			try {
				StubServer.start();
				return;
			} catch (BindException e) {
				if (i == 60) {
					throw new IllegalStateException(e);
				}
				sleep(500);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public static void waitFor(BooleanSupplier done) {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean();) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}

/*
 * execute and submit feed the same single queue; submit's Future captures a task's exception
 * instead of letting it reach the thread.
 */
package com.veldania.priritor.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

// One background thread for store work, so that it runs in the order asked.
public class BackgroundExecutor {
	private static final BackgroundExecutor instance = new BackgroundExecutor();
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	public static BackgroundExecutor getInstance() {
		return instance;
	}

	public void execute(Runnable task) {
		executor.execute(task);
	}

	public Future<?> submit(Runnable task) {
		return executor.submit(task);
	}
}

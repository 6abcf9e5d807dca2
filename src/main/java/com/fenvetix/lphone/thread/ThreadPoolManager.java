package com.fenvetix.lphone.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the swiper's tasks on a pool of worker threads. A new thread is taken whenever every
 * worker is busy, so a task that blocks (waiting for a swipe) never holds up the others.
 */
public class ThreadPoolManager {
	private static ThreadPoolManager manager = new ThreadPoolManager();
	private ExecutorService pool = Executors.newCachedThreadPool();

	private ThreadPoolManager(){}

	public static ThreadPoolManager getInstance(){
		return manager;
	}

	public void addTask(Runnable task){
		pool.execute(task);
	}
}

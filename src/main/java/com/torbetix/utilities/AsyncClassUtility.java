/*
 * Lazily creates one thread pool and hands the same Executor to every caller. The public getter is
 * synchronized, so concurrent first calls still build only one pool.
 */
package com.torbetix.utilities;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AsyncClassUtility {
	static int corePoolSize=60;
	static int maximumPoolSize=80;
	static Long keepAliveTime=Long.MAX_VALUE;
	private static Executor executor;
	public static synchronized Executor getThreadPoolExecutor()
    {
		if (executor == null) {
			executor = getThreadPoolExecutor(corePoolSize);
		}
		return executor;
    }
	private static Executor getThreadPoolExecutor(int corePoolSize)
    {
    	Executor executor;
    	BlockingQueue<Runnable> queue;
    	// Up to 60 core threads run tasks first, then up to 80 tasks wait here. Extra threads up
    	// to 80 start only when the queue is full, and beyond that ThreadPoolExecutor's default
    	// policy rejects the task.
    	queue= new LinkedBlockingQueue<Runnable>(maximumPoolSize);
    	executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, queue);
    	return executor;
    	
    }
}

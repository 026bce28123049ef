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
	public static  Executor getThreadPoolExecutor()
    {
		return getThreadPoolExecutor(corePoolSize);
    }
	private static Executor getThreadPoolExecutor(int corePoolSize)
    {
    	Executor executor;
    	BlockingQueue<Runnable> queue;
    	queue= new LinkedBlockingQueue<Runnable>(maximumPoolSize);
    	executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, queue);
    	return executor;
    	
    }
}

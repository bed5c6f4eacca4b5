// Stand-in for the native engine's task scheduler: background work runs on its own thread.
package com.ideateca.core.framework;

public class Scheduler
{
	public void scheduleInBackground(Runnable task, boolean daemon)
	{
		Thread thread = new Thread(task, "engine-background");
		thread.setDaemon(daemon);
		thread.start();
	}
}

// Stand-in for the native engine's Java application object (the engine itself is not part of this
// project). It holds the activity that the host gives it and queues the events that the services
// post for the engine's loop, which the host runs with processPendingEvents().
package com.ideateca.core.framework;

import android.app.Activity;

import java.util.concurrent.ConcurrentLinkedQueue;

public class NativeApplication
{
	private static final NativeApplication instance = new NativeApplication();

	private final ConcurrentLinkedQueue<Runnable> events = new ConcurrentLinkedQueue<Runnable>();
	private final Scheduler scheduler = new Scheduler();
	private Activity activity;

	public static NativeApplication getInstance()
	{
		return instance;
	}

	public Activity getActivity()
	{
		return activity;
	}

	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	public Scheduler getScheduler()
	{
		return scheduler;
	}

	/**
	 * Queues the event, in order, for the engine's loop; it never runs inline.
	 */
	public void processEvent(Runnable event)
	{
		events.add(event);
	}

	/**
	 * One turn of the engine's loop: runs the queued events in order and returns how many ran.
	 */
	public int processPendingEvents()
	{
		int count = 0;
		Runnable event;
		while ((event = events.poll()) != null)
		{
			event.run();
			count++;
		}
		return count;
	}
}

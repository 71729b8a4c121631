/*
 * A single shared observable that, once started, notifies every registered observer every 25
 * milliseconds on the timer's thread until stopped.
 */
package com.cn.pelnevo.custom_control;

import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

public final class CircleProgressObservable extends Observable {
	public  static final CircleProgressObservable	INSTANCE = new CircleProgressObservable();
	private final String	TAG = this.getClass().getSimpleName();
	private final Timer		timer = new Timer();
	private CircleProgressObservable()
	{
		
	}
	
	
	public void start()
	{
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// notifyObservers does nothing unless the changed flag is set first.
				setChanged();
				notifyObservers();
			}
		}, 0, 25);

	}
	
	public void stop()
	{
		timer.cancel();
	}

	
}

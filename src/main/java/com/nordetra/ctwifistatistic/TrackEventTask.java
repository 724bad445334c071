/*
 * Wraps one recordEvent call, so EventStorage.runInTransaction can insert the given event type
 * inside a database transaction.
 */
package com.nordetra.ctwifistatistic;

import com.nordetra.ctwifistatistic.CtwifiStatistic.EventHandler;

final class TrackEventTask implements Runnable{
	private EventHandler eventHandler;
	private final Integer eventType ;
    
	TrackEventTask(EventHandler eventHandler,Integer eventType){
		this.eventHandler=eventHandler;
		this.eventType=eventType;
	}
	@Override
	public final void run() {
		
		EventHandler.recordEvent(eventHandler, eventType);
		
	}

}

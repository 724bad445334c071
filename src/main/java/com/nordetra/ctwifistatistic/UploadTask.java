/*
 * Wraps uploadEvents so that the upload decision and the flag change run inside a storage
 * transaction, passing the callback along.
 */
package com.nordetra.ctwifistatistic;

import com.nordetra.ctwifistatistic.CtwifiStatistic.EventHandler;

final class UploadTask implements Runnable{
	private EventHandler  eventHandler;
	private final Runnable callback ;
	UploadTask(EventHandler eventHandler,Runnable callback ){
		this.eventHandler=eventHandler;
		this.callback=callback;
	}
	@Override
	public final void run() {

		EventHandler.uploadEvents(eventHandler, callback);
		
	}

}

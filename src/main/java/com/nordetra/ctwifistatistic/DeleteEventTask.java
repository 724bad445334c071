/*
 * Deletes the row with the given uuid from the upload handler's storage; it runs inside a
 * transaction once the server has accepted that event.
 */
package com.nordetra.ctwifistatistic;

import com.nordetra.ctwifistatistic.CtwifiStatistic.UploadHandler;

final class DeleteEventTask implements Runnable {
	private UploadHandler uploadHandler;
	private final String uuid;
    
	DeleteEventTask(UploadHandler uploadHandler, String uuid){
		this.uploadHandler=uploadHandler;
		this.uuid=uuid;
	}
	
	@Override
	public final void run() {
		
		UploadHandler.deleteEvent(uploadHandler.storage, uuid);
		
	}

}

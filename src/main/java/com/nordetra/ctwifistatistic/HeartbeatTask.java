/*
 * On each tick of the timer thread, asks the statistic's handler for an upload pass, but only if
 * the connectivity probe succeeds.
 */
package com.nordetra.ctwifistatistic;

import java.util.TimerTask;

final class HeartbeatTask extends TimerTask {
    private CtwifiStatistic statistic; 
    HeartbeatTask(CtwifiStatistic statistic) {
		super();
		this.statistic = statistic;
	}


	@Override
	public final void run() {
		
		if (CtwifiStatistic.checkConnectivity()) {
			this.statistic.handler.sendMessage(statistic.handler.obtainMessage(4, null));
		}
	
		}

}

/*
 * Runnable that asks a BSMap's targetTracker to send its transaction, or logs when the tracker is
 * null.
 */
package kr.co.cyviro.insight.lib.util;

import android.util.Log;

import kr.co.cyviro.insight.CyviRoCore;

/**
 * BSMap의 targetTracker로 트랜잭션을 전송하는 Runnable
 *
 */
class TransactionSender implements Runnable {
		final BSMap bsMap;
		TransactionSender(BSMap bsMap) {
			this.bsMap = bsMap;
		};
		
		@Override
		public void run() {
			// The tracker is read when run executes, not at construction, so a tracker assigned
			// later is still used.
			if(this.bsMap.targetTracker != null) {
				this.bsMap.targetTracker.sendTransaction();
			} else {
				if(CyviRoCore.FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO", "BSMap.send() : targetTracker is Null.");
			}
		}
	}

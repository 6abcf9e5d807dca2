/*
 * Sends info-level messages to Android's log through one shared instance, whose on/off switch
 * decides whether print writes anything.
 */
package com.fenvetix.lphone.util;

import android.util.Log;

public class Logger {
	private boolean isEnable = true;
	private static Logger log = new Logger();
	
	private Logger(){}
	
	public void print(String tag, String msg){
		// While disabled, messages are dropped rather than kept; output is on until setMode(false)
		// is called.
		if (isEnable) {
			Log.i(tag, msg);
		}
	}
	
	public void setMode(boolean isEnable){
		this.isEnable = isEnable;
	}
	
	public static Logger getInstace(){
		return log;
	}
	
}

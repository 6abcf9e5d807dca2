/*
 * run waits, polling every 20 ms, until the static isOpened flag is set. It then advances the
 * shared CorresponseUtil.packageId sequence number and calls the blocking CorresponseUtil routine
 * for its command. Results go out in a Bundle under booValue or strValue, with the raw reply bytes
 * from CorresponseUtil.cBuffer under bArrayValue.
 */
package com.fenvetix.lphone.thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fenvetix.lphone.CSwiperController;
import com.fenvetix.lphone.util.CorresponseUtil;

/**
 * Runs one swiper command off the caller's thread and reports back through the handler. Message
 * codes match the command, except RESULT_THREAD.
 */
public class ITask implements Runnable{

	private int cmd;
	private byte[] param;
	private Handler handler;
	/**
	 * Shared by every task; run goes on only once something sets it true.
	 */
	public static boolean isOpened = false;
	public ITask(int cmd,byte[] param,Handler handler){
		this.cmd = cmd;
		this.param = param;
		this.handler = handler;
		
	}

	@Override
	public void run() {
		Message m;
		// wait needs this object's monitor. An interrupt is only printed, so the loop keeps
		// polling until isOpened is true.
		synchronized(this){
			while(!isOpened){		
				try {
					this.wait(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				}
		
	}
		// The sequence runs from 1 to 255 and wraps from 255 back to 1, so 0 is never used again
		// after the first wrap.
		CorresponseUtil.packageId++;
		if (CorresponseUtil.packageId > 255) {
			CorresponseUtil.packageId = 1;
		}
		Message msg = new Message();
		Bundle bundle = new Bundle();
		switch (cmd) {
		case CorresponseUtil.CMD_TO_KSN: // 判断是否有刷卡器存在
			// The presence check advances the sequence a second time, so it skips one number.
			CorresponseUtil.packageId++;
			if (CorresponseUtil.packageId > 255) {
				CorresponseUtil.packageId = 1;
			}
			boolean isPresent = CorresponseUtil.isPresent(CorresponseUtil.packageId);
			msg.what = CorresponseUtil.CMD_TO_KSN;
			msg.obj = isPresent;
			handler.sendMessage(msg);
			break;
		case CorresponseUtil.CMD_TO_CSWIPER: // 开始刷卡器
			boolean isStarted = CorresponseUtil.startCSwiper(CorresponseUtil.packageId);
			// The raw reply is read from the static cBuffer right after the call and posted with
			// the success flag.
			byte[] startPayload = CorresponseUtil.cBuffer;
			bundle.putBoolean("booValue", isStarted);
			bundle.putByteArray("bArrayValue", startPayload);
			msg.what = CorresponseUtil.CMD_TO_CSWIPER;
			msg.obj = bundle;
			handler.sendMessage(msg);
			break;
		case CorresponseUtil.CMD_TO_CSWIPERRESULT: // 请求刷卡
			// RESULT_THREAD carries this worker thread and is sent before the blocking call starts.
			msg.what = CSwiperController.RESULT_THREAD;
			msg.obj = Thread.currentThread();
			handler.sendMessage(msg);
			
			boolean isSwiped = CorresponseUtil.getCSwiperResult(CorresponseUtil.packageId);
			byte[] swipePayload = CorresponseUtil.cBuffer;
			// The swipe result is posted only while CSwiperController.result_thread is non-null;
			// otherwise the task ends without a second message.
			if(CSwiperController.result_thread != null){
				bundle.putBoolean("booValue", isSwiped);
				bundle.putByteArray("bArrayValue", swipePayload);
				Message m1 = new Message();
				m1.what = CorresponseUtil.CMD_TO_CSWIPERRESULT;
				m1.obj = bundle;
				handler.sendMessage(m1);
			}
			break;
		case CorresponseUtil.CMD_TO_DATA: // 请求刷卡数据
			String cardData = CorresponseUtil.getResultData(CorresponseUtil.packageId);
			byte[] cardPayload = CorresponseUtil.cBuffer;
			bundle.putString("strValue", cardData);
			bundle.putByteArray("bArrayValue", cardPayload);
			msg.what = CorresponseUtil.CMD_TO_DATA;
			msg.obj = bundle;
			handler.sendMessage(msg);
			break;
		case CorresponseUtil.CMD_TO_STOP:// 确认关闭刷卡器
			CorresponseUtil.stopCSwiper(CorresponseUtil.packageId);
			handler.sendEmptyMessage(CorresponseUtil.CMD_TO_STOP);
			break;
		case CorresponseUtil.CMD_TO_TEST_CSWIPER: // 测试指令
			// Only the first byte of param is passed on. With a null param, nothing is posted.
			if (param != null) { // 发送测试请求
				boolean isTestStarted = CorresponseUtil.startCSwiperTest(
						param[0], CorresponseUtil.packageId);
				byte[] testStartPayload = CorresponseUtil.cBuffer;
				bundle.putBoolean("booValue", isTestStarted);
				bundle.putByteArray("bArrayValue", testStartPayload);
				msg.what = CorresponseUtil.CMD_TO_TEST_CSWIPER;
				msg.obj = bundle;
				handler.sendMessage(msg);
			}
			break;
		case CorresponseUtil.CMD_TO_TEST_RESULT: // 测试确认
			 // As in the swipe-result case, the worker thread is posted before the blocking
			 // test-result call starts.
			 m = new Message();
			 m.what = CSwiperController.RESULT_THREAD;
			 m.obj = Thread.currentThread();
			handler.sendMessage(m);
			String testReport = CorresponseUtil.getTestResult(CorresponseUtil.packageId);
			byte[] testPayload = CorresponseUtil.cBuffer;
			bundle.putString("strValue", testReport);
			bundle.putByteArray("bArrayValue", testPayload);
			msg.what = CorresponseUtil.CMD_TO_TEST_RESULT;
			msg.obj = bundle;
			handler.sendMessage(msg);
			break;
		}
		
	}
        
}

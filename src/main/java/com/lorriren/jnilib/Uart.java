package com.lorriren.jnilib;

import java.util.concurrent.Semaphore;

public class Uart {

	ReadData readData;
	/**
	 * This class defines a ReadData.
	 * <br>
	 * Fields: {@link #lReadLen} {@link #caReadBuf}
	 */
	public class ReadData {
		/**
		 * Read buffer
		 */
		public byte[] caReadBuf = new byte[4096];
		/**
		 * Read length
		 */
		public int lReadLen;

		ReadData() {}
	}
	/**
	 * Open Uart port <br>
	 * @param lPort port
	 * @param lBaud baud rate
	 * @param lByteSize Size of byte
	 * @param lStopBits stop bits
	 * @return native result code
	 */
	public static native int open(int lPort, int lBaud, int lByteSize, int lStopBits);
	
	public static native int close();
	
	public static native ReadData read (int lReadLen, int lMaxIdleTime, int lMaxInterval);
	
	public static native int write(byte[] pcWriteBuf);
	
	public static native void ClearBuffer();
	
	private static native ReadData uartReadFromUart(int lReadLen, int lMaxIdleTime, int lMaxInterval);

	private static native int uartWriteToUart(byte[] pcWriteBuf);
	
	private static native ReadData uartWriteAndRead(byte[] pcWriteBuf,int lReadLen, int lMaxIdleTime, int lMaxInterval);
	
	public static native int PowerOn();
	
	public static native int PowerOff();
	
	public static native int GetError();
	
	public static native void ClearError();
	
	/**
	 * One permit, so the three wrapper methods below never run their native calls at once; the
	 * public natives skip it.
	 */
	private static Semaphore sem = new Semaphore(1);
	
	public static ReadData ReadFromUart(int lReadLen, int lMaxIdleTime, int lMaxInterval) throws InterruptedException{
		ReadData mReadData;
		// If interrupted while waiting, it throws before any native call and holds no permit.
		sem.acquire();
		mReadData = uartReadFromUart(lReadLen, lMaxIdleTime, lMaxInterval);
		sem.release();
		return mReadData;
	}
	
	public static int WriteToUart(byte[] pcWriteBuf) throws InterruptedException{
		int lWriteLen;
		sem.acquire();
		lWriteLen = uartWriteToUart(pcWriteBuf);
		sem.release();
		return lWriteLen;
	}
	
	public static ReadData WriteAndRead(byte[] pcWriteBuf, int lReadLen, int lMaxIdleTime, int lMaxInterval) throws InterruptedException{
		ReadData mReadData;
		// The permit is held across the write and the read, so no other wrapped call can run in
		// between.
		sem.acquire();
		mReadData = uartWriteAndRead(pcWriteBuf, lReadLen, lMaxIdleTime, lMaxInterval);
		sem.release();
		return mReadData;
	}
	
	/**
	 * Load the jni lib
	 */
	static {
		// The absolute path is loaded at class initialization; if that fails, no method here can
		// be called.
		System.load("/system/lib/libuart_jni.so");
	}

}

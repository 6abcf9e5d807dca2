/*
 * Drives a card-reading device over a serial port through numbered command frames. Most public
 * methods clear the shared static readData and cBuffer, then call translate, which packs the
 * command with HandleProtocol, writes it through Uart, joins replies that arrive in pieces and
 * retries up to three times. The caller then decodes the payload that translate left in cBuffer
 * into a string, a number or a flag. getCSwiperResult and getTestResult instead wait for frames
 * the device sends on its own, limited by a 35-second watchdog, and answer each frame with an
 * acknowledgement. Only a translate result of 0 counts as success.
 */
package com.fenvetix.lphone.util;

import com.fenvetix.lphone.protocol.HandleProtocol;
import com.lorriren.jnilib.Uart;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class CorresponseUtil {
	/**
	 * Command bytes put into each request by packProtocol and matched against replies; the values
	 * are written in hex, so CMD_TO_GETTIME (0X10) is 16.
	 */
	public static final int CMD_TO_VERSION = 0x01;
	public static final int CMD_TO_KSN = 0x02;
	public static final int CMD_TO_SERIAL = 0x03;
	public static final int CMD_TO_CSWIPER = 0x04;
	public static final int CMD_TO_CSWIPERRESULT = 0x05;
	public static final int CMD_TO_DATA = 0x06;
	public static final int CMD_TO_STOP = 0x07;
	public static final int CMD_TO_RANDOM = 0X08;
	public static final int CMD_TO_SETTIME =0X09;
	public static final int CMD_TO_GETTIME =0X10;
	public static final int CMD_TO_TEST_CSWIPER = 0x81;
	public static final int CMD_TO_TEST_RESULT = 0x82;
	
	public static final int CMD_TO_VERIFY = 0x83;
	

	public static final int CMD_TO_PUBLISH_DATA = 0x84;
	public static final int CMD_TO_PUBLISH_STATE = 0x85;
	public static final int CMD_TO_PUBLISH_CLEAR = 0x86;
	public static final int CMD_TO_DOWNLOAD_DEVICE = 0x87;
	public static final int CMD_TO_READ_DEVICE = 0x88;
	/*
	 * 用于标识报文的ID
	 */
	public static int packageId = 0;
	/*
	 * 用于停止取卡
	*/
	public static boolean isStopCswiper = false;

	/***************************
	错误代码：
	1	未能识别包
	2	校验错误
	3	当前包（由帧序号指定）的内容被更新
	4	 未知命令
	*********************/
	public static final int PACKAGE_ERROR_UNRECOGNIZE  =0X01;
	/**
	 * translate compares cBuffer[1] against these codes in replies whose first payload byte is
	 * 0x00.
	 */
	public static final int PACKAGE_ERROR_CHECK_WRONG  =0X02;
	public static final int PACKAGE_ERROR_PID_REPEAT  =0X03;
	public static final int PACKAGE_ERROR_CMD_UNRECOGNIZE  =0X04;
	/************************
	 测试结果
	 1 出厂
	 2 售后
	 *************/
	public static final int TEST_IN_FACTORY  =0X01;
	public static final int TEST_OUT_FACTORY  =0X02;
	
	/********************
	 错误代码
	 1 磁道不可用
	 2 刷卡重复
	 3硬件错误
	 *************************/
	public static final int CSWIP_ERROR_UNAVAILABLE = 0X01;
	public static final int CSWIP_ERROR_REPEAT = 0X02;
	public static final int CSWIP_ERROR_HARD_UNAVAILABLE= 0X03;
	/*****************************************
	刷卡结果：
	0	刷卡成功
	1	密钥无效
	2	刷卡失败
	3	加密失败
*********************************/
	public static final int CSWIP_SUCCESS	 =0X00;
	public static final int CSWIP_FAIL	 =0X02;
	public static final int CSWIP_ENCRYP_FAIL	 =0X03;
	public static final int CSWIP_INVALID	 =0X01;
	
	/**************************
    1	密钥状态错误
	2	密钥序号不存在
	3	密钥已经分散
	4	密钥分散时，没有随机数
	密钥加载校验错误（当校验串不正确时）：1
***************************/
public static final int PUBLISH_ERROR_UNDO = 0X01;
public static final int PUBLISH_ERROR_BAD_INDEX	 = 0X02;
public static final int PUBLISH_ERROR_PUBLISHED = 0X03;
public static final int PUBLISH_ERROR_WITHOUT_RANDOM	 =0X04;
public static final int PUBLISH_ERROR_WRONG_CHECK	 =0X01;
	
	/**
	 * Passed with LMaxInterval as the last two arguments of every Uart read in this class.
	 */
	public static final int LMaxIdleTime = 1000;
	public static  final int LMaxInterval = 40;
	public static final int ReCorresponse = 60;
	/**
	 * Shared packer and parser; its getBuffer returns the payload of the most recent parse, which
	 * the methods copy into cBuffer.
	 */
	public static HandleProtocol handleProtocol = new HandleProtocol();
	private static final String TAG = "corresponseutil";
	private static Logger log = Logger.getInstace();
	/**
	 * Last raw reply from Uart; callers that parse by hand read caReadBuf and lReadLen from it.
	 */
	public static Uart.ReadData readData;
	/**
	 * Payload of the last parsed reply; callers read their results from it right after translate
	 * returns.
	 */
	public static byte[] cBuffer;
	public static final int CLEAR_ERROR_UNDO = 0X01;
	/** 设备是否存在 */
	public static boolean isPresent(int packageId) {
		// Any reply at all counts as present: the reply is logged but never unpacked.
		boolean blResult = false;
		cBuffer = null;
		
		byte[] cRequestData = handleProtocol.packProtocol((byte) packageId,
				(byte) CMD_TO_KSN, null);
		try {
			log.print(TAG,"设备是否存在请求报文"+bcdBytes2Str(cRequestData));
			// Sends CMD_TO_KSN directly, without translate's retries.
			readData = Uart.WriteAndRead(cRequestData, 30, LMaxIdleTime,
					LMaxInterval);
			if (readData != null) {
				log.print(TAG,"设备是否存在应答报文"+bcdBytes2Str(readData.caReadBuf));
				// A second read is made before returning true, and whatever it returns is ignored.
				Uart.read(30, LMaxIdleTime, LMaxInterval);
				blResult = true;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			blResult = false;
		}
		return blResult;
	}

	/** 获取版本信息 */
	public static String getVersion(int packageId) {
		int iMHardVendor,iCHardVendor,iBHardVendor;
		int iMSoftVendor,iCSoftVendor,iBSoftVendor;
		int iMHardBuild;
		int iBSoftBuild;
		StringBuffer buffer = null;
		cBuffer = null;
		readData = null;
		try {
			log.print(TAG, packageId+"包长度"+CorresponseUtil.packageId+"");
			int isSuccess = translate(packageId,CMD_TO_VERSION,null,30);
			//获得数据
			if (isSuccess == 0 && cBuffer!= null && cBuffer.length > 0) {
				// At least six payload bytes are read; fewer throw an index exception, which the
				// catch turns into a null result.
				buffer = new StringBuffer();
				//硬件版本号
				iMHardVendor =  (cBuffer[0] >> 4) & 0x0F;
				iCHardVendor = cBuffer[0] & 0x0F;
				iBHardVendor = (cBuffer[1] >> 4) & 0X0F;
				iMHardBuild = cBuffer[1] & 0x0F;
				buffer.append(iMHardVendor + "" + iCHardVendor + "" + iBHardVendor + "" + iMHardBuild + ",");
				int iTempHardVendor =  (cBuffer[2] >> 4) & 0X0F;
				int iTempMSoftBuild = cBuffer[2] & 0x0F;
				int iTempCSoftBuild =  (cBuffer[3] >> 4) & 0X0F;
				int iTempBSoftBuild = cBuffer[3] & 0x0F;
				// A build below 10 gets a leading 0, so builds always print as two digits, since a
				// nibble tops out at 15.
				if (iTempBSoftBuild < 10) {
					
					buffer.append(iTempHardVendor + "" + "." + iTempMSoftBuild + ""+iTempCSoftBuild + "" + " " + "Build" + " " + 0 + 
							iTempBSoftBuild + ",");
					
				} else {
					buffer.append(iTempHardVendor + "" + "." + iTempMSoftBuild + ""+iTempCSoftBuild + "" + " " + "Build" + " " +  
							iTempBSoftBuild + ",");
				}
				//软件版本号
				iMSoftVendor =  (cBuffer[4] >> 4) & 0X0F;
				iCSoftVendor = cBuffer[4] & 0x0F;
				iBSoftVendor = (cBuffer[5] >> 4) & 0X0F;
				iBSoftBuild = cBuffer[5] & 0x0F;
				if (iBSoftBuild < 10) {
					
					buffer.append(iMSoftVendor + "" + "." + iCSoftVendor + "" + iBSoftVendor + "" + " " + "Build" + " " + 0 + 
							iBSoftBuild + "" + ",");
					
				} else {
					buffer.append(iMSoftVendor + "" + "." + iCSoftVendor + "" + iBSoftVendor + "" + " " + "Build" + " " +  
							iBSoftBuild + "" + ",");
				}
			
			}
			if (buffer == null) {
				return null;
			}
			return buffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/** 获得KSN */
	public static String getKsn(int packageId) {
		String result = null;
		readData = null;
		cBuffer = null;
		try{
			int isSuccess = translate(packageId,CMD_TO_KSN,null,30);
			if (isSuccess == 0 && cBuffer!= null && cBuffer.length > 0) {
				// The payload is rendered as plain hex, two characters per byte, so 01 23 AB gives
				// "0123AB".
				result = bcd2Str(cBuffer);
				log.print(TAG, cBuffer.length + "");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			
		}
		return result;
	}
	
	/**
	 *设置超时时间
	 * */
	public static void setOutOfCtrlTimer(int packageId,int s){
		try {
			// Big-endian encoding, for example s = 300 gives 00 00 01 2C. It is sent with
			// CMD_TO_SETTIME.
			byte[] timerTmp= new byte[4];
			timerTmp[0]=(byte) ((s >> 24) & 0xff);
			timerTmp[1] = (byte) ((s >> 16) & 0xff);
			timerTmp[2] = (byte) ((s >> 8) & 0xff);
			timerTmp[3] = (byte) (s & 0xff);
			// The translate result is discarded, so the caller cannot tell whether the device
			// accepted the new timer.
			translate(packageId, CMD_TO_SETTIME, timerTmp, 30);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	public static int getOutOfCtrlTimer(int packageId){
		// Stays 0 when the exchange fails, so a failure looks the same as a device timer of 0.
		int out = 0;
		try{
			int isSuccess = translate(packageId,CMD_TO_GETTIME,null,30);
			if (isSuccess == 0 && cBuffer!= null && cBuffer.length > 0) {
				
				int[] data=new int[4];
				for(int i=0;i<4;i++){
					// Masking with 0xff stops sign extension before the bytes are joined
					// big-endian, so 00 00 01 2C gives 300, the reverse of setOutOfCtrlTimer.
					data[i]=cBuffer[i]&0xff;
				}
				out=data[0] << 24 |data[1] << 16 |data[2] << 8 | data[3];
				log.print(TAG, out + "chaoshi");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return out;
	}
	
	/** 获得序列号 */
	public static String getSerial(int packageId) {
		String result = null;
		readData = null;
		cBuffer = null;
		try{
			int isSuccess = translate(packageId,CMD_TO_SERIAL,null,36);
			if (isSuccess == 0 && cBuffer!= null && cBuffer.length > 0) {
				//全FF的序列号按十六进制输出
				byte[] temp = {-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
				// Arrays.equals also compares length, so only a payload of exactly fourteen 0xFF
				// bytes is shown as hex (28 F characters); any other payload is decoded as UTF-8
				// text.
				if (Arrays.equals(cBuffer, temp))
					result = bcd2Str(cBuffer);
				else{
					
					try {
						result = new String(cBuffer,"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			
		}
		return result;

	}

	/** 开始刷卡 */
	public static boolean startCSwiper(int packageId) {
		boolean result = false;
		readData = null;
		cBuffer = null;
		try{
			// True means only that translate returned 0 for the start command; no payload is read.
			int isSuccess = translate(packageId,CMD_TO_CSWIPER,null,20);
			if (isSuccess == 0) {

				result = true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Set by the watchdog threads of getCSwiperResult and getTestResult and polled by their read
	 * loops.
	 */
	private static boolean isTimeOut = false;
	/** 取刷卡数据 */
	public static boolean getCSwiperResult(int packageId) {
		Thread t = null;
		try {
			readData = null;
			cBuffer = null;
			// Last parse code: 1 keeps the loop going, 0 is a clean frame and 2 is a frame still
			// missing bytes.
			int iResult = 1;
			// Counts received frames only, so silent reads do not use up the three tries, and with
			// no data only the watchdog ends the loop.
			int iTime = 0;
			
			// Watchdog thread that sets isTimeOut after 35 000 ms. The flag is static and shared
			// with getTestResult, so it is cleared before the watchdog starts.
			t = new Thread() {
				public void run() {
					synchronized (this) {
						try {
							wait(35000);
							isTimeOut = true;
						} catch (InterruptedException ie) {
							ie.printStackTrace();
						}
					}
				}
			};
			isTimeOut = false;
			t.start();
			// The loop ends on a code other than 1, after three received frames, or when the
			// watchdog fires; each idle pass costs one read plus the 1000 ms sleep below.
			while (1 == iResult && iTime < 3 && !isTimeOut) {
			    readData = Uart.ReadFromUart(20, LMaxIdleTime,
						LMaxInterval);
            
				if (readData != null) {
					log.print(TAG, iResult + "");
					iResult = handleProtocol.unpackageRequest(
							readData.caReadBuf, (byte) CMD_TO_CSWIPERRESULT,
							(byte) packageId);
				
					log.print(TAG, "解析结果：" + iResult);
					
					// Only one further chunk is read and joined; if the joined frame still parses
					// as 2, the loop condition fails and the loop ends.
					if (2 == iResult) {
						byte[] head = readData.caReadBuf;
						readData = Uart.ReadFromUart(					
								20,
								LMaxIdleTime, LMaxInterval);
						if (readData == null) { // 余下部分未到：丢弃残包，继续等待
							iResult = 1;
							continue;
						}
						byte[] temp = new byte[head.length + readData.lReadLen];
						System.arraycopy(head, 0, temp, 0, head.length);
						System.arraycopy(readData.caReadBuf, 0, temp,
								head.length, readData.lReadLen);
						iResult = handleProtocol
								.unpackageRequest(temp,
										(byte) CMD_TO_CSWIPERRESULT,(byte) packageId);

					}
					// Taken for every received frame, good or bad, so the negative acknowledgement
					// below can quote its first byte.
					cBuffer = handleProtocol.getBuffer();
					iTime++;
				}
				log.print(TAG, iResult + "");
				byte[] cTemp = null;
				// A good result is acknowledged with status 0x41. Any other received frame with a
				// payload gets 0x45 with the first payload byte as the error code; one without gets
				// no answer.
				if (iResult == 0) {
					cTemp = handleProtocol.packResponse((byte) packageId, (byte) CMD_TO_CSWIPERRESULT,
							(byte) 0x41,
							(byte) 0x00, null);
					Uart.WriteToUart(cTemp); 
				} else if(readData != null && cBuffer != null) {
					    cTemp = handleProtocol.packResponse((byte) packageId, (byte)0x00, (byte) 0x45, cBuffer[0],
						null);	
					log.print("handleProtocol", "发送应答报文:" + bcdBytes2Str(cTemp));
					Uart.WriteToUart(cTemp);
				}
				
				if(readData == null){
					Thread.sleep(1000);
				}
			}
			// Interrupting the watchdog ends its wait early, so it does not set isTimeOut after
			// this call.
			t.interrupt();
			// On a timeout with nothing read in the last pass, cBuffer becomes 00 03 for callers
			// that read it later; iResult is still 1 here, so false is returned.
			if (isTimeOut && readData == null) {
				 cBuffer = new byte[2];
				 cBuffer[0] = 0x00;
				 cBuffer[1] = 0x03;
			}
			// Success needs a clean parse, a non-zero first payload byte and a zero second byte:
			// payload 01 00 gives true, 00 03 gives false.
			if (iResult == 0x00 && cBuffer[0] != 0x00 && cBuffer[1] == 0x00) {
				return true;
			} else {
				return false;
			}
		} catch (InterruptedException e) {
			t.interrupt(); // 刷卡被中断，看门狗不再置超时
			e.printStackTrace();
		}

		return false;
	}

	/** 获取刷卡信息 */
	public static String getResultData(int packageId) {
		StringBuffer buffer = null;
		readData = null;
		cBuffer = null;
		try{
			// The 400 limit applies to translate's first WriteAndRead; any continuation reads use
			// 30.
			int isSuccess = translate(packageId,CMD_TO_DATA,null,400);
			if (isSuccess == 0 && cBuffer!= null && cBuffer.length > 0) {
				log.print(TAG, "磁道数据" + cBuffer.length);
				buffer = new StringBuffer();
				// Bytes 0 and 9 to 11 print as signed decimals (0xF0 gives -16), bytes 1-8 and
				// 12-19 as hex, and the fields are comma-separated.
				buffer.append(Byte.toString(cBuffer[0]) + ",");
				byte[] cTemp = new byte[8];
				System.arraycopy(cBuffer, 1, cTemp, 0, 8);
				buffer.append(bcd2Str(cTemp) + ",");//KSN
				buffer.append(Byte.toString(cBuffer[9]) + ",");
				buffer.append(Byte.toString(cBuffer[10]) + ",");
				buffer.append(Byte.toString(cBuffer[11]) + ",");
				cTemp = new byte[8];
				System.arraycopy(cBuffer, 12, cTemp, 0, 8);
				buffer.append(bcd2Str(cTemp) + ",");//随机数
				// Bytes 20-22 print their nibbles high then low as decimals, so 62 22 58 gives
				// 622258, and a nibble above 9 prints two digits. The eight X characters and the
				// hex of bytes 23-24 follow with no comma, as in 622258XXXXXXXX1234.
				for (int i = 0; i < 3; i++) {
					int iLow = cBuffer[20 + i] & 0x0F;
					int iHigh = (cBuffer[20 + i] >> 4) & 0x0F;
					buffer.append(iHigh + "" + iLow + "");
				}
				buffer.append("XXXXXXXX");
				cTemp = new byte[2];
				System.arraycopy(cBuffer, 23, cTemp, 0, 2);
				buffer.append(bcd2Str(cTemp) + ",");//卡号后四位
				cTemp = new byte[2];
				System.arraycopy(cBuffer, 25, cTemp, 0, 2);
				buffer.append(bcd2Str(cTemp) + ",");
				// The name length is read unsigned (0 to 255), and a zero length writes only the
				// separator. A payload too short for the fields read throws an index exception,
				// which the catch turns into null.
				int nameLength = cBuffer[27] & 0XFF;
				cTemp = null;
				int iOffset = 28;
				int iLength = 0;
				if (nameLength > 0) {
					iLength = nameLength;
					cTemp = new byte[nameLength];
					System.arraycopy(cBuffer, iOffset, cTemp, 0, iLength);
				}
				if (cTemp != null) {
					try {
						buffer.append(new String(cTemp,"UTF-8") + ",");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}//姓名
				} else {
					buffer.append(",");
				}
				iOffset += iLength;
				// Everything after the name is the final field; if nothing remains, that field is
				// empty and the string ends with the preceding comma.
				iLength = cBuffer.length - iOffset;//磁道信息密文
				cTemp = new byte[iLength];
				System.arraycopy(cBuffer, iOffset, cTemp, 0, iLength);
				buffer.append(bcd2Str(cTemp));
			}
			if (buffer == null) {
				return null;
			}
			log.print(TAG, buffer.toString());
			return buffer.toString();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void stopCSwiper(int packageId) {
		readData = null;
		cBuffer = null;
		try{
			// The translate result is discarded, so the caller cannot tell whether the stop
			// succeeded.
			translate(packageId,CMD_TO_STOP,null,20);
		}catch (Exception e) {
			e.printStackTrace();			
		}
		
	}
	 public static byte[] getRandom(int len,int packageId){
		 byte[] random=null;
		 readData = null;
			cBuffer = null;
			try{
				// len is sent as one byte, so only its low eight bits reach the device (300
				// becomes 44); on success the same array held in cBuffer is returned.
				int isSuccess=translate(packageId,CMD_TO_RANDOM,new byte[]{(byte) len},30);
				if (isSuccess == 0 && cBuffer!= null && cBuffer.length > 0) {
					random=cBuffer;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		 return random;
	 }
	
	/** 开始刷卡测试 */
	public static boolean startCSwiperTest(byte testType,int packageId) {
		boolean result = false;
		readData = null;
		cBuffer = null;
		try{
			// testType is the single payload byte; true means only that translate returned 0.
			int isSuccess = translate(packageId,CMD_TO_TEST_CSWIPER,new byte[]{testType},20);
			if (isSuccess == 0) {

				result = true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/** 获取刷卡测试结果 */
	public static String getTestResult(int packageId) {
		Thread t = null;
		try {

			StringBuffer buffer = null;
			readData = null;
			cBuffer = null;
			int iResult = 1;
			int iTime = 0;
			// Same watchdog and shared isTimeOut flag as getCSwiperResult, with a read limit of 25
			// and CMD_TO_TEST_RESULT.
			t = new Thread() {
				public void run() {
					synchronized (this) {
						try {
							wait(35000);
							isTimeOut = true;
						} catch (InterruptedException ie) {
							ie.printStackTrace();
						}
					}
				}
			};
			isTimeOut = false;
			t.start();
			while (!isTimeOut && 1 == iResult && iTime < 3) {
				log.print(TAG, "取刷卡测试结果");
				readData = Uart.ReadFromUart(
						25, LMaxIdleTime,
						LMaxInterval);
				if (readData != null) {
					log.print(TAG, readData.caReadBuf.length + "");
					iResult = handleProtocol.unpackageRequest(
							readData.caReadBuf,(byte) CMD_TO_TEST_RESULT,(byte) packageId);

					if (2 == iResult) {
						byte[] head = readData.caReadBuf;
						readData = Uart.ReadFromUart(
								25,
								LMaxIdleTime, LMaxInterval);
						if (readData == null) { // 余下部分未到：丢弃残包，继续等待
							iResult = 1;
							continue;
						}
						byte[] temp = new byte[head.length + readData.lReadLen];
						System.arraycopy(head, 0, temp, 0, head.length);
						System.arraycopy(readData.caReadBuf, 0, temp,
								head.length, readData.lReadLen);
						// The joined frame is parsed with unpackProtocol, so the command and frame
						// number are not passed to this second parse.
						iResult = handleProtocol.unpackProtocol(temp);												
						
					}
					cBuffer = handleProtocol.getBuffer();
					
					// Only a clean parse is acknowledged with 0x41 and produces a result string. A
					// retry result (1) with a payload gets 0x45 with the first payload byte.
					if (0 == iResult && cBuffer != null
							&& cBuffer.length > 0) {
						buffer = new StringBuffer();
						// The test type is read little-endian from bytes 1 and 2, and bytes 3 to 5
						// follow as unsigned decimals, so payload 00 02 00 01 00 FF gives
						// "2,1,0,255". Fewer than six bytes throw an index exception, which this
						// method does not catch.
						int testType=(cBuffer[2] << 8) | cBuffer[1];
						buffer.append(testType+ ",");//测试类型
						//密钥状态
						buffer.append((cBuffer[3]&0xff) + ",");
						//		主控板硬件复位状态
						buffer.append((cBuffer[4]&0xff) + ",");
						//		处理器是否可以正常运行
						buffer.append(cBuffer[5]&0xff);
						byte[] cTemp = handleProtocol.packResponse((byte) packageId, (byte) CMD_TO_TEST_RESULT, (byte) 0x41,
						(byte) 0x00, null);
                        Uart.WriteToUart(cTemp);        

					}
					
					if (1 == iResult && cBuffer != null) {
						byte[] cTemp = handleProtocol.packResponse((byte) packageId, (byte)0x00, (byte) 0x45, cBuffer[0],
								null);
                        Uart.WriteToUart(cTemp);
					}
                    
					iTime++;
				}
				
				if(readData == null){
					Thread.sleep(1000);
				}

			}
			t.interrupt();
			if (isTimeOut && readData == null) {
				 cBuffer = new byte[2];
				 cBuffer[0] = 0x00;
				 cBuffer[1] = 0x03;
			}
			// Null unless a clean result frame was parsed, so null covers a timeout, three bad
			// frames, a frame left incomplete and an interruption.
			if (buffer == null) {
				return null;
			}
			return buffer.toString();
		} catch (InterruptedException e) {
			t.interrupt(); // 刷卡被中断，看门狗不再置超时
			e.printStackTrace();
		}

		return null;

	}
	
	public static boolean doVerify(byte[] key,int packageId){
		readData=null;
		cBuffer=null;
		try{
			// key is sent as the request payload as given; only a translate result of 0 returns
			// true.
			int isSuccess = translate(packageId,CMD_TO_VERIFY,key,20);
			if (isSuccess == 0) {
				return true;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public static boolean loadPublishData(byte [] key,int packageId){
		cBuffer=null;
		try {
			// readData is not cleared first; translate overwrites it once a reply arrives.
			int isSuccess = CorresponseUtil.translate(packageId, CMD_TO_PUBLISH_DATA,key,20);
			if(isSuccess==0){
				return true;
			}		
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	public static void clearPublishData(int packageId){
		cBuffer=null;
		try{
			// The translate result is discarded, so the caller gets no sign of failure.
			CorresponseUtil.translate(packageId,CMD_TO_PUBLISH_CLEAR,null,20);	
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	public static boolean setPublishData(int index ,int packageId){
		readData=null;
		cBuffer=null;
		try {
			// The payload is the fixed byte 0xF5 followed by index cut to one byte.
			int isSuccess = translate(packageId,CMD_TO_DOWNLOAD_DEVICE,new byte[]{(byte) 0xf5,(byte) index},20);
			if(isSuccess==0){
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;		
	}
	public static byte[]  getPublishState(int packageId,int index){		
		readData=null;
		cBuffer=null;
		try {
			
			int isSuccess = CorresponseUtil.translate(packageId, CMD_TO_PUBLISH_STATE, new byte[]{(byte)index},20);
			// No length check is made: on success the caller gets whatever payload the parser left
			// in cBuffer.
			if(isSuccess!=0){
				return null;
			}else{
				return cBuffer;
			}			
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static byte[] getDeviceData(int packageId,int index){
		
		readData=null;
		cBuffer=null;
		try {
			
			// Same pattern as getPublishState, with CMD_TO_READ_DEVICE and the index as the one
			// payload byte.
			int isSuccess = translate(packageId,CMD_TO_READ_DEVICE,new byte[]{(byte) index},20);
			if(isSuccess!=0){
				return null;
			}else{
				return cBuffer;
			}					
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Synchronized on the class, so only one exchange through translate runs at a time. It returns
	 * the last parse code, and callers treat only 0 as success. The payload of the last parsed
	 * reply is left in cBuffer, and readData holds the last raw read. limit applies only to the
	 * first WriteAndRead of each attempt.
	 */
	public synchronized static int translate(int packageId,int cmd, byte[] sends,
			int limit) throws Exception {
		int lTranCode = 1;
		int i;

		try {
			// Retries only while the code is 1, so any other code, including 0, ends the loop. A
			// missing reply leaves 1 and leads to another attempt, and the frame is rebuilt each
			// pass so that a bumped packageId is used.
			for (i = 0; 1 == lTranCode && i < 3; i++) {
				byte[] cRequestData;

				// 打包数据
				cRequestData = handleProtocol.packProtocol((byte) packageId, (byte) cmd,
						sends);
				
				// 串口写入请求并读取应答
				log.print(TAG, cmd+"手机发送的报文:"
						+ bcdBytes2Str(cRequestData));
				readData = Uart.WriteAndRead(cRequestData, limit, LMaxIdleTime,
						LMaxInterval);
				if (readData != null) {
					log.print(TAG, "手机接收的报文:"
							+ bcdBytes2Str(readData.caReadBuf));

					// 读出的数据开始解包
					lTranCode = handleProtocol.unpackProtocol(readData.caReadBuf);
					byte[] head = null;
					byte[] temp = null;
					log.print(TAG, "解析结果：" + lTranCode);
					// 如果读出的数据没有取尽,继续读数据并加入解包链中
					while (2 == lTranCode) {

						// head is everything received so far: the first read, or a copy of the
						// last joined buffer. Each new chunk is appended and the whole buffer is
						// parsed again.
						if (head == null) {
							head = readData.caReadBuf;
						} else {
							head = new byte[temp.length];
							System.arraycopy(temp, 0, head, 0, temp.length);
						}

						readData = Uart.ReadFromUart(30, LMaxIdleTime,
								LMaxInterval);
						// A missing continuation ends the exchange with an Exception that
						// translate does not catch; each caller's catch block handles it.
						if (null == readData) {
							throw new Exception("数据丢失");
						}
						
						log.print(TAG, bcdBytes2Str(readData.caReadBuf));
						temp = new byte[head.length + readData.lReadLen];
						System.arraycopy(head, 0, temp, 0, head.length);
						System.arraycopy(readData.caReadBuf, 0, temp,
								head.length, readData.lReadLen);

						lTranCode = handleProtocol.unpackProtocol(temp);
					}

					// 取数据包中的内容
					cBuffer = handleProtocol.getBuffer();
					if (1 == lTranCode && cBuffer != null && cBuffer.length > 0) {
						if (cBuffer[0] == 0x00) {
							// Only PACKAGE_ERROR_PID_REPEAT changes anything before the next attempt.
							// Other replies whose first byte is 0x00 are resent unchanged.
							switch (cBuffer[1]) {
							case PACKAGE_ERROR_PID_REPEAT:
								// 包内容被更新，递增帧序号后重发
								packageId ++;
								CorresponseUtil.packageId ++;
								break;
							default:
								break;
							}
						} else if(cmd == CMD_TO_STOP && 1 == cBuffer[1]){//stop
							lTranCode = 0;
						}
					}
				}

				// This pause follows every attempt, including a successful last one.
				Thread.sleep(ReCorresponse);
			}
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}
		// If the thread is interrupted, the code reached so far is returned.
		return lTranCode;
	}

	/**
	 * Formats bytes as upper-case hex pairs separated by spaces for the logs, so 0A FF becomes "0A
	 * FF" and an empty array gives "". Unlike bcd2Str, it has no null check, so src must not be
	 * null.
	 */
	public static String bcdBytes2Str(byte[] src)
	{
		StringBuffer sret = new StringBuffer();
		int i = 0;
		for (i = 0; i < src.length; ++i)
		{
			int datal = ((src[i] >> 4) & 0x0f);
			int datar = (src[i] & 0x0f);
			sret.append(Integer.toHexString(datal).toUpperCase() + Integer.toHexString(datar).toUpperCase() + " ");
		}
		return sret.toString().trim();
	}
	
	/**
	 * Same hex output without separators, so 12 AB gives "12AB"; every nibble from 0 to 15 is
	 * written as one hex digit, and a null input returns null.
	 */
	public static String bcd2Str(byte[] src)
	{
		if (src == null)
		{
			return null;
		}
		StringBuffer sret = new StringBuffer();
		int i = 0;
		for (i = 0; i < src.length; ++i)
		{
			int datal = ((src[i] >> 4) & 0x0f);
			int datar = (src[i] & 0x0f);
			sret.append(Integer.toHexString(datal).toUpperCase() + Integer.toHexString(datar).toUpperCase());
		}
		return sret.toString().trim();
	}
}

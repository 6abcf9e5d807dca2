/*
 * Builds and parses framed packets: 0x55 0xAA, type, sequence number, a two-byte little-endian
 * length, command, parameters, an XOR check byte, then 0xCC 0x33. The length field counts the
 * command plus the parameters, so a frame is always nine bytes longer than that field. The pack
 * methods return new frames. The unpack methods find a frame in a received buffer and return 0 on
 * success, 1 on failure, or 2 (as written in the code) when the frame seems cut short. They leave
 * a payload or error pair in a field that getBuffer exposes until the next call.
 */
package com.fenvetix.lphone.protocol;

import com.fenvetix.lphone.util.CorresponseUtil;
import com.fenvetix.lphone.util.Logger;

public class HandleProtocol {
  public static final String TAG = "handleprotocol";
  private static Logger log = Logger.getInstace();
  /**
   * Holds the result of the latest unpack call: reply parameters, a two-byte error pair, or null.
   * Every public method except getBuffer clears it first.
   */
  private byte[] hBuffer;

  /*
   * 打包协议
   */
  public byte[] packProtocol(byte packageId, byte cmd, byte[] param) { 
	// Fixed overhead: two start bytes, type, sequence, two length bytes, command, check byte and
	// two end bytes.
	int len = 10;
	int paramLen = 0;
	byte lrc = 0;
    hBuffer = null;
    log.print(TAG,packageId+"包长度"+CorresponseUtil.packageId);
    if(param != null && param.length > 0){
    	paramLen = param.length;
    }
    byte[] result = new byte[len + paramLen];
    result[0] = (byte) 0x55; //起始符
    result[1] = (byte) 0xAA; //起始符
    result[2] = (byte) 0x51; //包类型
    result[3] = packageId; //包序号
    // The length field is the parameter count plus one for the command byte, low byte first. With
    // 2 parameters it is 3 and the frame is 12 bytes.
    result[4] = (byte) ((paramLen+1)&0xFF);//包长度
    result[5] = (byte) ((paramLen+1)>>8&0xFF);//包长度
    result[6] = cmd; //数据方向，指令名
    // The check byte is the XOR of every byte from the type through the last parameter; the start
    // and end markers are left out.
    lrc = (byte) (result[2]^result[3]^result[4]^result[5]^result[6]);
    if(paramLen > 0){
    	for(int i=0;i<param.length;i++){
    		result[i+7] = param[i];
    		lrc ^=param[i];
    	}
    }
    // With 2 parameters the check byte lands at index 9 and the end markers at 10 and 11.
    result[len+paramLen - 3] = lrc; //lrc
    result[len+paramLen - 2] = (byte) 0xCC;
    result[len+paramLen - 1] = (byte) 0x33;
    String ss = CorresponseUtil.bcdBytes2Str(result);
    log.print("handleProtocol", "请求报文:"+ss);     		 
   return result;
  }

  /*
   * 解包协议
   */
  public int unpackProtocol(byte[] req) {
    hBuffer = null;
    int beginPo = 0; // 数据起始索引
    int dataLen = 1;
    /* 定位数据位 */
    String s = CorresponseUtil.bcdBytes2Str(req);
    log.print("handleProtocol", "解析报文:"+s);
    // Scans for the first 0x55 0xAA pair. If none appears before the last byte, the result is 1.
    // An empty buffer skips the loop and then fails the length check below.
    for (int i = 0; i < req.length; i++) {

      if (i + 1 >= req.length) { // 长度不符合最短报文
        return 1;
      }

      if ((byte) 0x55 == req[i] && 0xAA == (req[i + 1] & 0xFF)) { // 起始符
        if (i + 5 >= req.length) {
          return 1;
        }
        dataLen = (req[i + 5] << 8 & 0xFF00) | (req[i + 4] & 0xFF); // 包长度
        log.print("handleProtocol", "报文长度"+dataLen);
        // Refuses any frame whose end would lie more than 400 bytes from the start of the buffer.
        if ((i + dataLen + 9) > 400) {
          return 1;
        }
        // A declared length past the buffer end is read as an incomplete frame, and 2 asks for
        // more data. If the buffer already ends in 0xCC 0x33, the loop breaks instead and the
        // length check below returns 1.
        if ((i + dataLen + 9) > req.length) { // 检查数据长度，分包则返回2
          if (0xCC != (req[req.length - 2] & 0xFF)
              || (byte) 0x33 != req[req.length - 1]) {
        	  return 2;  
          }
        } 
        beginPo = i;	
        break;
      }
    }
    if (beginPo + dataLen + 9 > req.length) { // 报文长度不足
      return 1;
    }
    log.print(TAG, "起始符的位置"+beginPo+","+dataLen+"包长度"+req.length);
    // This is the header part of the check byte; parameters are folded in later, before the
    // comparison.
    byte lrc = (byte) (req[beginPo + 2] ^ req[beginPo + 3]
        ^ req[beginPo + 4] ^ req[beginPo + 5]
        ^ req[beginPo + 6]);
    log.print(TAG, req[beginPo + 2]+","+req[beginPo + 3]+","+req[beginPo + 4] +","+req[beginPo + 5]+","+ req[beginPo + 6]);    
    // Type 0x41 is a normal reply. The end markers sit at 7+dataLen and 8+dataLen, the parameters
    // fill the dataLen-1 bytes after the command, and the check byte follows them.
    if (0x41 == req[beginPo + 2]) { // 确认包类型为0x41
    	log.print(TAG, "包类型ox41");
      if ((0xCC == (req[beginPo + 10 + dataLen - 3] & 0xFF))
          && (0x33 == req[beginPo + 10 + dataLen - 2])) { // 检查结束符
        if (dataLen > 1) {
          log.print(TAG, "有应答参数");
          hBuffer = new byte[dataLen - 1];
          for (int i = 0; i < dataLen - 1; i++) {
            hBuffer[i] = req[beginPo + 7 + i];
            lrc = (byte) (lrc ^ req[beginPo + 7 + i]);
          }
        }
        if (lrc != (req[beginPo + 7 + dataLen - 1])) { // 检查校验和
            log.print(TAG, lrc+"校验和不对"+req[beginPo + 7 + dataLen - 1]);
          hBuffer = null;
          return 1;
        } else {
          log.print(TAG, "正确应答");
          return 0;
        }
      } else {
    	log.print(TAG, (req[beginPo + 10+dataLen-3] & 0xFF)+","+(beginPo + 10 + dataLen - 3)+"终止符不对"+(beginPo+10+dataLen-2)+","+req[beginPo+10+dataLen-2]);
        return 1;
      }
    } else if (0x45 == req[beginPo + 2]) { // 确认包类型为0x45
      log.print(TAG, "包类型0x45");
      if ((0xCC == (req[beginPo + 9] & 0xFF))
          && (0x33 == req[beginPo + 10])) {
        lrc = (byte) (lrc ^ req[beginPo + 7]);
        if (lrc != req[beginPo + 8]) { // 检查校验和
        	log.print(TAG,"校验码不对");
          hBuffer = null;
          return 1;
        }
        hBuffer = new byte[2];
        hBuffer[0] = req[beginPo + 6];
        hBuffer[1] = req[beginPo + 7];
        log.print(TAG,"错误应答");
        return 1;
      } else {
    	  log.print(TAG,"终止符不对");
        return 1;
      }
    }
    // Any other packet type fails.
    return 1;

  }

  /*
   * 解析请求报文 判断包头、包长度、包序号是否正确
   */
  public int unpackageRequest(byte[] req, byte cmd, byte packageId) {
    // Checks an incoming request against the expected command and lowest accepted sequence number.
    // On failure hBuffer holds two bytes whose second byte gives the reason: 0x01 wrong type, 0x03
    // sequence below packageId, 0x04 other command, 0x02 bad check byte. Failures of the length or
    // end markers leave it null.
    hBuffer = null;
    int beginPo = 0; // 数据起始索引
    int len = 0;
    /* 定位数据位 */
    String s = CorresponseUtil.bcdBytes2Str(req);
    log.print("handleProtocol", "解析请求报文:"+s);
    for (int i = 0; i < req.length; i++) {

      if (i + 1 >= req.length) { // 长度不符合最短报文
        return 1;
      }

      if ((byte) 0x55 == req[i] && 0xAA == (req[i + 1] & 0xFF)) { // 起始符
        if (i + 5 >= req.length) {
          return 1;
        }
        len = (req[i + 5] << 8 & 0xFF00) | (req[i + 4] & 0xFF); // 包长度
        
        if ((i + len + 9) > 400) {
          return 1;
        }
        if ((i + len + 9) > req.length) { // 检查数据长度，分包则返回2
          if (0xCC != (req[req.length - 2] & 0xFF)
              || (byte) 0x33 != req[req.length - 1]) {
        	  return 2;  
          }
        } 
        beginPo =i;	
        break;
      }
    }
    if (beginPo + len + 9 > req.length) { // 报文长度不足
      return 1;
    }
    
    if (0x51 != (req[beginPo + 2])) { // 检查包类型
    	log.print(TAG, "包类型不正确");
      hBuffer = new byte[2];
      hBuffer[1] = 0x01;
      return 1;
    }

    // Sequences equal to or above packageId pass. The comparison is unsigned, so 0x80 counts as
    // 128.
    if ((req[beginPo + 3]&0xFF) < packageId) { // 检查包序号
    	log.print(TAG, "包序号重复");
      hBuffer = new byte[2];
      hBuffer[1] = 0x03;
      return 1;
    }
    
    if (cmd != req[beginPo + 6]) { // 检查指令名称
    	log.print(TAG, "指令不可识别");
      hBuffer = new byte[2];
      hBuffer[1] = 0x04;
      return 1;
    }

    byte lrc = (byte) (req[beginPo + 2] ^ req[beginPo + 3]
        ^ req[beginPo + 4] ^ req[beginPo + 5]
        ^ req[beginPo + 6]); // 计算校验和
    // The end markers follow the check byte directly, at 7+len and 8+len. The check covers the
    // len-1 bytes after the command.
    if ((0xCC == (req[beginPo + 7 + len] & 0xFF))
        && (0x33 == req[beginPo + 8 + len])) { // 检查结束符

      for (int i = 0; i < len-1; i++) {
        lrc = (byte) (lrc ^ req[beginPo + 7 + i]);
      }
      if (lrc != (req[beginPo + 7 + len - 1])) { // 检查校验和
    	log.print(TAG, (lrc&0xFF)+","+len+"校验和不对说明数据有错"+(req[beginPo + 7 + len - 1]&0xFF));
        hBuffer = new byte[2];
        hBuffer[1] = 0x02;
        return 1;
      } else if (1 < len) {
        hBuffer = new byte[len + 1];
        hBuffer[0] = cmd; // 指令
        for (int i = 0; i < len; i++) {
          hBuffer[i+1] = req[beginPo + 7 + i];
        }
        return 0;
      }
    } else {
    	log.print(TAG, "终止符不正确");
      return 1;
    }
    return 0;

  }
  
  /**
   * 拼接响应报文
   * 
   */
  public byte[] packResponse(byte packageId, byte cmd, byte type, byte result, byte[] data){
	  hBuffer = null;
	  byte[] res = null;
	  int len = 0;
	  // An error response (type 0x45) is always 11 bytes, with length field 2 and the status byte
	  // at index 7. Other types carry data at index 7 and a length field of the data length plus
	  // one.
	  if(0x45 == type){
		  res = new byte[11];
		  res[4] = 0x02;//包长度
		  res[5] = 0x00;
		  res[res.length-4] = result;
	  }else{
		  if(null != data && data.length > 0){
			  len = data.length;
		  }
		  res = new byte[10+len];
		  if(null != data){
			  System.arraycopy(data, 0, res	, 7, len);
		  }
		  res[4] = (byte) ((len+1) & 0xFF);//包长度
		  res[5] = (byte) ((len+1)>>8 & 0xFF);//包长度
		  
	  }
	  res[0] = 0x55;
	  res[1] = (byte) 0xAA;
	  res[2] = type;
	  res[3] = packageId;
	  res[6] = cmd;
	  // The check byte is the XOR over type, sequence, length, command and payload, the same span
	  // packProtocol covers.
	  res[res.length-3] = 0;
	  for(int i=2;i<res.length-3;i++){
		  res[res.length-3] ^= res[i];
	  }
	  res[res.length-2] = (byte) 0xCC;
	  res[res.length-1] = (byte) 0x33;
	  return res;
  }

  /**
   * The value holds only until the next call on this instance, since every other public method
   * replaces or clears it.
   */
  public byte[] getBuffer() {
    return hBuffer;
  }
}

/*
 * Exchanges framed requests and replies with a server, either on a fresh socket per call
 * (sendByteArray) or on a kept socket set by openSocket or setSocket2 (sendByteArray2). Both send
 * paths write the request, read exactly a 12-byte header whose first four bytes give the full
 * frame length, and let readBody fetch the rest; they return null instead of throwing when the
 * exchange fails. The dis and dos fields are reused by both send paths and by closeSocket. The
 * static host and port, seeded from IdDataUtil and replaceable through init, are shared by every
 * instance and by testConnection and createSocket.
 */
package com.mivizo.android.common;

import com.zalvanor.android.adc32.ByteData;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class SocketHandler {

	private Socket socket2 = null;
	DataInputStream dis = null;
	DataOutputStream dos = null;
	/**
	 * Copied from IdDataUtil once, when this class is initialised; later changes there are not
	 * seen here, and only init changes these values.
	 */
	private static  String HosetIP=IdDataUtil.HosetIP;
	private static  int Port=IdDataUtil.port;
	
	public Socket getSocket2() {
		return socket2;
	}
	


	public void setSocket2(Socket socket2) {
		this.socket2 = socket2;
	}


	/**
	 * Result-code texts for getResultMessage; the key 0x10 is the number 16.
	 */
	private static Map<Integer, String> ResultCodeMap = new HashMap<Integer, String>();
	static {
		ResultCodeMap.clear();
		ResultCodeMap.put(0x00, "成功");
		ResultCodeMap.put(0x01, "用户名或密码错误");
		ResultCodeMap.put(0x02, "用户名与终端未绑定（暂不绑定）");
		ResultCodeMap.put(0x03, "该邮箱已被注册");
		ResultCodeMap.put(0x04, "续下的书籍在服务端可能已变更");
		ResultCodeMap.put(0x05, "请求下载的数据在服务器上不存在");
		ResultCodeMap.put(0x06, "书籍购买重复");
		ResultCodeMap.put(0x07, "该昵称已被注册");
		ResultCodeMap.put(0x08, "当前下载的书籍格式为新版本，客户端版本过低，需要升级客户端才能阅读该书籍");
		ResultCodeMap.put(0x09, "下载次数超出限制");
		ResultCodeMap.put(0x10, "未找到封面图片");
	}
	
	
	
	/**
	 * @return 1创建成功
	 */
	public int openSocket(){
		// Returns 1 once socket2 is connected and 0 on any failure; this constructor sets no
		// connect timeout of its own.
		int result=0;
		try {
			socket2 =new Socket(HosetIP,Port);
			
			result=1;
		}
		catch (Exception e) {
			if(e  instanceof SocketTimeoutException){//请求超时
				MyLog.e("socket2", "socket is timout---haiyan");
				
			}
		}
		
		return result;
	}
	
	public int closeSocket(){
		// Returns 1 only when every close it attempts succeeds; the fields keep their references
		// afterwards.
		int result=0;
		try {
			// Streams not set by a send are skipped; only IOException is
			// caught.
			if (dos != null) {
				dos.close();
			}
			if (dis != null) {
				dis.close();
			}
			if (socket2 != null) {
				socket2.close();
			}
			
			result=1;
		} catch (IOException e) {
			
		}
		return result;
	}

	
	/**
	 * 测试连接是否畅通
	 * @return
	 */
	public static boolean testConnection(){
		// A 3-second connect attempt on a throwaway socket: true means the server accepted the
		// connection, and false covers every failure.
		boolean result=false;
		try {
			
			MyLog.d("download", "--------------testConnection = 11");
			Socket socket=new Socket();
        	socket.connect(new InetSocketAddress(HosetIP, Port), 3000);
        	socket.close();
        	result=true;
        	MyLog.d("download", "--------------testConnection = true");
		} catch (Exception e) {
			e.printStackTrace();
			result=false;
			MyLog.d("download", "--------------testConnection = false");
		}
		return result;
		
	}
	
	/**
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	public static Socket createSocket() throws UnknownHostException,IOException{
		// The caller owns the returned socket and must close it; no timeouts are set on it.
		return new Socket(HosetIP, Port);
	}

	public static String getResultMessage(int code) {
		return ResultCodeMap.containsKey(code) ? ResultCodeMap.get(code) : ("error code " + code + " 没有匹配信息");
	}

	
	public static void init(String hostIP,int port){
		HosetIP=hostIP;
		Port=port;
	}
	
	/**
	 * Returns the header plus exactly totalLength - 12 body bytes, asking for at most 8192 per
	 * read; for example, totalLength 20000 leaves 19988, read as 8192, 8192 and 3604 if each read
	 * fills its request. With totalLength 12 the loop is skipped and only the header comes back,
	 * and end of stream before the body is complete throws.
	 */
	private static byte[] readBody(DataInputStream in, byte[] head, int totalLength) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(head, 0, 12);
		int bodyLength = totalLength - 12;
		byte[] buffer = new byte[8192];
		while (bodyLength > 0) {
			int nsize = in.read(buffer, 0, Math.min(buffer.length, bodyLength));
			if (nsize < 0) {
				throw new Exception("网络连接异常");
			}
			out.write(buffer, 0, nsize);
			bodyLength = bodyLength - nsize;
		}
		return out.toByteArray();
	}
	
	
	public ByteData sendByteArray(byte[] requestArray) throws Exception {
		MyLog.d("MyLog", "--------------进入sendByteArray");
		Socket socket = null;
		ByteData data = null;
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(HosetIP, Port), 10000);//设置连接超时时间
			// With a 10-second read timeout, a stalled reply surfaces as SocketTimeoutException
			// and the call returns null.
			socket.setSoTimeout(10000);//设置读超时时间  
			
			InputStream is =socket.getInputStream();
			dis = new DataInputStream(is );
			dos = new DataOutputStream(socket.getOutputStream());
			dos.write(requestArray);
			// send
			dos.flush();

			// 先读取最开始的12个byte数据，如果是处理正常的数据，会存在报文头
			// 如果报文头不存在，有可能处理不正常
			// 第一次读取报文头的数据
			byte[] arrayHead = new byte[12];
			// readFully waits for all 12 bytes, and the array length stays 12, so the check
			// below never fires.
			dis.readFully(arrayHead);
			if(arrayHead.length<12){
				throw new Exception("网络连接异常");
			}
			
			// 当报文体为0的时候，会导致数据被接受完毕
			// 如果有数据的话，应该比12个byte要多
			int totalLength = DataUtil.byteArrayToInteger(new byte[] {arrayHead[0], arrayHead[1], arrayHead[2], arrayHead[3]});
			
			// A length below 12 cannot cover the header itself, so the frame is rejected.
			if (totalLength < 12) {
				throw new Exception("网络连接异常");
			}
			
			// 处理只有报文头,报文体长度为0的情况
			byte[] resultArray = readBody(dis, arrayHead, totalLength);
				
				data = new ByteData(resultArray);
				// This socket belongs to this call alone, so it is closed once the reply is built.
				socket.close();
				return data;
		}catch (Exception e) {
			// Every failure, including the length checks above, ends here and is swallowed: the
			// caller gets data, which is still null unless the failure came from the final close.
			try {
				if (dis != null) {
					dis.close();
					dis = null;
				}
			} catch (IOException e1) {
				dis = null;
			}
			try {
				if (dos != null) {
					dos.close();
					dos = null;
				}
			} catch (IOException e1) {
				dos = null;
			}
			if (e instanceof SocketTimeoutException) {//读 超时
				MyLog.e("socket", "socket is timout---liangzi");
				return data;
			} else {
				// Non-timeout failures close the socket and pause one second before returning.
				if (socket != null) {
					socket.close();
				}
				MyLog.d("MyLog", "异常sendByteArray");
				Thread.sleep(1000);
				return data;
			}
		}
	}
	
	
	/**
	 * Requires socket2 from openSocket or setSocket2; after a success the socket stays open so
	 * later calls can reuse it.
	 */
	public ByteData sendByteArray2(byte[] requestArray) throws Exception {
		ByteData data = null;
		new ByteData(requestArray);
		try {
			socket2.setSoTimeout(10000);//设置读超时时间  
			
			InputStream is =socket2.getInputStream();
			dis = new DataInputStream(is );
			dos = new DataOutputStream(socket2.getOutputStream());
			dos.write(requestArray);
			// send
			dos.flush();

			new ByteArrayOutputStream();
			// 先读取最开始的12个byte数据，如果是处理正常的数据，会存在报文头
			// 如果报文头不存在，有可能处理不正常
			// 第一次读取报文头的数据
			byte[] arrayHead = new byte[12];
			dis.readFully(arrayHead);
			if(arrayHead.length<12){
				throw new Exception("网络连接异常");
			}
			
			// 当报文体为0的时候，会导致数据被接受完毕
			// 如果有数据的话，应该比12个byte要多
			int totalLength = DataUtil.byteArrayToInteger(new byte[] {arrayHead[0], arrayHead[1], arrayHead[2], arrayHead[3]});
			
			if (totalLength < 12) {
				throw new Exception("网络连接异常");
			}
			
			// 处理只有报文头,报文体长度为0的情况
			byte[] resultArray = readBody(dis, arrayHead, totalLength);
				data = new ByteData(resultArray);
				return data;
		}catch (Exception e) {
			// Closing a socket's stream closes the socket itself, so after any failure here
			// socket2 is closed and openSocket must run again before the next call.
			try {
				if (dis != null) {
					dis.close();
					dis = null;
				}
			} catch (IOException e1) {
				dis = null;
			}
			try {
				if (dos != null) {
					dos.close();
					dos = null;
				}
			} catch (IOException e1) {
				dos = null;
			}
			if (e instanceof SocketTimeoutException) {//读 超时
				MyLog.e("socket2", "socket is timout---liangzi");
				return data;
			} else {
				Thread.sleep(1000);
				return data;
			}
			
		}
	}
	
	
}

/*
 * Sends one framed request over a long-lived TCP connection and collects the framed reply,
 * retrying the send up to ten times. openConnection must run before sendByteArray, since only it
 * sets the socket and the two streams that sendByteArray and closeConnection share;
 * closeConnection releases them. The target host and port are static, so init changes them for
 * every instance's next openConnection, not for a connection already open. Each reply frame starts
 * with a 12-byte header whose first four bytes give the whole frame length, header included, and
 * getResultMessage turns a server result code into text.
 */
package com.mivizo.android.common;

import com.zalvanor.android.adc32.ByteData;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class SocketFactory {
    private Socket                      socket          = null;
    private DataInputStream             dis             = null;
    private DataOutputStream            dos             = null;
    /**
     * Static and shared by all instances; init replaces both, and openConnection reads them only
     * at connect time.
     */
    private static String               HosetIP         = "203.0.113.10";
    private static int                  Port            = 7608;
    /**
     * Filled once when the class loads and only read afterwards, through getResultMessage.
     */
    private static Map<Integer, String> ResultCodeMap   = new HashMap<Integer, String>();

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
     * Any failure to connect or to get a stream reaches the caller unchanged; the socket field is
     * assigned before connect, so after a failed connect it still holds the unconnected socket,
     * which closeConnection can close.
     */
    public void openConnection() throws Exception {
        try {
        	socket = new Socket();
        	// The connect gives up after 10 seconds, as SocketHandler's does.
        	socket.connect(new InetSocketAddress(HosetIP, Port), 10000);
        	
            dis = new DataInputStream(socket.getInputStream());
            dos = new DataOutputStream(socket.getOutputStream());
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Keys are hex literals: 0x10 is 16, so getResultMessage(16) finds the last entry, while
     * getResultMessage(10) falls to the default "error code 10" text.
     */
    public static String getResultMessage(int code) {
        return ResultCodeMap.containsKey(code) ? ResultCodeMap.get(code) : ("error code " + code + " 没有匹配信息");
    }


    /**
     * Affects only connections opened after the call.
     */
    public static void init(String hostIP, int port) {
        HosetIP = hostIP;
        Port = port;
    }

    /**
     * Writes the request, then polls the input stream until a reply whose body length matches its
     * header has been gathered, and returns that reply as ByteData.
     */
    public ByteData sendByteArray(byte[] requestArray) throws Exception {
        ByteData data = null;
        ByteData byteData = new ByteData(requestArray);
        // The first eight request bytes are read as length and action code only for the log line
        // below.
        int reqLength = byteData.getInteger(0, 4);
        int actionCode = byteData.getInteger(4, 4);
        MyLog.d("SocketFactory", "req byte length=" + requestArray.length + "  realValue=" + reqLength + " actionCode="
                + actionCode);
        String timeOutExceptionMsg = "";
        int count = 0;
        // Each failed try resends the whole request; a try that completes reaches the break after
        // the inner loop, so on success the request goes out only once.
        for (int i = 0; i < 10; ++i) {
            try {
                dos.write(requestArray);
                dos.flush();

                ByteArrayOutputStream baosResponse = new ByteArrayOutputStream();
                int totalLength = 0;
                boolean doGetHead = false;
                boolean doGetBody = false;
                int bodyLength = 0;

                while (true) {
                    // The header is taken once at least 12 bytes are waiting.
                    if (dis.available() >= 12 && !doGetHead) {

                        byte[] arrayHead = new byte[12];
                        dis.read(arrayHead);
                        baosResponse.write(arrayHead);
                        // The frame length comes from the first four header bytes; for example, a
                        // value of 40 means 28 body bytes must follow.
                        totalLength = DataUtil.byteArrayToInteger(new byte[] { arrayHead[0], arrayHead[1],
                                arrayHead[2], arrayHead[3] });
                        doGetHead = true;
                    }
                    if(doGetHead){
                    	
                        // Drains whatever is buffered right now; bodyLength sums these chunks, so
                        // with a total of 40, chunks of 20 and then 8 bring it to 28 and end the
                        // wait.
                        int tempLength = dis.available();
                        bodyLength += tempLength;
                        byte[] tempBody = new byte[tempLength];
                        dis.read(tempBody);
                        baosResponse.write(tempBody);
                    }else{
                    	continue;
                    }
                    
                    // Completion needs an exact match, so polling goes on until the gathered body
                    // length equals the header's length minus 12.
                    if (bodyLength == totalLength - 12) {
                        doGetBody = true;
                    }
                    
                    if(!doGetBody){
                    	continue;
                    }

                    if (doGetHead && doGetBody) { // 报文头和报文体都完成
                                                  // 返回真正研完毕的数据报文
                        byte[] resultArray = baosResponse.toByteArray();
                        // The result keeps the 12 header bytes in front of the body, so offsets
                        // into it match the frame as sent by the server.
                        data = new ByteData(resultArray);
                        break;
                    }else{
                    	
                        MyLog.d("MyLog", "wait 500ms to continue !");
                        Thread.sleep(500);
                    }
                }
                break;
            } catch (Exception e) {
                // UnknownHostException is a subclass of IOException, so it has to be tested first
                // to get its own message.
                if (e instanceof UnknownHostException) {

                    timeOutExceptionMsg += "[try " + (i + 1) + " ]cannot connect busi server address" + "\n";
                } else if (e instanceof IOException) {

                    timeOutExceptionMsg += "[try " + (i + 1) + " ]network instability, try later at stabiliting network please"
                            + "\n";
                } else {
                    timeOutExceptionMsg += "[try " + (i + 1) + " ]" + e.getMessage() + "\n";
                }

                System.err.println("socket action error = " + e.getMessage());
                System.err.println("---------------------- END END TRY (" + (i + 1) + ")----------------------");
                // count grows only on failure, so it reaches 10 only when every try failed.
                ++count;
                Thread.sleep(100);
            }
        }
        if (count == 10 && data == null) {
            // The message holds one line per failed try, each prefixed with its try number.
            throw new Exception(timeOutExceptionMsg);
        }
        MyLog.d("SocketFactory", "rep byte length=" + data.getByteArray().length + "  realValue=" + data.getInteger(0, 4));
        return data;
    }

    /**
     * Closes output, then input, then the socket, nulling each field so a second call finds
     * nothing left to close.
     */
    public void closeConnection() {
        try {
            if (dos != null) {
                dos.close();
                dos = null;
            }

            if (dis != null) {
                dis.close();
                dis = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }

        } catch (Exception e) {

            // If a close throws, the remaining non-null resources are each closed in their own
            // try, and each field is nulled even when its close fails.
            try {
                if (dis != null) {
                    dis.close();
                    dis = null;
                }
            } catch (IOException e2) {
                dis = null;
            }
            try {
                if (dos != null) {
                    dos.close();
                    dos = null;
                }

            } catch (IOException e2) {
                dos = null;
            }
            try {
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            } catch (IOException e2) {
                socket = null;
            }
        }
    }
}

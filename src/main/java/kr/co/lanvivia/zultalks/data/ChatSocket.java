/*
 * Keeps one TCP connection to serverHost on port 8204 in static fields. The constructor opens it
 * and starts a reader thread that passes each received UTF string to the shared handler as what 0.
 * sendMessage writes through the same static stream, so it needs a successful construction first.
 * Failures reach the handler as what 9 on connect and what 1 on a lost connection.
 */
package kr.co.lanvivia.zultalks.data;

import android.os.Handler;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.regex.Pattern;

public class ChatSocket {
	
	static Socket socket;

	static DataOutputStream outputStream;

	DataInputStream inputStream;

	static Handler handler;
	
	public static String serverHost = "";

	public static String fileServerHost = "";
	
	public static String nickname = "";
	
	public static int points = 0;
	
	public static Pattern messagePattern = null;
	
	public static String connectionState = "nok";
	
	public static String restrictedUntil = "";
	
	public static String deviceId = "";
	
	String lastMessage;
	
	boolean logEnabled = false;
	
	String logTag = "SIMTALK_SERVICE";
	
	public ChatSocket() {
		
		try {
	        // Each new instance replaces the static socket and output stream, so later sends go to
	        // the newest connection.
	        socket = new Socket(serverHost, 8204);
	        
	        outputStream = new DataOutputStream(socket.getOutputStream());

	        inputStream = new DataInputStream(socket.getInputStream());

	        new ReaderThread().start();
	        
		} catch(Exception ex) {
        	if(handler != null) {
            	handler.obtainMessage(9,"연결 실패").sendToTarget();
        	}
		}
		
	}
	
	public static void setHandler(Handler h) {
		handler = h;
	}
	
	public static void sendMessage(String msg) {
		
		try {
			outputStream.writeUTF(msg);
		} catch(Exception e) {
        	if(handler != null) {
            	handler.obtainMessage(1,"연결  끊어짐").sendToTarget();
        	}
		}
	}
	
	class ReaderThread extends Thread {
		
		public void run() {
			
			while(true) {
				try {
					
					// readUTF blocks until a full length-prefixed string arrives; a closed or
					// broken stream throws, which ends the loop.
					lastMessage = inputStream.readUTF();
					
					// With no handler set, this call throws, and the catch below treats it as a
					// lost connection.
					handler.obtainMessage(0,lastMessage).sendToTarget();
					
					if(logEnabled) {
						Log.i(logTag,lastMessage);
					}

				} catch(Exception e) {
		        	if(handler != null) {
			        	handler.obtainMessage(1,"연결  끊어짐").sendToTarget();
		        	}
					try { inputStream.close(); } catch(Exception ex) {}
					return;
				}
			}
		}
		
	}

}

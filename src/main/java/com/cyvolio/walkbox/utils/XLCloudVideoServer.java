/*
 * Relays the resource at a given URL to a local player over plain HTTP on a fixed port. Each
 * accepted loopback connection has its request headers read and discarded. It then gets a new
 * upstream connection whose Range starts at mBufferedSize, and the upstream body is copied to the
 * player in 16 KB chunks. mBufferedSize, mTotalLength and mSendHeader persist across player
 * connections, so a reconnecting player receives the bytes after those already relayed, whatever
 * it asked for. Once the relayed count reaches the total, a closing response is written, both
 * sockets are closed and the thread ends.
 */
package com.cyvolio.walkbox.utils;

import android.os.Handler;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.StringTokenizer;

/**
 *  实现原理，先访问云点播的URL，拿到响应，再将响应回复给播放器
 *  
 */
public class XLCloudVideoServer implements Runnable {
	
	/**
	 * A second instance made while the first still listens cannot bind this port and so never
	 * starts.
	 */
	public static int ZHOUPENG_SERVER_PORT = 15645;

	private String mVodPath = "";
	private URL mUrl;
	private HttpURLConnection mConnection;  //云点播连接句柄
	private InputStream mInputStream; //云点播返回数据流
	private Handler mHandler;
	private long mTotalLength; //下载云点播的总长度
	/**
	 * Bytes read from upstream so far across all player connections; also the start offset of the
	 * next Range request.
	 */
	private long mBufferedSize = 0; //已经发送的长度
	private ServerSocket mServerSocket; 
	private static String TAG = "XLCloudVideoServer";
	/**
	 * Only the first player connection gets a response header; later ones receive body bytes only.
	 */
	private boolean mSendHeader = true;
	
	/**
	 * An upstream connection is opened here; each player request opens a fresh one. If the port
	 * cannot be bound, the server does not start. Serving then runs on its own thread.
	 */
	public XLCloudVideoServer(String vodpath, Handler handler) {
		
		mVodPath = vodpath;
		mHandler = handler;
		try {
			mUrl = new URL(mVodPath);
			mConnection = (HttpURLConnection)mUrl.openConnection();
			mConnection.setRequestProperty("User-Agent", "NetFox");
		} catch (Exception e) {
			Util.log(TAG, "开启云点播本地服务器失败.vodpath cannot connect");
		}
	
		try {
			mServerSocket = new ServerSocket(ZHOUPENG_SERVER_PORT);
		} catch (Exception e) {
			
		}
		if (mServerSocket == null) 
			return;
		System.out.println("开启了点播服务器");
		new Thread(this).start();
	}

	//监听客户端请求;
	@Override
	public void run() {
		while (true) {
			try {
				Socket client_socket = mServerSocket.accept();
				if (client_socket == null) continue;
				// new ServerSocket(port) listens on every interface, so connections from other
				// hosts are closed here.
				if (!client_socket.getInetAddress().isLoopbackAddress()) {
					client_socket.close();
					continue;
				}
			    try {
			    	// 读客户端传过来的信息
		            BufferedReader br = new BufferedReader(new InputStreamReader(
		                    client_socket.getInputStream()));

		            String client_request_resource = br.readLine();
		            System.out.println(" = " + client_request_resource);
		            StringTokenizer st = new StringTokenizer(client_request_resource);

		            // The method token is dropped, and neither the requested path nor any Range
		            // header the player sends is used.
		            st.nextElement().toString();
		            do {
		                client_request_resource = br.readLine();
		                if (client_request_resource == null)
		                {
		                	break;
		                }
		                System.out.println(client_request_resource);
		              
		                if (client_request_resource.equals(""))
		                {	
		                	break;
		                }
		            } while (true);
		            
		            // Example: after 1048576 bytes have been relayed, the next upstream request
		            // carries bytes=1048576-.
		            String range_param = "bytes=" + mBufferedSize + "-";
		            System.out.println(range_param);
		            mConnection = (HttpURLConnection)mUrl.openConnection();
		            mConnection.setRequestProperty("User-Agent", "NetFox");
		            mConnection.setRequestProperty("RANGE", range_param);
		            
		            //获取云点播服务器返回的网络流
		            mInputStream = mConnection.getInputStream();
		           
		            // Only the first response sets the total; a later ranged response reports just
		            // the remaining bytes in its Content-Length.
		            if (mTotalLength == 0)
		            	mTotalLength = mConnection.getContentLength();
		            
		            int current_read = 0;
	                byte[] buffer = new byte[16384];
	                PrintStream out = new PrintStream(client_socket.getOutputStream(),true);
	                
	                if (mSendHeader)
	                {
		                out.println("HTTP/1.1 206 OK");
		                out.println("Content-Type: application/octet-stream");
		                out.println("Content-Length:" + mTotalLength);
		                out.println("Content-Range:" + range_param);
		                out.println();
		                out.flush();
		                mSendHeader = false;
	                }
	                
	                //回复数据流
	                while(current_read != -1){
	                	current_read = mInputStream.read(buffer);
	                	if (current_read > 0)
	                	{
	                		// Counted as relayed once read from upstream, since
	                		// doWriteStreamBuffer ignores write errors.
	                		mBufferedSize += current_read;
	                		doWriteStreamBuffer(buffer,current_read,client_socket);
		                }
	                }
	                
					// Below the total, the loop returns to accept and waits for the player to
					// reconnect.
					if (mBufferedSize >= mTotalLength)
					{
						closeServer(client_socket);
						try { mServerSocket.close(); } catch (Exception ex) {}
					    return;	
					}
	                
			    } catch (Exception e) {			    	
			    	// A failure in one request only closes that client; the loop keeps accepting.
			    	try { client_socket.close(); } catch (Exception ex) {}
			    }		
			} catch (Exception e) {
		   
			}   		
		}
	}

	private void closeServer(Socket socket){
		try {
		    //回复一个200给播放器,告诉数据流结束了
			PrintStream out = new PrintStream(socket.getOutputStream(),true);
		    out.println("HTTP/1.1 200 OK");
		    out.println("Content-Type:video/mp4");
		    out.println("Content-Length:" + mTotalLength + "\r\n\r\n");
		    out.println();
		    out.close();
	    } catch (Exception e) {			    	
	    }		
	    if (socket != null)
	       try {
	              socket.close();
		   } catch (Exception ex) {				    	 
		   }
	}
	
	/**
	 * A new BufferedOutputStream is wrapped around the socket stream for each chunk and flushed at
	 * once, so nothing stays buffered between calls.
	 */
	private void doWriteStreamBuffer(byte[] readdata,int length,Socket socket){
		try {
			BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream()); 
	        bos.write(readdata, 0, length); 
	        bos.flush();
		}catch (Exception e) {			    	
	    }
	};
	
	public static void startXLHttpServer(String vodpath, Handler handler)
	{
		new XLCloudVideoServer(vodpath,handler);
	}

}

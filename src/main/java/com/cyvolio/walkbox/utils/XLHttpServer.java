/*
 * Serves one file on a loopback-only HTTP port so a local player can fetch it. The run loop
 * accepts a connection, reads the request line, extracts the path and skips the headers. A path
 * ending in .m3u8 gets the file and stops the server, while any other request is just closed.
 */
package com.cyvolio.walkbox.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;

public class XLHttpServer implements Runnable {

	public XLHttpServer(String filepath) {
		mFilePath = filepath;
		try {
			// InetAddress.getByName(null) gives the loopback address, so only this device can
			// connect, and a backlog of 0 uses the default queue length. If binding fails,
			// mServerSocket stays null.
			mServerSocket = new ServerSocket(ZHOUPENG_SERVER_PORT, 0, InetAddress.getByName(null));
		} catch (Exception e) {
		}
		
		if (mServerSocket == null) {
			// If the port cannot be bound, no server thread is started.
			return;
		}
		
		Thread t = new Thread(this);
		t.start();
	}
	
	
	@Override
	public void run() {
		// The finally block closes each accepted connection, and only a .m3u8 request ends the
		// loop.
		while(true) { 
		      Socket client_socket = null;
		      try {
			        client_socket = mServerSocket.accept();
			        if (client_socket != null) {
					        try {
					        	BufferedReader br = new BufferedReader(new InputStreamReader(client_socket.getInputStream()));
					        	String client_request_resource = br.readLine();
					        	// Cuts the path out of the request line. In "GET /live.m3u8
					        	// HTTP/1.1" the first '/' is at 4 and the last at 19, and 19 − 5 =
					        	// 14 drops " HTTP", giving "/live.m3u8". A missing or malformed
					        	// line throws, and the connection is closed.
					        	String client_request_file = client_request_resource.substring(client_request_resource.indexOf('/'), client_request_resource.lastIndexOf('/') - 5);
					        	StringTokenizer parse = new StringTokenizer(client_request_resource);
					        	parse.nextElement().toString();
					        	// skip the remaining request headers
					        	while ((client_request_resource = br.readLine()) != null)  
					        	    if (client_request_resource.equals(""))  
					        	        break;  
					        	// The path only decides whether to answer, and the body is always
					        	// mFilePath whatever name was asked for. After the first match the
					        	// listening socket closes and the thread returns.
					        	if (client_request_file.endsWith(".m3u8")) {
					        		if (mFilePath != null && !mFilePath.trim().equals("")) {
										doWriteFile(mFilePath, client_socket);
										closeServer(client_socket);
									}
					        		try {
					        			mServerSocket.close();
					        		} catch (Exception e2) {}
					        		return;
								}
					        } catch (Exception e) {
					        }
			        }
		      } catch (Exception e) {
	        } finally {
	        	closeServer(client_socket);
	        }
		}
	}
	
	private void closeServer(Socket socket){
		if (socket != null) {
			try {
				socket.close();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Writes a minimal 200 response carrying the playlist MIME type and the file length, then the
	 * file bytes. If the file is missing or is a directory, nothing is written.
	 */
	private void doWriteFile(String fileName, Socket socket) {
		try {
			PrintStream out = new PrintStream(socket.getOutputStream(), true);
			File fileToSend = new File(fileName);
			 if(fileToSend.exists() && !fileToSend.isDirectory())  
		        {  
		            out.println("HTTP/1.1 200 OK");  
		            out.println("Content-Type:application/vnd.apple.mpegurl");  
		            out.println("Content-Length:" + fileToSend.length());  
		            out.println();  
		            FileInputStream fis = new FileInputStream(fileToSend);  
		              
		            byte[] data = new byte[fis.available()]; // create buffer  
		            fis.read(data);  
		            out.write(data);  
		            out.close();  
		            fis.close();  
			 }
			
		} catch (Exception e) {
		}
	}
	
	/**
	 * Each call builds a new server on the same fixed port, and while an earlier one still listens
	 * the bind fails and the call does nothing.
	 */
	public static void startXLHttpServer(String filepath) {
		new XLHttpServer(filepath);
	}
	
	private ServerSocket mServerSocket;
	private String mFilePath = "";
	/**
	 * This field is public and mutable, so a new value takes effect only for servers constructed
	 * afterwards.
	 */
	public static int ZHOUPENG_SERVER_PORT = 16548;
}

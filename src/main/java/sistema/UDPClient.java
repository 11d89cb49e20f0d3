package sistema;

import android.os.Handler;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPClient  {
	/**
	 * This client's socket. It is closed and reset to null after each exchange, so each send opens
	 * a fresh socket, and sends on other clients' threads never close it.
	 */
	DatagramSocket ds = null;
	
	public void sendMessage(String message) {
		
		// Created on the calling thread, which needs a Looper. The reply is printed on that
		// thread.
		final Handler handler = new Handler();
		
		Thread thread = new Thread (new Runnable() { 
			
			String stringData = ""; 
			// The gateway's address; the settings tudodmx.gateway.ip and tudodmx.gateway.porta
			// (system properties) point it elsewhere.
			String ip = System.getProperty("tudodmx.gateway.ip", "192.168.0.254");
			int porta = Integer.getInteger("tudodmx.gateway.porta", 555);
			
			public DatagramSocket getDS(){
				if(ds==null){
					try {
						ds = new DatagramSocket();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				return ds;
			}
			
			@Override
			public void run() {
				try {
					
					getDS();
					
					InetAddress serverAddr = InetAddress.getByName(ip);
					
					DatagramPacket dp;
					dp = new DatagramPacket(message.getBytes(), message.getBytes().length, serverAddr, porta);
					ds.send(dp);
					
					System.out.println(ip+":"+porta+" -> "+ message);
					
					byte[] lMsg = new byte[1000];
					
					dp = new DatagramPacket(lMsg, lMsg.length);
					
					// Waits up to a second for a reply; then the socket is closed. Replies over
					// 1000 bytes are cut off.
					ds.setSoTimeout(1000);
					ds.receive(dp);
					
					stringData = new String(lMsg, 0, dp.getLength());
				
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					if (ds != null) {
						ds.close();
						ds = null;
					}
				}
				
				handler.post(new Runnable(){
					@Override
					public void run() {
						// A blank or missing reply prints nothing.
						if(stringData.trim().length()!=0)
							System.out.println(stringData);
					}
				});
			}
		});
		thread.start();
	}
}

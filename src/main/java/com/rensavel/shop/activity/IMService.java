package com.rensavel.shop.activity;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;

import com.rensavel.shop.AppConfig;
import com.rensavel.shop.template.Template;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class IMService extends Service {
	/**
	 * Setting this to false ends both the heartbeat and read loops after their current pass.
	 */
	volatile boolean isConnect = false;// 是否已经联接上服务器
	volatile boolean isDestroy = false;// 服务已停止，不再联接
	Socket socket;
	OutputStream output;
	InputStream input;
	long lastHeartTime = 0;
	String msg_heart = "";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() {
		super.onCreate();
		try {
			JSONObject object = new JSONObject();
			// The heartbeat text is built before connecting so the heartbeat thread always has it.
			object.put("action", "heart");
			object.put("id", AppConfig.service_companyid);
			msg_heart = object.toString();
			connectServer();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void onDestroy() {
		isDestroy = true;
		closeServer();
		super.onDestroy();
	}

	/**
	 **联接服务器
	 * 
	 ***/
	public void connectServer() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// With an empty IP or port, or once the service is destroyed, no attempt is made
					// and no retry is scheduled.
					if (!isDestroy && !AppConfig.server_ip.equals("")
							&& !AppConfig.server_port.equals("")) {
						// The 1 s wait before each attempt spaces out retries. Each failure below
						// starts a fresh thread, until the service is destroyed.
						Thread.sleep(1000);
						Socket socket = new Socket();
						InetSocketAddress isa = new InetSocketAddress(
								AppConfig.server_ip,
								Integer.parseInt(AppConfig.server_port));
						socket.connect(isa, 5000);
						IMService.this.socket = socket;
						// This must be true before the loops start, or they would exit at once.
						isConnect = true;
						// Destroyed while connecting: onDestroy may have found nothing to close.
						if (isDestroy)
							closeServer();
						output = socket.getOutputStream();
						input = socket.getInputStream();
						openHeart();
						openRead();
					}
				}  catch (UnknownHostException e) {
					e.printStackTrace();
					connectServer();
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					connectServer();
				} catch (IOException e) {
					e.printStackTrace();
					connectServer();
				} catch (InterruptedException e) {
					e.printStackTrace();
					connectServer();
				}
			}
		}).start();
	}

	/**
	 **多线程打开心跳监听
	 * 
	 ***/
	public void openHeart() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (isConnect) {
					try {
						Thread.sleep(100);
						// lastHeartTime starts at 0, so the first heartbeat goes out on the first pass.
						// After that one is sent every 15 s, checked every 100 ms.
						if (System.currentTimeMillis() - lastHeartTime > 1000 * 15) {
							lastHeartTime = System.currentTimeMillis();
							output.write(msg_heart.getBytes());
							output.flush();
						}
					} catch (InterruptedException e1) {
						e1.printStackTrace();
						closeServer();
					} catch (IOException e) {
						e.printStackTrace();
						closeServer();
					}

				}
			}
		}).start();
	}

	/**
	 **多线程打开读信息
	 * 
	 ***/
	public void openRead() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (isConnect) {
					try {
							// Each pass waits 100 ms, as the heartbeat does, so the loop does not
							// spin while nothing arrives; the wait also lets more bytes arrive.
							Thread.sleep(100);
							if (input.available() > 0) {
								// Each read takes at most 1024 bytes, and each chunk is sent to
								// Template.handler on its own with no framing.
								byte[] b = new byte[1024];
								int l = input.read(b);
								if (l > 0) {
									String rev_s = new String(b, 0, l, "UTF-8");
									Message msg = Message.obtain();
									msg.obj = rev_s;
									Template.handler.sendMessage(msg);
								}
							}
					} catch (InterruptedException e1) {
						e1.printStackTrace();
						closeServer();
					} catch (IOException e) {
						e.printStackTrace();
						closeServer();
					}
				}
			}
		}).start();
	}

	/**
	 **断开服务器: closes the socket once, for the first loop that fails (or onDestroy), and
	 * connects again unless the service is destroyed
	 ***/
	synchronized void closeServer() {
		if (isConnect) {
			isConnect = false;
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (!isDestroy)
				connectServer();
		}
	}

}

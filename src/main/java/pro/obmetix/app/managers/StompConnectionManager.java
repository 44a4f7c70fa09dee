/*
 * Heartbeat watchdog thread. It counts down hbPeriod milliseconds in one-second steps, then asks
 * the STOMP client whether its socket is alive. It restarts the countdown if so and stops
 * otherwise. Network changes reported to it as responder force an immediate check, and on exit it
 * clears the connection manager's responder.
 */
package pro.obmetix.app.managers;

import ctb.utils.com.interfaces.INetworkInfoResponder;
import ctb.utils.com.managers.ConnectionManager;

import pro.obmetix.app.MainApplication;
import pro.obmetix.app.objects.stomp.CustomStompClient;

public class StompConnectionManager extends Thread implements INetworkInfoResponder {

	private CustomStompClient stompClient;
	private long hbPeriod = STANDART_HB_PERIOD;
	private static final long STANDART_HB_PERIOD = 15000;
	private long timeTillSend;
	private boolean running;

	public StompConnectionManager(CustomStompClient stompClient, long hbPeriod) {
		// Periods below 15000 ms are raised to 15000, so a requested 5000 becomes 15000.
		if (hbPeriod < STANDART_HB_PERIOD) {
			hbPeriod = STANDART_HB_PERIOD;
		}
		this.stompClient = stompClient;
		this.hbPeriod = hbPeriod;
	}
	
	public StompConnectionManager(CustomStompClient stompClient){
		this(stompClient,STANDART_HB_PERIOD);
		MainApplication.connectionManager.setInfoResponder(this);
	}
	
	@Override
	public synchronized void start() {
		running = true;
		super.start();
	}

	@Override
	public void run(){
		timeTillSend = hbPeriod;
		try {
			while (running) {
				// The count drops by 1000 per sleep, so a period of 15500 waits 16 seconds, going
				// 15500, 14500 and on down to -500.
				while (timeTillSend > 0) {
					Thread.sleep(1000);
					decTimer();
				}
				if (stompClient.isSockectAlive()) {
					resetHB();
				}
				else {
					running = false;
				}
			}
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
		MainApplication.connectionManager.setInfoResponder(null);
	}

	/**
	 * The interrupt wakes the current sleep, so the thread leaves through the catch instead of
	 * finishing the countdown.
	 */
	public void endThread(){
		running = false;	
		interrupt();
	}
	
	private synchronized void decTimer(){
		timeTillSend -= 1000;
	}
	
	public synchronized void resetHB(){
		timeTillSend = hbPeriod;
	}
	
	/**
	 * Zero ends the inner countdown after the current one-second sleep, which triggers the socket
	 * check.
	 */
	public synchronized void forceCheck(){
		timeTillSend = 0;
	}

	@Override
	public void onNetworkChanged(ConnectionManager.CONNECTION_STATUS connectionStatus) {
		forceCheck();		
	}
	
}

package com.garbevan.api.networklmpl.http;

import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.api.manager.SessionManager;
import com.garbevan.api.networklmpl.tcp.TCPBackChannel;
import com.garbevan.devel.PNLog;

/**
 * Background poller that wakes every 10 s and touches the session once no updateTimestamp call has
 * happened for more than 30 s, but only while touching is enabled. It ends on finishTouch or an
 * interrupt.
 */
public class HttpEventObserver extends Thread {
    
    private static final int DELAY_TIME = 30 * 1000; // 30 sec

    private volatile long latestTimestamp;
    private String session;
    private volatile boolean isAvailable;
    
    /**
     * コンストラクタ
     * @param session
     */
    public HttpEventObserver(String session) {
        this.session = session;
        isAvailable = true;
    }
    
    @Override
    public void run() {
        
        while (true) {
            
            try {
                // An interrupt, as finishTouch sends, ends the polling.
                Thread.sleep(10 * 1000); // 10 sec
            } catch (InterruptedException e) {
                PNLog.e(e);
                return;
            }
            
            if (isAvailable) {
                // latestTimestamp starts at 0, so the first check always touches. Otherwise, with
                // a 10 s sleep and a 30 s limit, a touch follows 30 to 40 s after the last update.
                if ((System.currentTimeMillis() - latestTimestamp) > DELAY_TIME) {
                    SessionManager.touch(session, new SessionManager.SessionTouchListener() {
                        @Override
                        public void onSuccess() {
                            isAvailable = true;
                            if (GarbevanController.getInstance().getConfig().isInternetMatchEnabled()) {
                                TCPBackChannel.getInstance().sendMessage("noop");
                            }
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            // A failed touch disables further touches until startTouch is called,
                            // and asks the core to verify the session.
                            isAvailable = false;
                            GarbevanCore.getInstance().sessionVerify();
                        }
                    });
                }
            }
        }
    }
    
    public synchronized void startTouch() {
        isAvailable = true;
    }
    
    public synchronized void stopTouch() {
        isAvailable = false;
    }
    
    /**
     * Disables touching first, then drops the session reference the poll loop passes to touch, and
     * ends the poll loop.
     */
    public synchronized void finishTouch() {
        stopTouch();
        session = null;
        interrupt();
    }
    
    public void updateTimestamp() {
        latestTimestamp = System.currentTimeMillis();
    }
    
}

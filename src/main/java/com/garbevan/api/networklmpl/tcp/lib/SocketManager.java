/*
 * Keeps one TCP connection that carries text lines, each encoded as UTF-8 and ended by a zero
 * byte. start launches a reader thread that opens the socket, reports onConnect, posts the mWriter
 * loop to the handler and then splits incoming bytes into lines for onRecvLine. Every callback is
 * handed to InvokeKnock.call with mHandler. The writer sends from the priority queue before the
 * normal one, paces lines by a time penalty and rechecks every 300 ms. The reader closes the
 * socket and reports onDisconnect only after mCloseWait has counted the connection, the input
 * shutdown and the output shutdown.
 */
package com.garbevan.api.networklmpl.tcp.lib;

import android.os.Handler;
import android.os.SystemClock;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

/**
 * 與えられたホストとポートにTCPソケット接続を行うクラス。
 * <p>
 * 送信はsendLine()で一行ずつを文字列として送信を指示する。優先と通常の二つの送信キューがある。
 * 各行はDELIMITER（0バイト）で区切られる。
 * 接続失敗はエラーとして扱います。 追加接続などは行わない。
 */



public abstract class SocketManager {
    protected Handler mHandler;						// callbackはすべてこのhandler経由で呼ぶ
    protected Thread mThread;

    protected Socket mSocket;
    protected OutputStream mOutputStream;
    protected String mRemoteHost;
    protected int mRemotePort;

    protected CountDownLatch mCloseWait = new CountDownLatch(3);	// 接続確立、入力shutdown、出力shutdownの3つで解放される
    protected String mDisconnectReason;
    /**
     * Set when setDisconnectReason is called with neither shutdown flag; the writer then shuts
     * output only after both queues are empty.
     */
    protected boolean mOutputCloseGraceful = false;

    /**
     * Lines from sendLine(true, ...) go here and are always taken before mSendQ2; both queues are
     * concurrent because sendLine and the writer can run on different threads.
     */
    protected ConcurrentLinkedQueue<byte[]> mSendQ1 = new ConcurrentLinkedQueue<byte[]>();
    protected ConcurrentLinkedQueue<byte[]> mSendQ2 = new ConcurrentLinkedQueue<byte[]>();


    static protected final String CHARSET = "UTF8";
    public static final byte[] DELIMITER = new byte[]{'\0'};


    /**
     * Only the first non-null reason is kept, so a later error does not replace the reason given
     * to stop. Each half is shut at most once and counts mCloseWait down once; a second count for
     * the same half would release the reader's wait before the other half is shut.
     */
    protected void setDisconnectReason(final boolean bShutdownInput, final boolean bShutdownOutput, final String reason) {
        InvokeKnock.call(mHandler, new Runnable() {
            @Override
            public void run() {
            if (mDisconnectReason == null) {
                mDisconnectReason = reason;
            }

            if (bShutdownInput && mSocket != null && !mSocket.isInputShutdown()) {
                try {
                    mSocket.shutdownInput();
                } catch (Throwable e) {

                }
                // Counted even if shutdownInput threw, so the reader's wait does not depend on the
                // shutdown succeeding.
                mCloseWait.countDown();
            }

            if (bShutdownOutput && mSocket != null && !mSocket.isOutputShutdown()) {
                try {
                    mSocket.shutdownOutput();
                } catch (Throwable e) {

                }
                mCloseWait.countDown();
            } else if (!bShutdownInput && !bShutdownOutput) {
                mOutputCloseGraceful = true;
            }
            }});
    }

    /**
     * Writer pacing state: uptimeMillis at the last writer run, and the remaining penalty in
     * milliseconds.
     */
    protected long timePreCall;
    protected long timePenaltyLeft;

    protected Runnable mWriter = new Runnable() {

        public void run() {
            try {
                if (!mSocket.isOutputShutdown()) {
                    // The penalty decays by the time since the last run and is clamped at zero; on
                    // the first run timePreCall is 0, so the penalty stays 0.
                    long t = SystemClock.uptimeMillis();
                    long time_delta = t - timePreCall;
                    timePreCall = t;
                    if (time_delta > 0) {
                        timePenaltyLeft -= time_delta;
                        if (timePenaltyLeft < 0) {
                            timePenaltyLeft = 0;
                        }
                    }

                    while (true) {
                        byte[] data;
                        if (!mSendQ1.isEmpty()) {
                            // While a penalty remains, the run ends and retries on the next tick;
                            // since each sent line adds at least 1000 ms, one run sends at most
                            // one line.
                            if (timePenaltyLeft > 0) {
                                break;
                            }
                            data = mSendQ1.poll();
                        } else if (!mSendQ2.isEmpty()) {
                            if (timePenaltyLeft > 0) {
                                break;
                            }

                            data = mSendQ2.poll();
                        } else {
                            // Both queues are empty and a graceful close was asked for: output is
                            // shut and the writer returns without reposting itself.
                            if (mOutputCloseGraceful) {
                                setDisconnectReason(false, true, null);
                                return;
                            }

                            break;
                        }

                        mOutputStream.write(data);
                        // Each line is followed by the zero byte that the reader splits on.
                        mOutputStream.write(DELIMITER);
                        mOutputStream.flush();

                        // The penalty grows with line size: a 90-byte line adds 90*1000/45 + 1000
                        // = 3000 ms, about ten 300 ms ticks before the next line goes out.
                        timePenaltyLeft += data.length * 1000 / 45 + 1000;
                    }

                    // Reposted only while the output half is open, so the writer loop ends once
                    // output is shut.
                    mHandler.postDelayed(mWriter, 300);
                }
            } catch (final Throwable e) {
                    // A write failure shuts both halves, which also lets the reader's
                    // mCloseWait.await return.
                    setDisconnectReason(true, true, e.getMessage());
                    InvokeKnock.call(mHandler, new Runnable() {public void run() {onError(e);}});
                }
        }
    };


    protected Runnable mReaderRunnable = new Runnable() {
        @Override
        public void run() {

            // Socket生成
            try {
                // Connecting blocks the reader thread; on failure only onError is reported, with
                // no onConnect or onDisconnect, and mCloseWait is never counted.
                mSocket = new Socket(mRemoteHost, mRemotePort);
            } catch (final Throwable e) {
                InvokeKnock.call(mHandler,new Runnable() {public void run() {onError(e);}});
                return;
            }

            try {
                InputStream is = mSocket.getInputStream();
                mOutputStream = new BufferedOutputStream(mSocket.getOutputStream());

                // First of the three counts: the streams are ready.
                mCloseWait.countDown();

                InvokeKnock.call(mHandler, new Runnable() {public void run() {onConnect();}});
                // The writer is posted only after onConnect has been handed to the handler.
                mHandler.post(mWriter);

                // buf holds bytes not yet ended by a zero byte; buf2 is a spare of the same size
                // that the unfinished tail is copied into before the two are swapped.
                int buf_size = 4096;
                byte[] buf = new byte[buf_size];
                int buf_used = 0;
                byte[] buf2 = new byte[buf_size];

                while (mDisconnectReason == null) {
                    // An unfinished line that fills all 4096 bytes without a zero byte ends the
                    // connection.
                    if (buf_used >= buf_size) {
                        setDisconnectReason(true, true, "too long line received.");
                        break;
                    }

                    int avail = is.available();			// 読める量が不明なら1バイトずつ読む
                    if (avail <= 0) {
                        avail = 1;
                    } else if (avail > buf_size - buf_used) {
                        avail = buf_size - buf_used;
                    }
                    int nread = is.read(buf, buf_used, avail);

                    if (nread == -1) {
                        // Only input is shut here; the reader then waits in mCloseWait.await until
                        // output is shut too, by stop, a graceful close or a writer failure.
                        setDisconnectReason(true, false, "end of input stream.");
                        break;
                    }

                    // Only the newly read bytes are scanned, because the kept tail has already
                    // been checked and holds no zero byte.
                    int line_start = 0;

                    int buf_used_pre = buf_used;
                    buf_used += nread;

                    for (int i = buf_used_pre; i < buf_used; ++i) {
                        /* DELIMITER check */
                        if (buf[i] == DELIMITER[0]) {
                            if (i - line_start > 0) {                            // 連続したDELIMITERによる空行は無視する
                                // The line is decoded on the handler thread from this buffer
                                // reference before the reader goes on, so the bytes are not copied.
                                final byte[] fBuffer = buf;
                                final int fStart = line_start;
                                final int fLength = i - line_start;
                                InvokeKnock.call(mHandler, new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            String line = new String(fBuffer, fStart, fLength, CHARSET);
                                            onRecvLine(line);
                                        } catch (UnsupportedEncodingException e) {
                                            onError(e);
                                        }
                                    }
                                });
                            }
                            // Example: with buf holding a, b, 0, c, the line ab (start 0, length
                            // 2) is dispatched and line_start becomes 3.
                            line_start = i + 1;
                        }
                    }

                    // Continuing the example, new_used is 1, so c moves to buf2[0], the arrays
                    // swap and the next read appends after it; when new_used is 0 nothing is
                    // copied and the next read starts at index 0.
                    int new_used = buf_used - line_start;
                    if (new_used > 0) {
                        System.arraycopy(buf, line_start, buf2, 0, new_used);

                        byte[] tmp = buf;
                        buf = buf2;
                        buf2 = tmp;
                    }

                    buf_used = new_used;
                }

                mCloseWait.await();                            //当然既にゼロかもしれないんだけど。

            } catch (final Throwable e) {
                setDisconnectReason(true, true, e.getMessage());
                if (!(e instanceof InterruptedException)) {    // stop()'s interrupt is no error
                    InvokeKnock.call(mHandler, new Runnable() {public void run() {onError(e);}});
                }
            }
            finally {
                // Pending writer runs are removed before the socket is closed, and onDisconnect
                // gets the first recorded reason.
                mHandler.removeCallbacks(mWriter);

                try {mSocket.close();}catch(Throwable e){}
                InvokeKnock.call(mHandler,new Runnable() {public void run() {onDisconnect(mDisconnectReason);}});

            }
            mSocket=null;
            }
    };


    /** callbacks */
    abstract protected void onConnect();
    /**
     * Called with each non-empty line decoded as UTF-8, without its zero byte.
     */
    abstract protected void onRecvLine(String line);
    abstract protected void onError(Throwable e);
    /**
     * The reason may be null when the connection ended without one being recorded.
     */
    abstract protected void onDisconnect(String reason);

    /**
     * 起動
     * @param handler callbackの場所指定
     * @return  false means failed to start.
     */
    public boolean start(Handler handler, String threadName, String host, int port) {
        mRemoteHost = host;
        mRemotePort = port;
        mHandler = handler;

        // The reader thread does the connecting, so start returns true before any connection
        // exists; the outcome arrives through the callbacks.
        mThread = new Thread(mReaderRunnable, threadName);
        mThread.start();

        return true;
    }

    /**
     * 接続を終了させる。
     */
    public void stop(String reason) {
        // Does nothing once the reader thread has ended.
        if (isAlive()) {
            setDisconnectReason(true, true, reason);
            mThread.interrupt();			// but still can call onDisconnect
        }
    }

    public boolean isAlive() {
        // True from start until the reader thread finishes, including while it is still
        // connecting.
        return mThread != null && mThread.getState() != Thread.State.TERMINATED;
    }

    /**
     * Lines may be queued before the connection is up and are sent once the writer starts. A null
     * line or an encoding failure is reported through onError rather than thrown.
     */
    public void sendLine(boolean bPrior, String line) {
        try {
            (bPrior ? mSendQ1 : mSendQ2).add(line.getBytes(CHARSET));
        } catch (final Throwable e) {
            InvokeKnock.call(mHandler, new Runnable() {public void run() {onError(e);}});
        }
    }
}

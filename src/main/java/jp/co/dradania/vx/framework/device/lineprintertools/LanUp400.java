/*
 * Drives one such printer over a TCP socket: open connects to the stored address and port, sends a
 * short start-up sequence, and keeps the socket and its buffered streams in fields that later
 * calls use. write asks getStatus first and sends data only when it reports no error; setImage and
 * init both go through write. getStatus combines up to three of the four single-byte status
 * queries into one error code. open, close, write and getStatus each run their socket work in a
 * new thread, block in join until it ends, then return or act on the result the thread left in a
 * field.
 */
package jp.co.dradania.vx.framework.device.lineprintertools;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * LanUp400クラス
 */
public class LanUp400 extends DeviceUp400 {

    // コマンド コード
    private static final byte DLE = 0x10;
    private static final byte EOT = 0x04;
    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;

    /**
     * The status queries retry a read that returned no data up to TIMEOUT_MAXCNT times, sleeping
     * TIMEOUT_SLEEPTIME milliseconds between tries.
     */
    private static final int TIMEOUT_SLEEPTIME = 5;
    private static final int TIMEOUT_MAXCNT = 200;

    
    /**
     * Read timeout in milliseconds set on the socket in open; a status read that waits longer
     * throws SocketTimeoutException, which the status queries report as -117.
     */
    private static final int TIMEOUT = 1000;

    /*
     * Inetのドメインまたは Protocol=IP, SocketType=STREAM のソケット用Socketのインスタンス
     */
    private Socket mSocket = null;

    /*
     * アウトプット用ストリーム
     */
    private BufferedOutputStream mOut = null;

    /*
     * インプット用ストリーム
     */
    private BufferedInputStream mIn = null;

    
    /*
     * 接続先プリンタのIPアドレス
     */
    private InetAddress mIp;

    /*
     * Portフィールド
     */
    private int mPort;

    /*
     * スレッド処理の結果
     */
    private int openRes = 0;
    /**
     * Each result field is set by the worker thread of its method and read by the caller after
     * join, which makes the thread's writes visible to the caller.
     */
    private int closeRes = 0;
    private int getStatusRes = 0;
    private int writeRes = 0;
    
    /**
     * コンストラクタ
     *
     * @param ip       LAN接続プリンタのIPアドレスを指定します.
     * @param portNo   プリンタのポート番号を指定します.
     */
    public LanUp400(InetAddress ip, int portNo) {
        super();
        mIp = ip;
        mPort = portNo;
    }


    /**
     * プリンタを開きます。
     * 接続または初期化に失敗した場合は、エラーコードを返却します。
     *
     * @return エラーコード
     */
    @Override
    public int open() {
        
        // Constructing the Socket connects it; any IOException here, such as a refused or
        // unreachable connection, gives -109. If openInit fails, close releases the socket and
        // streams while openRes keeps the openInit code.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {                    
                    openRes = 0;
                    mSocket = new Socket(mIp, mPort);

                    if (mSocket.isConnected()) {
                        mOut = new BufferedOutputStream(mSocket
                                .getOutputStream());
                        mIn = new BufferedInputStream(mSocket.getInputStream());
                        // Without this timeout mIn.read in the status queries would block until
                        // data or end of stream arrives.
                        mSocket.setSoTimeout(TIMEOUT);
                        
                        // InitCommand
                        openRes = openInit();
                        if (openRes != 0) {
                            close();
                        }

                    } else {
                        mSocket = null;

                        openRes = -109;
                    }

                } catch (IOException e) {
                    openRes = -109;
                }
            }
        };

        // スレッド処理を実行
        thread.start();

        // An interrupt while waiting is swallowed, and openRes is returned as it stands at that
        // moment.
        try {
            // スレッド処理終了まで待機
            thread.join();
        } catch (InterruptedException e) {

        }

        return openRes;
    }

    /*
     * プリンタの初期化用コマンドを送出します。
     */
    protected int openInit() {

        // Only the reset and the command that turns off automatic status sending go out here; the
        // full mode set-up from initCmd is sent later through init.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        // プリンターイニシャライズコマンドを指定します。
        buffer.write(ESC);
        buffer.write(0x40);


        // 自動ステータス送信を無効にします
        buffer.write(GS);
        buffer.write(0x61);
        buffer.write(0x00);

        try {            
            // Returns 0 once the bytes are flushed; a socket that reports not connected, or a
            // write failure, gives -109.
            if (mSocket.isConnected()) {
                mOut.write(buffer.toByteArray());
                mOut.flush();
                return 0;
            }
            
        } catch (IOException e) {            
        }        
        return -109;
    }

    
    
    /*
     * プリンタの初期化用コマンドを送出します。
     */
    @Override
    public void init() throws IOException {
        // Unlike openInit, this goes through write, so a non-zero getStatus result stops the
        // command and throws.
        write(initCmd());
    }

    /**
     * プリンタを閉じます。
     *
     * @return エラーコード
     */
    @Override
    public int close() {
        // With no socket held the result is -2 and nothing is touched; otherwise flush and close
        // failures are only logged and the result stays 0. Every field is set to null, so a later
        // write or getStatus sees the device as not open.
        closeRes = 0;
        Thread thread = new Thread() {
            @Override
            public void run() {
                if (mSocket == null) {
                    Log.e(this.getClass().getSimpleName(),
                            "The device is not open.");
                    closeRes = -2;
                    return;
                }

                if (mOut != null) {
                    try {
                        mOut.flush();
                    } catch (IOException e) {
                        Log.e(this.getClass().getSimpleName(),
                                "Stream flush error.");
                    }
                    try {
                        mOut.close();
                    } catch (IOException e) {
                        Log.e(this.getClass().getSimpleName(),
                                "Stream close error.");
                    }
                    mOut = null;
                }

                if (mIn != null) {
                    try {
                        mIn.close();
                    } catch (IOException e) {

                        Log.e(this.getClass().getSimpleName(),
                                "Stream close error.");
                    }
                    mIn = null;
                }

                try {
                    mSocket.close();
                } catch (IOException e) {
                    Log.e(this.getClass().getSimpleName(),
                            "Socket close error.");

                }
                mSocket = null;
            }
        };
        // スレッド処理を実行
        thread.start();

        try {
            // スレッド処理終了まで待機
            thread.join();
        } catch (InterruptedException e) {

        }
        return closeRes;
    }

    /*
     * ストリームにデータを書き込みます。
     * プリンタのステータスがエラーのときは、例外を発生させます。
     *
     * @param data 書き込むデータ
     */
    @Override
    public void write(final byte[] data) throws IOException {

        // Checks run in order: not open gives -2, empty data returns without a status query, then
        // any non-zero getStatus code is stored in mLastError and thrown. Example: getStatus
        // returning -104 makes mLastError -104 and nothing is sent.
        if (mOut == null) {
            mLastError = -2;
            throw new IOException("The device is not open.");
        }

        if (data.length == 0) {
            return;
        }

        int error = getStatus();
        if (error != 0) {
            mLastError = error;
            throw new IOException("Device status error.");
        }

        // writeRes is cleared before the thread starts, so a -109 from an earlier call cannot
        // carry over; if the socket reports not connected, nothing is sent and no exception
        // follows.
        writeRes = 0;
        Thread thread = new Thread() {
            @Override
            public void run() {
                // A failed send gives -109, which write leaves in mLastError before throwing.
                if (mSocket.isConnected()) {
                    try {
                        mOut.write(data);
                        mOut.flush();

                    } catch (IOException e) {
                        e.printStackTrace();
                        writeRes = -109;
                    }
                }
            }
        };
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {

        } 
        if (writeRes == -109) {
            mLastError = writeRes;
            throw new IOException("Device connect error.");
        }
    }

    /*
     * プリンタのステータスを取得します。
     *
     * @return エラーコード
     */
    @Override
    public int getStatus() {
        getStatusRes = 0;
        Thread thread = new Thread() {
            @Override
            public void run() {
                if (mOut == null) {
                    Log.e(this.getClass().getSimpleName()
                            , "The device is not open.");
                    getStatusRes = -2;
                    return;
                }

                int res = 0;

                // プリンタ状態の取得
                res = getPrinterStatus();

                // A null mOut gives -2 before any query. A printer-query result of 0 gives 0 at
                // once; -108 leads on to the offline query, and any other result (-109 or -117)
                // ends as -108 at the bottom.
                if (res == 0) {
                    getStatusRes = 0;
                    return;
                }

                // Offline -117 leads to the error query, whose code is returned except that -117
                // becomes -108; offline -104 runs the paper query but returns -104 whatever it
                // answers; -112 passes through; 0, -108 and -109 all become -108. Example: printer
                // bit 0x08 set, offline byte 0x40 and error byte 0x20 give -108, -117, then -116.
                if (res == -108) {
                    // プリンタのオフライン状態の取得
                    res = getOfflineStatus();

                    if (res == -117) {
                        // エラー状態の取得
                        res = getErrorStatus();

                        if (res == -117) {
                            getStatusRes = -108;
                            return;
                        }

                        getStatusRes = res;
                        return;
                    }

                    if (res == -104) {
                        // 残紙状態の取得
                        res = getPaperStatus();

                        getStatusRes = -104;
                        return;

                    }

                    if (res == -112) {
                        getStatusRes = -112;
                        return;
                    }

                    getStatusRes = -108;
                    return;

                }

                getStatusRes = -108;
            }
        };
        // スレッド処理を実行
        thread.start();

        try {
            // スレッド処理終了まで待機
            thread.join();
        } catch (InterruptedException e) {

        }
        return getStatusRes;
    }

    /*
     * プリンタのステータスを取得します
     *
     * @return エラーコード
     */
    protected int getPrinterStatus() {
        if (mOut == null) {
            mLastError = -2;
            Log.e(this.getClass().getSimpleName(), "The device is not open.");
        }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        // プリンターステータスコマンドを指定します。
        buffer.write(DLE);
        buffer.write(EOT);
        buffer.write(1);

        try {            
            if (mSocket.isConnected()) {
                mOut.write(buffer.toByteArray());
                mOut.flush();

                int loopcnt = 0;
                int len = 0;
                byte[] result = new byte[10];
                // mIn.read blocks until at least one byte arrives, the socket timeout expires (an
                // IOException, returned as -117) or the stream ends; only the end-of-stream result
                // of -1 reaches the counter, so -109 follows 200 such reads spaced 5 ms apart.
                while (true) {                   
                 len = mIn.read(result);
                    
                    if (len > 0) {
                       
                        if ((result[0] & 0x08) != 0) {
                            return -108;
                        }
                        return 0;
                    }

                    loopcnt++;
                    if (loopcnt >= TIMEOUT_MAXCNT) {
                        
                        return -109;
                    }
                                      
                    try {
                        Thread.sleep(TIMEOUT_SLEEPTIME);
                    } catch (InterruptedException e) {
                        
                    }
                }
            }
        } catch (IOException e) {            
            return -117;
        }
        
        // Reached only when the socket reports it is not connected, so nothing was sent.
        return -109;
    }

    /*
     * プリンタのオフラインステータスを取得します
     *
     * @return エラーコード
     */
    protected int getOfflineStatus() {
        if (mOut == null) {
            mLastError = -2;
            Log.e(this.getClass().getSimpleName(), "The device is not open.");
        }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        // プリンターステータスコマンドを指定します。
        buffer.write(DLE);
        buffer.write(EOT);
        buffer.write(2);

        try {

            if (mSocket.isConnected()) {
                mOut.write(buffer.toByteArray());
                mOut.flush();

                int loopcnt = 0;
                int len = 0;
                byte[] result = new byte[10];
                while (true) {                   
                 len = mIn.read(result);
                    
                    if (len > 0) {
                        if ((result[0] & 0x08) != 0) {
                            return -112;
                        }

                        if ((result[0] & 0x04) != 0) {
                            return -108;
                        }

                        if ((result[0] & 0x20) != 0) {
                            // Sent when the paper has run out
                            return -104;
                        }

                        if ((result[0] & 0x40) != 0) {
                            // Error
                            return -117;
                        }
                        return 0;
                    }

                    loopcnt++;
                    if (loopcnt >= TIMEOUT_MAXCNT) {
                       
                        return -109;
                    }
                                      
                    try {
                        Thread.sleep(TIMEOUT_SLEEPTIME);
                    } catch (InterruptedException e) {
                        
                    }
                }
            }
            // Here the not-connected result is returned inside the try, and an IOException falls
            // through the empty catch to the final -117, the same codes the other queries give.
            final int notConnected = -109;
            return notConnected;
        } catch (IOException e) {       
        }
       
        return -117;
    }

    /*
     * プリンタのエラーステータスを取得します。
     *
     * @return エラーコード
     */
    protected int getErrorStatus() {
        if (mOut == null) {
            mLastError = -2;
            Log.e(this.getClass().getSimpleName(), "The device is not open.");
        }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        // プリンターステータスコマンドを指定します。
        buffer.write(DLE);
        buffer.write(EOT);
        buffer.write(3);

        try {

            if (mSocket.isConnected()) {
                mOut.write(buffer.toByteArray());
                mOut.flush();

                int loopcnt = 0;
                int len = 0;
                byte[] result = new byte[10];
                while (true) {                   
                 len = mIn.read(result);
                    
                    if (len > 0) {
                        if ((result[0] & 0x08) != 0) {
                            // Sent when the autocutter has the error
                           
                            return -103;
                        }

                        if ((result[0] & 0x20) != 0) {
                            return -116;
                        }

                        if ((result[0] & 0x40) != 0) {
                            return -106;
                        }
                        
                        return 0;
                    }

                    loopcnt++;
                    if (loopcnt >= TIMEOUT_MAXCNT) {
                       
                        return -109;
                    }
                                      
                    try {
                        Thread.sleep(TIMEOUT_SLEEPTIME);
                    } catch (InterruptedException e) {
                        
                    }
                }

            }
        } catch (IOException e) {           
            return -117;
        }
        
        return -109;
    }

    /*
     * プリンタの残紙ステータスを取得します。
     *
     * @return エラーコード
     */
    protected int getPaperStatus() {
        if (mOut == null) {
            mLastError = -2;
            Log.e(this.getClass().getSimpleName(), "The device is not open.");
        }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        // プリンターステータスコマンドを指定します。
        buffer.write(DLE);
        buffer.write(EOT);
        buffer.write(4);

        try {

            if (mSocket.isConnected()) {
                mOut.write(buffer.toByteArray());
                mOut.flush();

                int loopcnt = 0;
                int len = 0;
                byte[] result = new byte[10];
                while (true) {                   
                 len = mIn.read(result);
                    
                    if (len > 0) {
                        if ((result[0] & 0x60) != 0) {
                            return -103;
                        }

                        if ((result[0] & 0x0C) != 0) {
                            return -106;
                        }
                        
                        return 0;
                    }

                    loopcnt++;
                    if (loopcnt >= TIMEOUT_MAXCNT) {
                       
                        return -109;
                    }
                                      
                    try {
                        Thread.sleep(TIMEOUT_SLEEPTIME);
                    } catch (InterruptedException e) {
                        
                    }
                }
            }
        } catch (IOException e) {            
            return -117;
        }

      
        return -109;
    }

    
    /*
     * 画像の印字を行います。
     * 画像データをそのままプリンタに出力します。
     *
     * @param imageData 画像データ
     */
    @Override
    public int setImage(byte[] imageData) {        
        int res = 0;

        // An empty array returns 0 with no status query; otherwise a failure returns
        // getLastError() after write has stored -2, the status code or -109 in mLastError.
        // Example: a send that fails after a clean status check returns -109.
        if (imageData.length == 0) {
            return 0;
        }

        try {
            write(imageData);
        } catch (IOException e) {
            res = getLastError();
        }
        return res;
    }

}

/*
 * Sends byte packets to a fixed server over TCP from its own thread. SendData queues each packet
 * with its queue time in a deque capped at 50. run connects, then repeatedly takes the oldest
 * packet under the same lock, writing and flushing it if it was queued less than a second ago and
 * dropping it otherwise. The Handler gets message 981 with this task when it is constructed and
 * 982 when stopListening is called; the stop ends the loop, after which the writer and socket are
 * closed.
 */
package com.obbebex.android.hermione.socket;

import android.os.Handler;
import android.os.Message;

import com.obbebex.android.hermione.utils.DEFINE;
import com.obbebex.android.hermione.utils.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.zip.Deflater;

public class ScanDataSendTask  extends Thread implements DataSendListener {


    Handler handler;

    private Socket socket;
    /**
     * Volatile so that the send loop sees a stop requested from another thread.
     */
    private volatile boolean stopListening = false;
    private boolean pauseListening = false;
    /**
     * Set together with exception when processSocketData fails; the connection is then closed and
     * not retried.
     */
    private boolean exceptionOccured = false;
    private Exception exception;
    private DataPacketListener listener;
    BufferedOutputStream out;
    BufferQueue bufferque;
    byte[] buffer = null;
    boolean isSend = false;
    boolean send = true;
     /**
      * Shared between SendData and the send loop; every access holds its monitor.
      */
     ArrayDeque<SendPacket> bufferQ;
    static int SEND_FRAME_SIZE=DEFINE.RECORD_FRAME_SIZE+8;

    /**
     * _handler must be non-null, because message 981 is sent at once.
     */
    public ScanDataSendTask( Handler _handler){
        this.handler=_handler;
        Message msg = new Message();
        msg.what = 981;
        msg.obj = ScanDataSendTask.this;
        handler.sendMessage(msg);

        bufferQ=new ArrayDeque<>();

    }


    @Override
    public void run() {
            Log.e("TimeCheck", "ScanDataSendTask");
            processSocketData();

        super.run();
    }


    protected void processSocketData() {
        try {
            Log.e("TimeCheck", "ScanDataSendTask processSocketData");
            InetAddress serverAddr = InetAddress.getByName("203.0.113.10");
            // The host and port are fixed here rather than read from settings.
            socket = new Socket(serverAddr, 7777);
            socket.setSendBufferSize(DEFINE.RECORD_FRAME_SIZE*10);

            BufferedOutputStream writer = new BufferedOutputStream(socket.getOutputStream(),DEFINE.RECORD_FRAME_SIZE*10);

            SendPacket data;
            while(!stopListening){
                // The write happens while the lock is held, so SendData calls wait until the
                // current packet is flushed.
                synchronized (bufferQ) {
                    data = bufferQ.poll();
                    if(data!=null) {
                        // packets queued more than a second ago are dropped
                        if (System.currentTimeMillis() - data.currtime < 1000) {
                            Log.v("SendData","SendData Sended...remain:"+bufferQ.size()+"   cdata:"+data.data.length);
                            writer.write(data.data);
                            writer.flush();
                        } else {
                            Log.e("SendData", " time over : " + (System.currentTimeMillis() - data.currtime));
                        }

                    }
                }
            }


            Log.i("TimeCheck", "socket End");
            writer.close();
            socket.close();

        } catch (Exception e) {
            Log.e("TimeCheck", "ExCEPTION");
            exceptionOccured = true;
            exception = e;
            e.printStackTrace();
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
    /**
     * Deflates the whole array at the fastest level in 1024-byte steps until the deflater reports
     * finished, then releases it with end().
     */
    public static byte[] compress(byte[] dataByte)throws IOException{
        Deflater deflater=new Deflater();
        deflater.setLevel(Deflater.BEST_SPEED);
        deflater.setInput(dataByte);
        deflater.finish();
        ByteArrayOutputStream bao=new ByteArrayOutputStream(dataByte.length);
        byte[] buf=new byte[1024];
        while(!deflater.finished()){
            int compByte=deflater.deflate(buf);
            bao.write(buf, 0, compByte);
        }
        bao.close();
        deflater.end();
        return bao.toByteArray();
    }

    /**
     * handler must be non-null; the flag is checked once per loop pass, so the thread ends after
     * the packet being written.
     */
    public void stopListening() {
        Message msg = new Message();
        msg.what = 982;
        msg.obj = ScanDataSendTask.this;
        handler.sendMessage(msg);

        this.stopListening = true;
    }


    @Override
    public void SendData(byte[] cdata,long timestamp) {
        try {
            synchronized (bufferQ) {
                if(bufferQ.size()<50) {
                    SendPacket data=new SendPacket();
                    data.data=cdata;
                    data.currtime=System.currentTimeMillis();
                    bufferQ.add(data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void exceptionWhileProcessingThePacket(Exception ex) {

    }

    /**
     * One queued packet: its bytes and the time it was queued, in milliseconds.
     */
    class SendPacket{
        byte[] data;
        long currtime;
    }
}

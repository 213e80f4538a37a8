/*
 * Receives framed packets from the data server over a TCP socket on its own thread and passes
 * decoded frames to a DataPacketListener. run connects with a 10 ms read timeout, reports the
 * connection to the Handler with message 0, resets the shared static counters and asks for the
 * probe type over GlobalVars.controlSocket. Each pass of the loop polls the stream, probes an
 * empty buffer for end of stream, then reads at most one 14-byte header and its body,
 * resynchronizing on the first two key bytes when needed. The loop ends on stopListening or at end
 * of stream; cleanup closes everything and sends message 1 if a handler is still set.
 */
package com.obbebex.android.hermione.socket;

import android.os.Handler;

import com.obbebex.android.hermione.dao.HermioneDroidSettings;
import com.obbebex.android.hermione.socket.packets.FrameData;
import com.obbebex.android.hermione.socket.packets.Packet;
import com.obbebex.android.hermione.utils.DEFINE;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.hermionedroid_s3ph1r0th.GlobalVars;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;

public class ScanDataListenerThread_org1010 extends Thread {

    /**
     * Volatile so that a stop requested from another thread is seen by the loop and by the body
     * read at their next check.
     */
    private volatile boolean stopListening = false;
    private HermioneDroidSettings mSettings;
    private DataPacketListener listener;
    /**
     * Created in processSocketData6 and set back to null when it ends; it stays null if the
     * connection attempt fails.
     */
    BufferedInputStream reader;
    private Socket socket;
    InetAddress serverAddr;
    Handler handler;

    ExecutorService service;
    PullerThread pThread;
    int cnt = 0;
    boolean isTimeReset = true;
    /**
     * These counters are static, so they are shared by every instance and zeroed each time a
     * connection is made.
     */
    public static long fcnt = 0;
    public static int tcnt = 0;
    public static long procsum = 0;

    public static short sqcnt = 0;
    /**
     * Only the first two bytes are compared against incoming headers.
     */
    byte[] key = {0x48, 0x43, 0x00, 0x01, 0x02, 0x00};
    long curr_rectime = 0;

    /**
     * Only stores its arguments; nothing connects until the thread runs.
     */
    public ScanDataListenerThread_org1010(HermioneDroidSettings mSettings, DataPacketListener listener, Handler _handler) {
        this.mSettings = mSettings;
        this.listener = listener;
        this.handler = _handler;
     }

    /**
     * The new listener and Handler are used for later packets and for the end-of-thread message.
     */
    public void setHandler(DataPacketListener listener, Handler handler){
        this.listener = listener;
        this.handler = handler;
    }


    /**
     * Returns false once the thread has ended, because the socket field is then null.
     */
    public boolean isConnected(){
        if(socket!=null){
            return socket.isConnected();
        }
        return false;
    }

    @Override
    public void run() {
        super.run();
        Log.i("TimeCheck", "Scan Thread Start");
        processSocketData6();
        Log.e("TimeCheck", "Scan Thread End");
    }

    /**
     * Gives the same result as isConnected.
     */
    public boolean getStatus(){
       if(socket!=null){
           return socket.isConnected();
       }
        return false;
    }


    /**
     * Runs the whole connection lifetime on this thread and returns only after the loop ends or an
     * exception escapes.
     */
    protected void processSocketData6() {
        try {
            try {
                // The address and port are read once here, so settings changed later apply only to
                // the next run.
                serverAddr = InetAddress.getByName(mSettings.getmDataServerIp());
                socket = new Socket(serverAddr, mSettings.getmDataServerPort());
                socket.setReceiveBufferSize(DEFINE.FRAME_LENGTH * 3);
                // A short read timeout lets waiting reads return to check the stop flag.
                socket.setSoTimeout(10);
                reader = new BufferedInputStream(socket.getInputStream(),DEFINE.FRAME_LENGTH * 3);

            } catch (IOException e) {
                // A failed connection is only logged: reader stays null, so the first poll below
                // throws and control goes straight to the cleanup and the end message.
                e.printStackTrace();
            }

            if(socket!=null) {
                Log.i("TimeCheck", "Scan Thread Connect :" + socket.isConnected());
                // Message 0 tells the Handler that the data connection is up.
                if (socket.isConnected()) if (handler != null) handler.sendEmptyMessage(0);
                System.currentTimeMillis();
                fcnt = 0;
                tcnt = 0;
                procsum = 0;
                // Sent only when a data socket was created and the control connection is set.
                if (GlobalVars.controlSocket != null) {

                    Packet sendPacket = new Packet();
                    sendPacket.ReadProbeType();
                    GlobalVars.controlSocket.SendData(sendPacket.toByte());
                }
            }

            int sum;
            while (!stopListening) {


                // available() does not block, so the loop polls; an empty buffer is probed with a
                // short read to notice the end of the stream.
                sum = reader.available();
                if (sum == 0) {
                    // mark(1) with reset() puts the probed byte back, so it is read again as part
                    // of the next header; a timeout leaves the stream as it was.
                    reader.mark(1);
                    try {
                        // A return of -1 means the server closed the stream, which ends the loop
                        // just as a stop request does.
                        if (reader.read() < 0) break;
                        reader.reset();
                    } catch (SocketTimeoutException e) {
                        // nothing arrived within the read timeout
                    }
                }

                // sum is the count taken before the probe, so a byte that was just probed waits
                // for the next pass; exactly 14 bytes is enough for a header with an empty body.
                if (sum >= 14) {


                    byte[] pbody;
                    byte[] header = new byte[14];
                    reader.read(header);

                    // header key not at the start: resynchronize on a key found inside the received bytes
                    if (header[0] != key[0] || header[1] != key[1]) {
                        Log.e("PacketRecv", " HEADER ERROR");
                        int findidx = -1;
                        // The scan stops at index 12 because it checks a pair, and a later match
                        // overwrites an earlier one; findidx can't be 0, since that case passed
                        // the check above.
                        for (int i = 0; i < header.length - 1; i++) {
                            if (header[i] == key[0] && header[i + 1] == key[1]) {
                                findidx = i;
                            }
                        }
                        // With no key pair in the header, everything buffered so far is dropped.
                        if (findidx == -1) {
                            ClearBuffer();
                            continue;
                        } else {
                            // 14 - (14 - findidx) equals findidx, the number of bytes needed to
                            // refill the header; this spins without sleeping until more than that
                            // are buffered.
                            while (reader.available() <= 14 - (14 - findidx)) {
                            }
                            // keep the header bytes already read from the key onwards
                            System.arraycopy(header, findidx, header, 0, 14 - findidx);
                            byte[] tem = new byte[14 - (14 - findidx)];

                            reader.read(tem);
                            header[0] = key[0];
                            header[1] = key[1];
                            // Example: with findidx 5, bytes 5..13 moved to 0..8 and the five new
                            // bytes fill 9..13.
                            System.arraycopy(tem, 0, header, 14 - findidx, tem.length);
                        }
                    }

                    Packet recvPacker;
                    try {
                        // When the Packet constructor rejects the header, any body bytes stay in
                        // the stream and are read as the next header, which usually leads to a
                        // resynchronization.
                        recvPacker = new Packet(header, false, true);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        continue;
                    }
                    int ptype = GlobalVars.byteArrayToShortL(recvPacker.getPacketType());
                    int bsize = GlobalVars.byteArrayToIntL(recvPacker.getBodySize());
                    // the body has to fit into what the stream and the socket can hold at once
                    int maxBody = DEFINE.FRAME_LENGTH * 3 + socket.getReceiveBufferSize();
                    // A negative size, or one at or above the limit, is treated as garbage, and
                    // the buffer is flushed.
                    if (bsize < 0 || bsize >= maxBody) {
                        Log.e("PacketRecv", " invalid body size : " + bsize);
                        ClearBuffer();
                        continue;
                    }
                    boolean isBodyComplete = true;
                    long starttime = System.currentTimeMillis();

                    // read until the whole body has arrived, the stream ends or a stop is requested
                    pbody = new byte[bsize];
                    // Example: a bsize of 100 read as 60 and then 40 bytes ends with got at 100; a
                    // timeout only retries, and -1 or a stop leaves got short.
                    int got = 0;
                    while (got < bsize && !stopListening) {
                        try {
                            int n = reader.read(pbody, got, bsize - got);
                            if (n < 0) break;
                            got += n;
                        } catch (SocketTimeoutException e) {
                            // nothing arrived within the read timeout
                        }
                    }
                    // A short body flushes the buffer; after end of stream the next empty-buffer
                    // probe returns -1 and ends the loop.
                    isBodyComplete = got == bsize;
                    if (!isBodyComplete) {
                        Log.e("PacketRecv", " body can't complete.");
                        ClearBuffer();
                        continue;
                    }

                    recvPacker.ExtractBody((byte[]) pbody);

                    // Type 0x0100 and frame type 0 of 0x0102 forward only the frame bytes, while
                    // frame type 1 also copies the ROI, image size and steer angle. Any other type
                    // or frame type is read and dropped, and nothing is forwarded unless
                    // GlobalVars.isLive is set.
                    if (ptype == 0x0100) {
                        FrameData fd = new FrameData();
                        fd.bdata = ((Packet) recvPacker).FrameData;
                        if(GlobalVars.isLive) listener.imagePacketRecievedByte(fd, ((Packet) recvPacker).FrameTimeStamp);
                    } else if (ptype == 0x0102) {
                        FrameData fd = new FrameData();
                        if (recvPacker.FrameType == 0) {
                            fd.bdata = recvPacker.FrameData;
                            if(GlobalVars.isLive) listener.imagePacketRecievedByte(fd, recvPacker.FrameTimeStamp);
                        } else if (recvPacker.FrameType == 1) {
                            fd.cdata = recvPacker.dopplerData;
                            fd.ROI_Start_Scanline = recvPacker.ROI_Start_Scanline;
                            fd.ROI_End_Scanline = recvPacker.ROI_End_Scanline;
                            fd.ROI_Start_Depth = recvPacker.ROI_Start_Depth;
                            fd.ROI_End_Depth = recvPacker.ROI_End_Depth;
                            fd.ROI_Start_X_Pixel = recvPacker.ROI_Start_X_Pixel;
                            fd.ROI_Start_Y_Pixel = recvPacker.ROI_Start_Y_Pixel;
                            fd.ROI_End_X_Pixel = recvPacker.ROI_End_X_Pixel;
                            fd.ROI_End_Y_Pixel = recvPacker.ROI_End_Y_Pixel;
                            fd.ImageWidth = recvPacker.ImageWidth;
                            fd.ImageHeight = recvPacker.ImageHeight;
                            fd.FrameDataSize = recvPacker.FrameDataSize;
                            fd.SteerAngle = recvPacker.SteerAngle;
                            if(GlobalVars.isLive) listener.imagePacketRecievedByte(fd, recvPacker.FrameTimeStamp);

                        }
                    }


                }
                // At most one packet is handled per pass, so the pause caps throughput at about 30
                // packets a second while live (1000 / 33) and at 2 a second otherwise.
                if(GlobalVars.isLive) {
                    Thread.sleep(33);
                } else Thread.sleep(500);
            }
            reader.close();
            socket.close();

        }catch (Exception e){
            Log.e("ERROR","Thread Exception 1");
            e.printStackTrace();
        } finally {
            // The closes are repeated here so that the exception path and the end-of-stream break
            // also release the stream and socket.
            try {
                if(reader!=null)
                reader.close();
                if(socket!=null) socket.close();
                Log.i("ERROR", "Scan Thread Socket Close!!  FINALLY");

            } catch (IOException e) {
                e.printStackTrace();
                Log.e("ERROR", "Thread IOException 2");
            }

        }

        // Clearing both makes isConnected, getStatus and getAvailable report no connection
        // afterwards.
        reader=null;
        socket=null;

        Log.i("ERROR","Scan Thread END");
        // Copied to a local so that a stopListening call between the null check and the send can't
        // cause a call on null.
        Handler endHandler = handler;
        if (endHandler != null) endHandler.sendEmptyMessage(1);
    }

    /**
     * Returns the bytes ready to read without blocking, or 0 when there is no stream or
     * available() fails.
     */
    public long getAvailable(){
        if(reader!=null)
        try {
            return reader.available();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The handler is cleared before the flag is set so that message 1 is not sent for a requested
     * stop.
     */
    public void stopListening() {
        this.handler=null;
        stopListening = true;
    }

    /**
     * Only resets the flag; it does not start or reconnect the thread.
     */
    public void startListening(){
        stopListening=false;
    }

    /**
     * setFreeze and setReset both write isTimeReset.
     */
    public void setFreeze(boolean i) {
        isTimeReset = i;
    }

    public void setReset(boolean i) {
        this.isTimeReset = i;
    }
    /**
     * Read only when processSocketData6 starts, so a running connection keeps its old address.
     */
    public void setServerDetails(
            HermioneDroidSettings mSettings2) {
        this.mSettings = mSettings2;
    }

    /**
     * Discards only what is already available, so bytes arriving afterwards stay in the stream;
     * errors are logged and ignored.
     */
    public void ClearBuffer(){
        byte[] tem;
        int sum=0;
        try {
            Log.e("DelayCheck", " Scan Socket Clearing.... " + reader.available() + "    " + sum);
            sum = reader.available();
            if (sum > 0) {
                tem = new byte[sum];
                reader.read(tem);
            }
            Log.e("DelayCheck", " Scan Socket Cleared. " + reader.available());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Keeps the TCP control connection to the scanning device. run connects, starts the shared
 * scan-data thread, then loops: it reads packets made of a 14-byte header and a body, passes
 * device and FPGA replies into GlobalVars and handler messages, and sends periodic keep-alives.
 * Commands go out through SendData, which writes each packet on its own new thread while holding
 * the writer's lock, so any thread can send. setClose and the end of run share the teardown: both
 * close the streams, drop the scan thread and ready flag, and null the socket fields. Some
 * settings are two-step: ChangeLineDensity stores pending values that are copied into GlobalVars
 * only when the device's acknowledgement is parsed.
 */
package com.obbebex.android.hermione.socket;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

import com.obbebex.android.hermione.dao.HermioneDroidSettings;
import com.obbebex.android.hermione.socket.packets.Packet;
import com.obbebex.android.hermione.utils.DEFINE;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.android.hermione.utils.Utils;
import com.obbebex.hermionedroid_s3ph1r0th.GlobalVars;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class ControlSocket extends Thread {

    /**
     * Connection settings: run takes the control server address and port from here, and
     * CheckNetwork looks up the same address again.
     */
    private HermioneDroidSettings mSettings;

    private ControlPacketListener control_listener;
    /**
     * Handed to each ScanDataListenerThread that run creates and to the existing one in
     * setHandler.
     */
    private DataPacketListener data_listener;

    /**
     * Receives connection status codes, including handlerReturn at the end of run. setClose sets
     * it to null, and after that no status message goes out through it.
     */
    Handler Controlhandler;
    /**
     * Passed to the scan-data thread together with data_listener.
     */
    Handler Scanhandler;

    /**
     * Exit flag for run's read loop and for its wait loops. It is volatile because setClose can
     * set it from other threads while run is polling it.
     */
    volatile boolean isClose = false;
    /**
     * When true, a shutdown notice from the device (device command 5) does not start the
     * disconnect handling in processDeviceResponse.
     */
    boolean isSendShutdown = false;

    /**
     * A single zero byte. It is turned into a one-character String and used to strip the zero
     * padding from fixed-width text fields in device replies.
     */
    byte[] nulldata = new byte[]{0};

    int errorCnt = 0;

    /**
     * Interval timestamps: setInterval resets both, and run refreshes end_check on every pass of
     * its loop.
     */
    long start_check = System.currentTimeMillis();
    long end_check;

    boolean enableInterval = false;
    /**
     * Message code sent to Controlhandler when run ends. It starts at 1, and several failure paths
     * set it to 46 before closing.
     */
    int handlerReturn = 1;
    boolean isToSend = false;

    /**
     * Besides carrying outgoing bytes, this stream is the lock object for every write, so SendData
     * threads and setClose never interleave on the socket.
     */
    private DataOutputStream writer;
    /**
     * The 64 KiB buffer lets run poll available() and wait until a whole header or body has
     * arrived before it reads.
     */
    private BufferedInputStream reader;
    private Socket controlSocket;
    private Timer mHeartbeatTimer;
    private TimerTask mHeartbeatTimerTask;

    ConnectivityManager conMgr;
    Message msg;

    Context ctx;

    byte[] sendData;
    byte[] tempData;

    /**
     * Log tag used only by CheckNetwork.
     */
    String TAG = "HC_mVoIP";
    boolean isTempComplete = false;
    /**
     * Keep-alives sent since data last arrived. Reading any header or a keep-alive reply resets
     * it, and the keep-alive step in run reconnects once it passes a threshold.
     */
    int sendCnt = 0;

    /**
     * While true, run allows up to five unanswered keep-alives instead of one. A firmware-update
     * result reply sets it back to false.
     */
    public boolean isFwUpdate = false;
    short fps = 15;

    /**
     * Expected packet signature. run checks only the first two bytes at the start of a header,
     * while extractPacket searches for all six.
     */
    byte[] signPattern = new byte[]{0x48, 0x43, 0x0, 0x1, 0x2, 0x0};
    /**
     * Set when a probe-type read reply is forwarded to scanHanlder.
     */
    boolean readProbetype = false;

    /**
     * Pending line count. ChangeLineDensity sets it, and the line-density acknowledgement (FPGA
     * command 520) copies it into GlobalVars.
     */
    public int line = 128;
    /**
     * Pending sample count, handled the same way as line but acknowledged by FPGA command 522.
     */
    public int sample = 1024;

    /**
     * Only stores the collaborators. No network work happens until the thread is started and run
     * opens the socket.
     */
    public ControlSocket(HermioneDroidSettings settings, ControlPacketListener _control_listner, DataPacketListener _data_listener,
                         Handler _Controlhandler, Handler _Scanhandler, Context _ctx) {
        mSettings = settings;

        this.control_listener = _control_listner;
        this.data_listener = _data_listener;

        this.Controlhandler = _Controlhandler;
        this.Scanhandler = _Scanhandler;

        this.ctx = _ctx;
    }

    /**
     * Every teardown path also nulls controlSocket, so this returns false after a close. That
     * matters because Socket.isConnected alone stays true once a socket has connected.
     */
    public boolean isConnected() {
        return controlSocket != null ? controlSocket.isConnected() : false;
    }
    /**
     * Rebinds the listeners and handlers, for example after the UI that owns them is recreated. If
     * no scan thread exists, the connection cannot carry data, so it reports code 46 and closes.
     */
    public void setHandler(ControlPacketListener _control_listner, DataPacketListener _data_listener,
                           Handler _Controlhandler, Handler _Scanhandler, Context _ctx) {
        this.control_listener = _control_listner;
        this.data_listener = _data_listener;
        this.Controlhandler = _Controlhandler;
        this.Scanhandler = _Scanhandler;

        this.ctx = _ctx;

        // An existing scan thread gets the new data listener and scan handler directly, so the
        // data stream continues without reconnecting.
        if(GlobalVars.scanThread != null) {
            GlobalVars.scanThread.setHandler(data_listener, Scanhandler);
        }else{
            handlerReturn = 46;
            if (Controlhandler != null) {
                Log.e("PacketRecv", "Send CONTROL_H_SERVER_DISCONNECT "+" scanThread:"+(GlobalVars.scanThread!=null));
                Controlhandler.sendEmptyMessage(handlerReturn);
            } else {
                Log.e("PacketRecv", "Controlhandler NULL");
            }

            // Closes without sending a shutdown packet. Controlhandler is notified first because
            // setClose clears it.
            setClose(false);
        }
    }

    /**
     * Tears the connection down from any thread. It optionally sends a shutdown packet first, then
     * stops the scan thread, clears GlobalVars readiness, sets isClose so run's loop ends, closes
     * and nulls the streams and socket, and drops Controlhandler. If writer is already null (not
     * connected yet, or already closed), it does nothing and isClose keeps its value.
     */
    public void setClose(boolean isShutdown) {
        if(writer != null) {
            synchronized (writer) {
                try {
                    // Checked again inside the lock: a second caller that read the old writer
                    // before the first finished will find the field null here and skip a repeated
                    // close.
                    if (writer != null) {
                        if (isShutdown) {
                            Packet packet = new Packet();
                            packet.WriteShutdown();
                            // written here: SendData's thread would wait for this lock until the socket is closed
                            writer.write(packet.toByte());

                            writer.flush();

                            // The 50 ms pause lets the shutdown packet go out before the socket is
                            // closed below.
                            Thread.sleep(50);
                        }

                        // The scan thread is stopped and the global reference cleared, so
                        // setHandler and the live/freeze commands no longer see it.
                        if (GlobalVars.scanThread != null) {
                            GlobalVars.scanThread.stopListening();
                        }
                        GlobalVars.scanThread = null;
                        GlobalVars.isReady = false;
                        GlobalVars.scanHanlder.sendEmptyMessage(3);

                        // Set before the streams close, so run's loop stops on its next check, and
                        // any body or header wait in progress throws and ends in run's catch
                        // block.
                        isClose = true;

                        if (writer != null)
                            writer.close();
                        if (reader != null) {
                            // Drains whatever is already buffered before closing the input stream.
                            byte[] trash = new byte[reader.available()];
                            reader.read(trash);

                            reader.close();
                        }

                        if (controlSocket != null) {
                            controlSocket.close();
                        }

                        writer = null;
                        reader = null;
                        controlSocket = null;

                        // With Controlhandler cleared, run's final status message is not
                        // delivered. Callers that want the UI notified send their code before
                        // calling setClose.
                        Controlhandler = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("PacketRecv", "setClose Exception");
                }
            }
        }
    }

    /**
     * Thread body: connects, starts the scan-data thread, then runs the receive/keep-alive loop
     * until isClose is set or an exception ends it. Every exit path that reaches the end nulls the
     * connection fields, clears readiness and reports handlerReturn.
     */
    @Override
    public void run() {
        super.run();

        Log.i("PacketRecv", "Control Thread Start" + ":" + mSettings.getmControlServerIp());

        try {
            // A host that does not answer within 1000 ms causes status code 1 and a return before
            // any socket is created.
            InetAddress ia = InetAddress.getByName(mSettings.getmControlServerIp());

            if (!ia.isReachable(1000)) {
                if (Controlhandler != null) {
                    Controlhandler.sendEmptyMessage(1);
                }

                return;
            }

            InetAddress serverAddr = InetAddress.getByName(mSettings.getmControlServerIp());
            // Blocking connect using the port from the settings.
            controlSocket = new Socket(serverAddr, mSettings.getmControlServerPort());
            // Disables Nagle buffering so the small command packets are sent at once instead of
            // being held for coalescing.
            controlSocket.setTcpNoDelay(true);

            writer = new DataOutputStream(controlSocket.getOutputStream());
            reader = new BufferedInputStream(controlSocket.getInputStream(), 65536);

            long start_keep = System.currentTimeMillis();
            Log.i("PacketRecv", "Control Thread Connect" + " :" + controlSocket.isConnected());
            // The scan-data thread gets 150 ms to start. If it reports a false status while a
            // handler is attached, the control connection is closed again and code 1 is sent. With
            // no handler attached, the code continues regardless.
            if (controlSocket.isConnected()) {
                GlobalVars.scanThread = new ScanDataListenerThread(mSettings, data_listener, Scanhandler);
                GlobalVars.scanThread.start();
                Thread.sleep(150);
                Log.i("PacketRecv", "scanThread.getStatus()"+" :"+GlobalVars.scanThread.getStatus());
                if (Controlhandler!= null && !GlobalVars.scanThread.getStatus()) {
                    writer.close();
                    reader.close();
                    controlSocket.close();
                    writer = null;
                    reader = null;
                    controlSocket = null;
                    Controlhandler.sendEmptyMessage(1);
                    return;
                }

                // Marks the device ready and asks for the probe type. The reply is parsed later by
                // this loop.
                GlobalVars.isReady = true;
                Packet packet2 = new Packet();
                packet2.ReadProbeType();
                SendData(packet2.toByte());
            }

            // Ensures a second probe-type request is sent on the first pass through the loop.
            boolean readProbe_bak = false;
            // Reset after the request is queued. That is still before any reply can be parsed,
            // because replies are handled in the loop below.
            GlobalVars.probetype = -1;

            // Each pass does three things: if due, run the keep-alive step; read and dispatch at
            // most one packet; send the one-time probe-type repeat.
            while (!isClose)    //socket성공
            {
                long end_keep = System.currentTimeMillis();
                end_check = System.currentTimeMillis();
                // The keep-alive step runs when more than 6789 ms have passed since the last one.
                // Any keep-alives still unanswered at that point decide whether to reconnect.
                if ((end_keep - start_keep) > 6789) {
                    // During a firmware update, five keep-alives without a reply are allowed
                    // (sendCnt > 4) before reconnecting with code 1. Otherwise a single unanswered
                    // one is enough (sendCnt > 0).
                    if (isFwUpdate) {
                        if (sendCnt > 4) {
                            handlerReturn = 1;
                            if (this.Controlhandler != null) {
                                Log.i("PacketRecv", "inner keepalive send CONTROL_H_RECONNECT");
                                this.Controlhandler.sendEmptyMessage(handlerReturn);
                            } else {
                                Log.e("PacketRecv", "inner keepalive Controlhandler NULL");
                            }

                            setClose(false);
                        }
                    } else {
                        // If the app has been paused for more than 180000 ms (three minutes), the
                        // connection is dropped with code 1, whatever the keep-alive count.
                        if (GlobalVars.isAppPause && (System.currentTimeMillis() - GlobalVars.AppPauseTime) > 180000) {
                            Log.e("PacketRecv", "App is sleepmode");

                            handlerReturn = 1;
                            if (Controlhandler != null) {
                                Log.i("PacketRecv", "inner keepalive send CONTROL_H_RECONNECT");
                                Controlhandler.sendEmptyMessage(handlerReturn);
                            } else {
                                Log.e("PacketRecv", "inner keepalive Controlhandler NULL");
                            }

                            setClose(false);
                        } else {
                            if (sendCnt > 0) {
                                handlerReturn = 1;
                                if (this.Controlhandler != null) {
                                    Log.i("PacketRecv", "inner keepalive send CONTROL_H_RECONNECT");
                                    this.Controlhandler.sendEmptyMessage(handlerReturn);
                                } else {
                                    Log.e("PacketRecv", "inner keepalive Controlhandler NULL");
                                }

                                setClose(false);
                            }
                        }
                    }

                    // The keep-alive is sent even on a pass that just called setClose. SendData
                    // then finds the writer null and skips the write.
                    Log.i("PacketRecv", "Send Keep Alive");
                    try {
                        Packet packet = new Packet();
                        packet.WriteKeepAlive();
                        SendData(packet.toByte());
                    } catch (Exception e) {
                        GlobalVars.isReady = false;
                        GlobalVars.scanHanlder.sendEmptyMessage(3);
                        errorCnt = 0;
                        handlerReturn = 46;
                        setClose(false);
                        Log.e("PacketRecv", "ERR  Send Keep Alive");
                    }

                    // Counts this keep-alive as unanswered until a header or keep-alive reply
                    // resets the counter.
                    sendCnt++;

                    // Requests device, firmware and spec information on a helper thread. Each
                    // SendData call gets its own thread, so the 100 ms gaps are what keep the
                    // three requests in that order, without blocking the read loop.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(100);

                                Packet packet = new Packet();
                                packet.WriteReadDevice();
                                Log.e("PacketRecv", "SEND  READ DEVICE:\n" + GlobalVars.byteArrayToHex(packet.toByte()));
                                SendData(packet.toByte());

                                Thread.sleep(100);
                                Packet packet1 = new Packet();
                                packet1.WriteReadFw();
                                Log.e("PacketRecv", "SEND  READ FW");
                                SendData(packet1.toByte());

                                Thread.sleep(100);
                                Packet packet2 = new Packet();
                                packet2.WriteReadSpec();
                                Log.e("PacketRecv", "SEND  READ SPEC:\n" + GlobalVars.byteArrayToHex(packet2.toByte()));
                                SendData(packet2.toByte());
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("PacketRecv", "ERR  READ DEVICE");
                            }
                        }
                    }.start();

                    // Restarts the keep-alive interval from now.
                    start_keep = System.currentTimeMillis();
                }

                // A 14-byte header is read only when more than 14 bytes are buffered. Otherwise
                // the loop sleeps 10 ms, so an idle connection does not spin.
                if (reader.available() > 14) {
                    // Any incoming header counts as a sign of life and clears the unanswered
                    // keep-alive count.
                    sendCnt = 0;
                    byte[] buffer = new byte[14];
                    reader.read(buffer);

                    // The signature is not at the start of the header, so the code looks for its
                    // first two bytes inside the 14 bytes read and rebuilds the header from that
                    // point.
                    if(buffer[0] != signPattern[0] || buffer[1] != signPattern[1]) {
                        Log.e("PacketRecv", " HEADER ERROR");
                        int findidx = -1;
                        // There is no break, so the last match in the buffer wins.
                        for(int i =0;i<buffer.length-1;i++) {
                            if(buffer[i] == signPattern[0] && buffer[i+1] == signPattern[1]) {
                                findidx = i;
                            }
                        }

                        // No signature in these 14 bytes: they are dropped and the next pass reads
                        // fresh data.
                        if(findidx==-1)
                            continue;
                        long waitStart = System.currentTimeMillis();
                        // The header needs findidx more bytes. For example, a signature at index 3
                        // keeps 11 bytes (3..13) and reads 3 more. Waiting longer than 6789 ms, or
                        // a close, throws and ends the connection.
                        while(reader.available() < 14-(14-findidx) ) {
                            if (isClose || (System.currentTimeMillis() - waitStart) > 6789) {
                                throw new IOException("header read timeout");
                            }
                            Thread.sleep(10);
                        }

                        // Joins the kept tail and the newly read bytes into a full 14-byte header.
                        byte[] head = Arrays.copyOfRange(buffer, findidx, 14);
                        buffer = new byte[14];
                        byte[] remain = new byte[14-(14-findidx)];
                        reader.read(remain);

                        System.arraycopy(head, 0, buffer, 0, head.length);

                        System.arraycopy(remain,0,buffer,head.length,remain.length);
                    }

                    // Header-only Packet. The body is attached below once it has been read.
                    Packet recvPacket = new Packet(buffer, false);

                    if (recvPacket != null) {
                        short ptype = GlobalVars.byteArrayToShortL(recvPacket.getPacketType());
                        int bodySize = GlobalVars.byteArrayToIntL(recvPacket.getBodySize());

                        // A negative size skips the packet. The header has already been consumed,
                        // and the next pass's signature search resynchronises on the stream.
                        if (bodySize < 0) {
                            Log.e("PacketRecv", " BODY SIZE ERROR");
                            continue;
                        }

                        long waitStart = System.currentTimeMillis();
                        // Waits until the whole body is buffered, so the single read below gets
                        // bodySize bytes. The same 6789 ms timeout and close check apply as for
                        // the header.
                        while(reader.available() < bodySize) {
                            if (isClose || (System.currentTimeMillis() - waitStart) > 6789) {
                                throw new IOException("body read timeout");
                            }
                            Thread.sleep(10);
                        }

                        byte[] body = new byte[bodySize];
                        reader.read(body);

                        recvPacket.setBody(body);
                        // Runs the reply handlers on this thread. Their exceptions are caught
                        // inside processPacket, so a malformed reply does not end the loop.
                        processPacket(recvPacket);

                        if (GlobalVars.scanHanlder != null) {
                            // scanHanlder gets code 3 after every processed packet, the same code
                            // the teardown paths send after clearing readiness.
                            GlobalVars.scanHanlder.sendEmptyMessage(3);
                        }
                    }

                } else {
                    Thread.sleep(10);
                }

                // Runs once, on the first pass, repeating the probe-type request made just after
                // connecting.
                if (!readProbe_bak) {
                    Packet packet2 = new Packet();
                    packet2.ReadProbeType();
                    SendData(packet2.toByte());
                    readProbe_bak = true;
                    Thread.sleep(20);
                    Log.e("PacketRecv", "ReadProbe:" + GlobalVars.probetype);
                }
            }   //end while isClose

            // The loop ended through isClose, so a shutdown packet is queued. If setClose already
            // nulled the writer, SendData skips it and the flush below throws into the catch
            // block, whose null checks handle the remaining cleanup.
            Packet packet = new Packet();
            packet.WriteShutdown();
            SendData(packet.toByte());

            writer.flush();

            // Gives the shutdown packet 50 ms to leave before the streams close.
            Thread.sleep(50);

            if (writer != null)
                writer.close();
            if (reader != null) {
                byte[] trash = new byte[reader.available()];
                reader.read(trash);

                reader.close();
            }

            if (controlSocket != null)
                controlSocket.close();
            Log.i("PacketRecv", "Control Thread Socket Close!!");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PacketRecv", "Control Thread EXCEPTION 1");
            try {
                if (writer != null)
                    writer.close();
                if (reader != null) {
                    byte[] trash = new byte[reader.available()];
                    reader.read(trash);

                    reader.close();
                }

                if (controlSocket != null)
                    controlSocket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
                Log.e("PacketRecv", "Control Thread EXCEPTION 2");
            }
        }

        // Shared ending for normal exit and exceptions: the fields are cleared so isConnected
        // returns false and setClose does nothing, and the loop flag stays set.
        writer = null;
        reader = null;
        controlSocket = null;

        isClose = true;


        GlobalVars.isReady = false;
        if (GlobalVars.scanHanlder != null) {
            GlobalVars.scanHanlder.sendEmptyMessage(3);
        }

        // Reports how the connection ended. It stays silent if setClose already cleared the
        // handler.
        if (this.Controlhandler != null) {
            this.Controlhandler.sendEmptyMessage(handlerReturn);
        }

        Log.i("PacketRecv", "Control Thread End");
    }

    /**
     * Sends asynchronously. Each call starts a new thread that writes and flushes while holding
     * the writer's lock, so the caller never blocks on the socket. Errors are only printed, and
     * two calls made close together may reach the lock in either order.
     */
    public void SendData(final byte[] data) {
        Thread th = new Thread() {
            @Override
            public void run() {
                super.run();

                isToSend = true;
                try {
                    // A null writer (not connected or already closed) or null data is skipped
                    // without any error.
                    if (writer != null && data != null) {

                        // Holding the writer's lock keeps each packet whole against concurrent
                        // sends and against setClose closing the stream mid-write.
                        synchronized (writer) {
                            writer.write(data);
                            writer.flush();
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };
        th.start();
    }

    /**
     * Asks the device to change line density (toMode 0) or samples per line (any other mode). onff
     * selects the value. The new count is stored in line or sample and becomes active in
     * GlobalVars only when the matching FPGA acknowledgement arrives.
     */
    public void ChangeLineDensity(final int toMode, final byte onff) {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {

                // Starts from the active values, so the dimension not being changed keeps its
                // current setting when the acknowledgement copies it back.
                line = GlobalVars.lines;
                sample = GlobalVars.samples;

                // For line density, onff 0 selects 128 lines and any other value 256. For samples,
                // 0 selects 1024 and any other value 512.
                if (toMode == 0 /* ONLY_LINE_DENSITY */) {
                    Packet packet = new Packet();
                    packet.WriteLineDensity(onff);

                    if (onff == 0) {
                        line = 128;
                    }
                    else {
                        line = 256;
                    }

                    SendData(packet.toByte());
                } else {
                    Packet packet = new Packet();
                    packet.WriteLineSample(onff);

                    if (onff == 0) {
                        sample = 1024;
                    }
                    else {
                        sample = 512;
                    }

                    SendData(packet.toByte());
                }
            }
        });
        th.start();
    }

    /**
     * Switches the device to live scanning on a worker thread. The sequence is: clear the scan
     * buffer, re-read the probe type, send live mode 1, then unfreeze and reset the scan thread.
     */
    public void sendLiveScanCommand() {
        Log.e("PacketRecv", "Send COMMAND_LIVE_SCANDATA");

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {


                    // If there is no scan thread, this call throws, and the catch below reports
                    // code 46 and closes the connection.
                    GlobalVars.scanThread.ClearBuffer();

                    Packet packet2 = new Packet();
                    packet2.ReadProbeType();
                    SendData(packet2.toByte());

                    // Keeps the probe-type request ahead of the live-mode packet, since each
                    // SendData runs on its own thread.
                    Thread.sleep(100);

                    Packet packet = new Packet();
                    packet.WriteLiveMode((short) 1);
                    SendData(packet.toByte());

                    // Records when live mode was requested, in the shared GlobalVars.startt.
                    GlobalVars.startt = System.currentTimeMillis();

                    if (GlobalVars.scanThread != null) {
                        GlobalVars.scanThread.setFreeze(false);
                        GlobalVars.scanThread.setReset(true);
                    }

                    // The 500 ms wait runs on this worker thread, so the caller is not delayed.
                    Thread.sleep(500);

                } catch (Exception e) {
                    // Write failures stay on SendData's threads, so this mainly covers the
                    // scan-thread calls and interruptions.
                    e.printStackTrace();
                    handlerReturn = 46;
                    if (Controlhandler != null) {
                        Log.i("PacketRecv", "Send CONTROL_H_SERVER_DISCONNECT");
                        Controlhandler.sendEmptyMessage(handlerReturn);
                    } else {
                        Log.e("PacketRecv", "Controlhandler NULL");
                    }

                    setClose(false);
                    Log.e("PacketRecv", "ERR  Send COMMAND_LIVE_SCANDATA");
                }
            }
        });

        th.start();

    }

    /**
     * Sends live mode 0 and freezes and resets the scan thread. Unlike the live command, this runs
     * on the caller's thread.
     */
    public void sendFreezeScanCommand() {
        Log.e("PacketRecv", "Send COMMAND_FREEZE_SCANDATA");
        try {
            Packet packet = new Packet();
            packet.WriteLiveMode((short) 0);
            SendData(packet.toByte());

            if (GlobalVars.scanThread != null) {
                GlobalVars.scanThread.setFreeze(true);
                GlobalVars.scanThread.setReset(true);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Closes without first sending a code to Controlhandler, and setClose clears that
            // handler.
            setClose(false);
            Log.e("PacketRecv", "ERRR COMMAND_FREEZE_SCANDATA");
        }
    }

    /**
     * Formats bytes as two lowercase hex digits each, each followed by a space, with a newline
     * after every 20th byte. Null or empty input returns null.
     */
    public static String byteArrayToHex(byte[] ba) {
        if (ba == null || ba.length == 0) {
            return null;
        }

        StringBuffer sb = new StringBuffer(ba.length * 2);
        String hexNumber;
        int idx = 1;
        for (int x = 0; x < ba.length; x++) {
            // Masking with 0xff turns negative bytes into 0..255. The "0" prefix and two-character
            // suffix pad single digits. For example, 10 becomes "0a" and -1 becomes "0ff", which
            // is trimmed to "ff".
            hexNumber = "0" + Integer.toHexString(0xff & ba[x]);

            sb.append(hexNumber.substring(hexNumber.length() - 2));

            sb.append(" ");
            // idx counts from 1, so the newline follows bytes 20, 40 and so on.
            if (idx % 20 == 0) {
                sb.append("\n");
            }
            idx++;
        }
        return sb.toString();
    }

    /**
     * Cuts one packet out of a raw byte block that may start with the tail of an earlier packet or
     * hold more than one packet. Leftover bytes are kept in tempData between calls. Returns null
     * if no signature is found or any step throws.
     */
    Packet extractPacket(byte[] data) {
        Packet packet = null;

        try {
            final int index = Utils.indexOf(data, signPattern);
            if (index != -1) {
                // The body size is taken from header bytes 10..13 of the 14-byte header that
                // starts at the signature.
                byte[] psize = Arrays.copyOfRange(Arrays.copyOfRange(data, index, index + 14), 10, 14);
                int size = GlobalVars.byteArrayToIntL(psize);

                // Bytes before the signature complete the leftover from the previous call. The
                // joined block is handled as a packet and the leftover is cleared.
                if (index > 0) {
                    if (tempData != null) {
                        byte[] joined = Arrays.copyOf(tempData, tempData.length + index);
                        System.arraycopy(data, 0, joined, tempData.length, index);
                        tempData = joined;

                        Packet tempPacket = new Packet(tempData);
                        processPacket(tempPacket);

                        tempData = null;
                    }
                }

                // Example: signature at 0, size 20, 50 bytes of data. The packet spans 34 bytes,
                // and bytes 34..49 (16 bytes) are kept in tempData for the next call. Nothing is
                // kept if a leftover is already pending.
                int currSize = size + 14;
                int extraSize = data.length - index;
                if (currSize < extraSize && tempData == null) {
                    isTempComplete = false;
                    tempData = Arrays.copyOfRange(data, index + 14 + size, data.length);
                }

                // Header plus body, starting at the signature.
                byte[] recv = Arrays.copyOfRange(data, index, index + size + 14);
                packet = new Packet(recv);
            } else {
                Log.e("PacketRecv", "ERR  EXTRACT PACKET inner:" + index);
            }
        } catch (Exception e) {
            Log.e("PacketRecv", "ERR  EXTRACT PACKET");
        }

        return packet;
    }

    /**
     * Routes a full packet by its two packet-type bytes: 02 00 goes to the device handler and 04
     * 00 to the FPGA handler. Other types are ignored. Exceptions such as a body that is too short
     * are logged and swallowed, so run's loop keeps going.
     */
    void processPacket(Packet packet) {
        try {
            byte[] ptype = packet.getPacketType();
            if (ptype[0] == 0x02 && ptype[1] == 0x00) {
                processDeviceResponse(packet);
            } else if (ptype[0] == 0x04 && ptype[1] == 0x00) {
                processFPGAResponse(packet);
            }
        } catch (Exception e) {
            Log.e("PacketRecv", "ERR  PROCESS PACKET");
            e.printStackTrace();
        }
    }

    /**
     * Handles FPGA replies. The switch uses the packet's command type. The first two body bytes
     * repeat the command type and are only logged, and the payload (content) starts at body offset
     * 2. Results go into GlobalVars and into messages to Controlhandler or
     * GlobalVars.controlHander.
     */
    void processFPGAResponse(Packet packet) {
        byte[] body = packet.getBody();
        byte[] Commandtype = Arrays.copyOfRange(body, 0, 2);

        switch (packet.getCommandType()) {
            case 291:
                byte[] content = Arrays.copyOfRange(body, 2, body.length);
                // The first payload byte becomes the shared frequency index.
                GlobalVars.freqIdx = content[0];

                Log.i("PacketRecv", "SERVER FPGA_READ_FREQUENCY content  :" + GlobalVars.byteArrayToHex(content));
                Log.i("PacketRecv", "SERVER FPGA_READ_FREQUENCY content L :" + (int) GlobalVars.byteArrayToShortL(content));
                Log.i("PacketRecv", "SERVER FPGA_READ_FREQUENCY freqIdx :" + GlobalVars.freqIdx);
                break;
            case 292:
                content = Arrays.copyOfRange(body, 2, body.length);


                Log.i("PacketRecv", "SERVER FPGA_WRITE_FREQUENCY content  :" + GlobalVars.byteArrayToHex(content));
                Log.i("PacketRecv", "SERVER FPGA_WRITE_FREQUENCY content L :" + (int) GlobalVars.byteArrayToShortL(content));
                Log.i("PacketRecv", "SERVER FPGA_WRITE_FREQUENCY freqIdx :" + GlobalVars.freqIdx);

                Packet fpacket = new Packet();
                fpacket.ReadFrequency();
                // After a frequency write is acknowledged, the frequency is read back, and case
                // 291 then updates freqIdx from that reply.
                SendData(fpacket.toByte());

                break;
            case 2:
                Log.i("PacketRecv", "SERVER READ_REG body :" + GlobalVars.byteArrayToHex(body));
                Log.i("PacketRecv", "SERVER READ_REG type :" + GlobalVars.byteArrayToHex(Commandtype));

                // The register value is payload bytes 2 and 3, sent as a hex string in a message
                // with what = 33.
                content = Arrays.copyOfRange(body, 2, body.length);
                byte val[] = new byte[2];
                val[0] = content[2];
                val[1] = content[3];
                final String str = GlobalVars.byteArrayToHex(val);

                Log.i("PacketRecv", "SERVER READ_REG val  :" + str);

                Message msg = new Message();
                msg.what = 33;
                msg.obj = str;

                Controlhandler.sendMessage(msg);

                break;
            case 257:
                Log.i("PacketRecv", "SERVER WRITE_DEPTH body :" + GlobalVars.byteArrayToHex(body));
                Log.i("PacketRecv", "SERVER WRITE_DEPTH type :" + GlobalVars.byteArrayToHex(Commandtype));

                content = Arrays.copyOfRange(body, 2, body.length);
                Log.i("PacketRecv", "SERVER WRITE_DEPTH content  :" + GlobalVars.byteArrayToHex(content));
                Log.i("PacketRecv", "SERVER WRITE_DEPTH content L :" + (int) GlobalVars.byteArrayToShortL(content));

                // The depth is read from the first two payload bytes and sent with what = 5 and
                // the depth in arg1.
                GlobalVars.depth = GlobalVars.byteArrayToShortL(content);

                msg = new Message();
                msg.what = 5;
                msg.arg1 = (int) GlobalVars.depth;
                Controlhandler.sendMessage(msg);

                Log.i("PacketRecv", "DepthChange L :" + (int) GlobalVars.byteArrayToShortL(content));
                break;
            case 259:
                Log.i("PacketRecv", "SERVER WRITE_DEPTH body :" + GlobalVars.byteArrayToHex(body));
                Log.i("PacketRecv", "SERVER WRITE_DEPTH type :" + GlobalVars.byteArrayToHex(Commandtype));

                content = Arrays.copyOfRange(body, 2, body.length);
                // The first two payload bytes are stored as GlobalVars.fl and sent with what = 3.
                GlobalVars.fl = GlobalVars.byteArrayToShortL(content);

                msg = new Message();
                msg.what = 3;
                msg.arg1 = GlobalVars.fl;
                Controlhandler.sendMessage(msg);
                break;
            case 263:
                Log.i("PacketRecv", "SERVER_RETURN FPGA_WRITE_APP_SETTING body :" + GlobalVars.byteArrayToHex(body));
                Log.i("PacketRecv", "SERVER_RETURN FPGA_WRITE_APP_SETTING type :" + GlobalVars.byteArrayToHex(Commandtype));
                break;
            case 512:
                content = Arrays.copyOfRange(body, 2, body.length);
                break;
            case 513:
                // Payload layout: one byte per field for the ROI bounds, ensemble, burst and
                // flags. start_offset is bytes 8–9, the repeat count bytes 19–20 and b_mode_prf
                // bytes 22–23, each decoded through byteArrayToShortL. A payload shorter than 29
                // bytes throws and is caught in processPacket.
                content = Arrays.copyOfRange(body, 2, body.length);
                GlobalVars.dopplerParam.roi_start_scanline = content[0];
                GlobalVars.dopplerParam.roi_end_scanline = content[1];
                GlobalVars.dopplerParam.roi_start_depth = content[2];
                GlobalVars.dopplerParam.roi_end_depth = content[3];
                GlobalVars.dopplerParam.c_mode_ensemble_num = content[4];

                GlobalVars.dopplerParam.c_mode_burst_num = content[5];
                byte[] bs = new byte[2];
                bs[0] = content[6];
                bs[1] = content[7];

                byte[] start_offset = new byte[2];
                start_offset[0] = content[8];
                start_offset[1] = content[9];

                // Combines payload bytes 8 and 9 into a short.
                GlobalVars.dopplerParam.start_offset = GlobalVars.byteArrayToShortL(start_offset);

                GlobalVars.dopplerParam.tx_b_sum_data = content[10];
                GlobalVars.dopplerParam.tx_c_sum_data = content[11];
                GlobalVars.dopplerParam.b_mode_active = content[12];
                GlobalVars.dopplerParam.c_mode_active = content[13];

                GlobalVars.dopplerParam.down_sample_mode = content[15];
                GlobalVars.dopplerParam.interleave_mode = content[16];
                GlobalVars.dopplerParam.interleave_scanlines = content[17];
                GlobalVars.dopplerParam.doppler_mode = content[18];

                byte[] repeat = new byte[2];
                repeat[0] = content[19];
                repeat[1] = content[20];
                GlobalVars.dopplerParam.c_mode_repeat_count = GlobalVars.byteArrayToShortL(repeat);
                GlobalVars.dopplerParam.b_mode_burst_num = content[21];

                byte[] b_mode_prf = new byte[2];
                b_mode_prf[0] = content[22];
                b_mode_prf[1] = content[23];
                GlobalVars.dopplerParam.b_mode_prf = GlobalVars.byteArrayToShortL(b_mode_prf);

                GlobalVars.dopplerParam.df_table_sample_index = content[24];
                GlobalVars.dopplerParam.df_table_depth_index = content[25];
                GlobalVars.dopplerParam.steer_degree = content[26];
                GlobalVars.dopplerParam.run_device_doppler = content[27];
                GlobalVars.dopplerParam.roi_size = content[28];

                Log.i("PacketRecv", " FPGA_READ_DOPPLER_PARAM_steer_degree:" + (int) GlobalVars.dopplerParam.steer_degree);

                // Bytes are signed in Java, so the log masks with 0xFF. For example, a stored -56
                // prints as 200.
                Log.e("PacketRecv", "FPGA_READ_DOPPLER_PARAM  sl:" + (GlobalVars.dopplerParam.roi_start_scanline & 0xFF));
                Log.e("PacketRecv", "FPGA_READ_DOPPLER_PARAM  el:" + (GlobalVars.dopplerParam.roi_end_scanline & 0xFF));
                Log.e("PacketRecv", "FPGA_READ_DOPPLER_PARAM  sd:" + (GlobalVars.dopplerParam.roi_start_depth & 0xFF));
                Log.e("PacketRecv", "FPGA_READ_DOPPLER_PARAM  ed:" + (GlobalVars.dopplerParam.roi_end_depth & 0xFF));
                // Passes the new ROI bounds to the native layer, then posts message 58 to
                // GlobalVars.controlHander.
                GlobalVars.jni.moveColorBox(GlobalVars.dopplerParam.roi_start_scanline, GlobalVars.dopplerParam.roi_start_depth,
                        GlobalVars.dopplerParam.roi_end_scanline, GlobalVars.dopplerParam.roi_end_depth);

                GlobalVars.controlHander.sendEmptyMessage(58);

                break;

            case 514:

                content = Arrays.copyOfRange(body, 2, body.length);

                if (content[0] == 0) {
                    Log.i("PacketRecv", " FPGA_WRITE_DOPPLER_PARAM: SUCCESS");
                } else {
                    Log.e("PacketRecv", " FPGA_WRITE_DOPPLER_PARAM: FAIL");
                }

                // The doppler parameters are read back after every write, whether it succeeded or
                // failed, so case 513 refreshes the shared values from the device.
                Packet ConfirmPacket = new Packet();
                ConfirmPacket.ReadDopplerParam();
                SendData(ConfirmPacket.toByte());
                break;

            case 273:
                content = Arrays.copyOfRange(body, 2, body.length);

                // The probe type comes from a write reply and is stored without the change check
                // done in case 272.
                GlobalVars.probetype = content[0];

                Log.i("PacketRecv", "SERVER FPGA_WRITE_PROBE_TYPE content  :" + GlobalVars.byteArrayToHex(content));
                Log.i("PacketRecv", "SERVER FPGA_WRITE_PROBE_TYPE content L :" + (int) GlobalVars.byteArrayToShortL(content));
                Log.i("PacketRecv", "SERVER FPGA_WRITE_PROBE_TYPE probetype :" + GlobalVars.probetype);

                break;

            case 272:
                content = Arrays.copyOfRange(body, 2, body.length);

                // A different probe type flags a density change. run sets probetype to -1 before
                // the first read, so the first reply counts as a change unless its byte is 0xFF
                // (-1).
                if(content[0] != GlobalVars.probetype)
                    GlobalVars.isChangeDensity = true;

                GlobalVars.probetype = content[0];

                // readProbetype is set, and message 13001 sent, only when a scan handler exists.
                // probetype itself is updated either way.
                if (GlobalVars.scanHanlder != null) {
                    GlobalVars.scanHanlder.sendEmptyMessage(13001);
                    readProbetype = true;

                    Log.i("PacketRecv", "SERVER FPGA_READ_PROBE_TYPE content  :" + GlobalVars.byteArrayToHex(content));
                    Log.i("PacketRecv", "SERVER FPGA_READ_PROBE_TYPE content L :" + (int) GlobalVars.byteArrayToShortL(content));
                    Log.i("PacketRecv", "SERVER FPGA_READ_PROBE_TYPE probetype :" + GlobalVars.probetype);
                }

                break;
            case 524:
                Log.i("PacketRecv", " FPGA_WRITE_CGAIN_body:" + GlobalVars.byteArrayToHex(body));

                content = Arrays.copyOfRange(body, 2, body.length);

                if (content[0] == 0) {
                    Log.i("PacketRecv", " FPGA_WRITE_CGAIN: SUCCESS");
                } else {
                    Log.e("PacketRecv", " FPGA_WRITE_CGAIN: FAIL");
                }
                break;
            case 520:
                Log.i("PacketRecv", "SERVER_RETURN FPGA_WRITE_LINE_DENSITY body :" + GlobalVars.byteArrayToHex(body));
                Log.i("PacketRecv", "SERVER_RETURN FPGA_WRITE_LINE_DENSITY type :" + GlobalVars.byteArrayToHex(Commandtype));

                content = Arrays.copyOfRange(body, 2, body.length);

                GlobalVars.lines  = line;
                GlobalVars.linesb = line;
                DEFINE.ChangeFrameLength(GlobalVars.lines * GlobalVars.samples + DEFINE.FRAME_HEADER_LENGTH);

                GlobalVars.isChangeDensity = true;
                msg = new Message();
                msg.what = 51;
                // Message 51 follows every committed density change, both here and in case 522.
                Controlhandler.sendMessage(msg);

                Log.e("PacketRecv", "SERVER FPGA_WRITE_LINE_DENSITY content :" + GlobalVars.byteArrayToHex(content));
                break;

            case 522:
                Log.i("PacketRecv", "SERVER FPGA_WRITE_LINE_SAMPLE body :" + GlobalVars.byteArrayToHex(body));
                Log.i("PacketRecv", "SERVER FPGA_WRITE_LINE_SAMPLE type :" + GlobalVars.byteArrayToHex(Commandtype));

                content = Arrays.copyOfRange(body, 2, body.length);

                // Commits the pending sample count. The frame length is recomputed from the
                // current lines and the new samples.
                GlobalVars.samples = sample;
                GlobalVars.samplesb = sample;
                DEFINE.ChangeFrameLength(GlobalVars.lines * GlobalVars.samples + DEFINE.FRAME_HEADER_LENGTH);

                GlobalVars.isChangeDensity = true;
                msg = new Message();
                msg.what = 51;
                Controlhandler.sendMessage(msg);

                Log.e("PacketRecv", "SERVER FPGA_WRITE_LINE_SAMPLE content :" + GlobalVars.byteArrayToHex(content));
                break;
        }
    }

    /**
     * Handles device replies. The command type selects the case, and content is the body after its
     * first two bytes. A body shorter than two bytes makes the copy below throw, which
     * processPacket catches.
     */
    void processDeviceResponse(Packet packet) {
        byte[] body = packet.getBody();
        byte[] Commandtype = Arrays.copyOfRange(body, 0, 2);
        byte[] content = Arrays.copyOfRange(body, 2, body.length);

        switch (packet.getCommandType()) {
            case 1:
                Log.e("PacketRecv", "SERVER_RETURN  DEVICE_SCAN_READY :" + GlobalVars.byteArrayToHex(body) + " content[0]:" + content[0]);
                // A nonzero status clears readiness, reports code 46 and closes. Zero marks the
                // device ready and sends message 28.
                if (content[0] != 0) {
                    GlobalVars.isReady = false;
                    if (GlobalVars.scanHanlder != null) {
                        GlobalVars.scanHanlder.sendEmptyMessage(3);
                    }

                    handlerReturn = 46;
                    if (Controlhandler != null) {
                        Log.i("PacketRecv", "Send CONTROL_H_SERVER_DISCONNECT");
                        Controlhandler.sendEmptyMessage(handlerReturn);
                    } else {
                        Log.e("PacketRecv", "Controlhandler NULL");
                    }

                    setClose(false);
                } else {
                    GlobalVars.isReady = true;

                    Controlhandler.sendEmptyMessage(28);
                }

                break;
            case 3:
                Log.i("PacketRecv", "SERVER_RETURN  DEVICE_KEEP_ALIVE");

                // A keep-alive reply clears the unanswered count that run checks.
                sendCnt = 0;
                GlobalVars.isReady = true;

                break;
            case 2:
                Log.i("PacketRecv", "SERVER_RETURN  DEVICE_SCAN");

                Log.e("PacketRecv", "DEVICE_SCAN :" + GlobalVars.byteArrayToHex(content) + "::::" + GlobalVars.byteArrayToShortL(content));
                break;
            case 5:
                Log.i("PacketRecv", "SERVER_RETURN  DEVICE_APP_SHUTDOWN");
                GlobalVars.isReady = false;

                // Unless isSendShutdown is set, a shutdown from the device is handled like a
                // server disconnect: readiness is cleared, code 46 is sent and the connection
                // closes.
                if (!isSendShutdown) {
                    GlobalVars.isReady = false;
                    GlobalVars.scanHanlder.sendEmptyMessage(3);

                    handlerReturn = 46;
                    if (Controlhandler != null) {
                        Log.i("PacketRecv", "Send CONTROL_H_SERVER_DISCONNECT");
                        Controlhandler.sendEmptyMessage(handlerReturn);
                    } else {
                        Log.e("PacketRecv", "Controlhandler NULL");
                    }

                    setClose(false);
                }

                break;
            case 6:
                Log.i("PacketRecv", "SERVER_RETURN  RETURN_FW_UPDATE:" + GlobalVars.byteArrayToHex(content));

                // A first payload byte of 0 sends message 42 to FwUpHandler. Any other value sends
                // 44. Both carry the payload as hex.
                int retval = content[0];

                if (retval == 0) {
                    Log.e("FW_UPDATE", "SUCCESS :" + GlobalVars.byteArrayToHex(content));
                    msg = new Message();
                    msg.what = 42;
                    msg.obj = GlobalVars.byteArrayToHex(content);
                    GlobalVars.FwUpHandler.sendMessage(msg);
                } else {
                    Log.e("FW_UPDATE", "ERROR :" + GlobalVars.byteArrayToHex(content));
                    msg = new Message();
                    msg.what = 44;
                    msg.obj = GlobalVars.byteArrayToHex(content);
                    GlobalVars.FwUpHandler.sendMessage(msg);
                }

                // Ends the firmware-update mode, so run again reconnects after a single unanswered
                // keep-alive.
                isFwUpdate = false;

                break;
            case 8:
                Log.e("PacketRecv", "DEVICE_KEY_EVENT :" + GlobalVars.byteArrayToHex(content) + ":::");
                // Only the byte pair 3, 1 is acted on. It sends 36 while live, or 34 when not live
                // and the main screen is not paused.
                if (content[0] == 3 && content[1] == 1) {
                    if (GlobalVars.isLive) {
                        GlobalVars.controlHander.sendEmptyMessage(36);
                    } else if (!GlobalVars.isMainPause) {
                        GlobalVars.controlHander.sendEmptyMessage(34);
                    }
                }
                break;
            case 255:
                Log.i("PacketRecv", "SERVER_RETURN  DEVICE_EMERGENCY");
                msg = new Message();
                msg.what = 53;
                // The first payload byte is passed as the message object, boxed as a Byte.
                msg.obj = content[0];
                GlobalVars.controlHander.sendMessage(msg);
                break;

            case 256:
                Log.i("PacketRecv", "SERVER_RETURN  DEVICE_READ_DEVICE_NAME:" + GlobalVars.byteArrayToHex(content) + "::");

                // The whole payload becomes the name, including any zero padding.
                GlobalVars.device_name = new String(content);

                break;
            case 257:
                Log.i("PacketRecv", "SERVER_RETURN  DEVICE_WRITE_DEVICE_NAME:" + new String(content));
                break;
            case 258:
                Log.i("PacketRecv", "SERVER_RETURN  DEVICE_READ_WIFI_SETUP");

                // SSID and key are fixed 33-byte fields at 0..32 and 33..65. Their zero padding is
                // kept here, unlike in case 266.
                Log.i("PacketRecv", "SERVER " + content.length + " ssid:" + new String(Arrays.copyOfRange(content, 0, 33)));
                GlobalVars.ssid = new String(Arrays.copyOfRange(content, 0, 33));
                Log.i("PacketRecv", "SERVER " + content.length + " ssid_key:****");
                GlobalVars.ssid_key = new String(Arrays.copyOfRange(content, 33, 66));
                break;
            case 259:
                Log.i("PacketRecv", "SERVER_RETURN  DEVICE_WRITE_WIFI_SETUP");
                break;
            case 260:
                Log.i("PacketRecv", "SERVER_RETURN  DEVICE_READ_ENCODE_IMAGE");
                break;
            case 261:
                Log.i("PacketRecv", "SERVER_RETURN  DEVICE_WRITE_ENCODE_IMAGE");
                break;
            case 262:
                Log.i("PacketRecv", "SERVER_RETURN  DEVICE_READ_BATTERY");
                break;
            case 263:
                Log.i("PacketRecv", "SERVER_RETURN  DEVICE_READ_TEMPERATURE");
                break;
            case 264:
                Log.i("PacketRecv", "SERVER_RETURN  DEVICE_READ_WIFI_MAC");
                break;
            case 265:
                Log.i("PacketRecv", "SERVER_RETURN  DEVICE_READ_FW_VERSION");
                GlobalVars.isReady = true;

                // Expected layout: 15 bytes of version text (only the first 8 characters are
                // kept), 10 bytes of date, then three 2-byte fields. That makes 31 bytes; a
                // shorter payload throws part way and leaves the earlier fields set.
                try {
                    Log.i("PacketRecv", "SERVER FW TXT :" + new String(content));
                    ByteBuffer fwbuffer = ByteBuffer.wrap(content);
                    // The byte order does not affect these bulk byte reads.
                    fwbuffer.order(ByteOrder.LITTLE_ENDIAN);

                    byte[] fwvb = new byte[15];
                    fwbuffer.get(fwvb);
                    GlobalVars.fw_version = new String(fwvb);
                    GlobalVars.fw_version = GlobalVars.fw_version.substring(0, 8);
                    Log.e("PacketRecv", "fw_version :" + GlobalVars.fw_version + ":");

                    // Picks a product name string for probe types 0 to 3. Any other value leaves
                    // fw_pname unchanged.
                    if (GlobalVars.probetype == 0)
                        GlobalVars.fw_pname = "S300C";
                    else if (GlobalVars.probetype == 1)
                        GlobalVars.fw_pname = "S300L";
                    else if (GlobalVars.probetype == 2)
                        GlobalVars.fw_pname = "S300MC";
                    else if (GlobalVars.probetype == 3)
                        GlobalVars.fw_pname = "S300P";

                    fwvb = new byte[10];
                    fwbuffer.get(fwvb);
                    GlobalVars.fw_date = new String(fwvb, "UTF-8");

                    Log.e("PacketRecv", "fw_date :" + GlobalVars.fw_date);
                    fwvb = new byte[2];
                    fwbuffer.get(fwvb);
                    GlobalVars.chipId = fwvb;

                    fwvb = new byte[2];
                    fwbuffer.get(fwvb);
                    GlobalVars.chipVersion = fwvb;

                    fwvb = new byte[2];
                    fwbuffer.get(fwvb);
                    GlobalVars.HWBVersion = new String(fwvb);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("PacketRecv", "ERR  READ_FW VERSION");
                }

                break;
            case 266:
                Log.i("PacketRecv", "SERVER_RETURN  DEVICE_READ_DEVICE_INFO");
                GlobalVars.isReady = true;

                // Fixed layout: name 0..32, SSID 33..65, key 66..98, each 33 bytes with zero
                // padding removed. These three copies are outside the try below, so a short
                // payload throws to processPacket.
                GlobalVars.device_name = new String(Arrays.copyOfRange(content, 0, 33));
                GlobalVars.device_name = GlobalVars.device_name.replaceAll(new String(nulldata), "");

                GlobalVars.ssid = new String(Arrays.copyOfRange(content, 33, 66));
                GlobalVars.ssid = GlobalVars.ssid.replaceAll(new String(nulldata), "");

                GlobalVars.ssid_key = new String(Arrays.copyOfRange(content, 66, 99));
                GlobalVars.ssid_key = GlobalVars.ssid_key.replaceAll(new String(nulldata), "");

                // Mode byte 99. A zero value sets "AP MODE", and any other value leaves
                // GlobalVars.mode unchanged.
                if (content[99] == 0) {
                    GlobalVars.mode = "AP MODE";
                }

                // MAC text occupies bytes 100..117.
                GlobalVars.mac = new String(Arrays.copyOfRange(content, 100, 118));
                GlobalVars.mac = GlobalVars.mac.replaceAll(new String(nulldata), "");

                // Encoding byte 118 maps 0, 1 and 2 to names. Other values leave encode_mode
                // unchanged.
                if (content[118] == 0)
                    GlobalVars.encode_mode = "NO";
                else if (content[118] == 1)
                    GlobalVars.encode_mode = "JPEG-LS";
                else if (content[118] == 2)
                    GlobalVars.encode_mode = "BMP";

                try {
                    ByteBuffer Bb = ByteBuffer.allocate(4);
                    Bb.order(ByteOrder.LITTLE_ENDIAN);
                    // The battery level is a little-endian float in bytes 119..122.
                    Bb = ByteBuffer.wrap(Arrays.copyOfRange(content, 119, 123));
                    Bb.order(ByteOrder.LITTLE_ENDIAN);

                    float battf = Bb.getFloat();
                    // Rounded, then clamped to 0..100. For example, 87.6 becomes 88 and 104.2
                    // becomes 100.
                    int batti = Math.round(battf);
                    if (batti >= 100)
                        batti = 100;
                    else if (batti <= 0)
                        batti = 0;

                    GlobalVars.battery = batti + "";

                    Bb.clear();

                    // Wraps with position 123 and limit 127, so getFloat reads bytes 123..126. The
                    // text is formatted to two decimals with a "%" suffix.
                    Bb = ByteBuffer.wrap(content, 123, 4);
                    Bb.order(ByteOrder.LITTLE_ENDIAN);
                    GlobalVars.battery_volt = String.format("%.2f", Bb.getFloat()) + "%";

                    Bb.clear();

                    Bb = ByteBuffer.allocate(2);

                    // The temperature is a little-endian short in bytes 127..128.
                    Bb = ByteBuffer.wrap(content, 127, 2);
                    Bb.order(ByteOrder.LITTLE_ENDIAN);
                    GlobalVars.temperature = Bb.getShort() + "";

                    Bb.clear();

                    // Byte 129 is signed, so values above 127 would print as negative.
                    GlobalVars.framerate = (int) content[129] + "fps";
                    // On success, this break leaves the switch from inside the try.
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("PacketRecv", "ERR  READ_DEVICE_INFO");
                }


                break;
            case 268:
                Log.e("PacketRecv", "SERVER_RETURN  DEVICE_READ_FRAMERATE:" + GlobalVars.byteArrayToHex(content));
                break;
            case 269:
                Log.e("PacketRecv", "SERVER_RETURN  DEVICE_WRITE_FRAMERATE:" + GlobalVars.byteArrayToHex(content));
                break;
            case 8193:
                Log.i("PacketRecv", "SERVER Device READ_SPECINFO body :" + GlobalVars.byteArrayToHex(body));
                Log.i("PacketRecv", "SERVER Device READ_SPECINFO type :" + GlobalVars.byteArrayToHex(Commandtype));
                break;
        }
    }

    /**
     * On a worker thread, asks the legacy ConnectivityManager to enable the high-priority mobile
     * feature and requests host routes over mobile and WiFi, including one to the control server.
     * Each route request is retried until it succeeds or 3000 ms pass. All errors are logged.
     */
    void CheckNetwork() {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    conMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                    int iret = 0;

                    // Enables the high-priority mobile feature and makes it the preferred network
                    // before any routes are requested.
                    iret = conMgr.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");

                    Log.e(TAG, "startUsingNetworkFeature:" + iret);
                    conMgr.setNetworkPreference(ConnectivityManager.TYPE_MOBILE_HIPRI);

                    // lookupHost returns -1 when resolution fails, and that value is still passed
                    // as the address.
                    int iadd = lookupHost("203.0.113.10");
                    boolean ret = conMgr.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, iadd);
                    Log.e(TAG, "requestRouteToHost0:" + ret);

                    iadd = lookupHost("255.255.255.255");
                    ret = conMgr.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, iadd);
                    Log.e(TAG, "requestRouteToHost0-1:" + ret);

                    long stime = System.currentTimeMillis();
                    // Retries without any pause, so this loop uses the CPU continuously for up to
                    // 3000 ms.
                    while (!ret) {
                        ret = conMgr.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, iadd);
                        long etime = System.currentTimeMillis();

                        if ((etime - stime) > 3000) {
                            Log.e(TAG, "requestRouteToHost1:" + "fail");
                            break;
                        }

                        if (ret) {
                            Log.e(TAG, "requestRouteToHost1:" + "success");
                        }
                    }

                    stime = System.currentTimeMillis();
                    // The control server gets a route over WiFi, with the same 3000 ms retry
                    // limit.
                    iadd = lookupHost(mSettings.getmControlServerIp());
                    ret = false;
                    while (!ret) {
                        ret = conMgr.requestRouteToHost(ConnectivityManager.TYPE_WIFI, iadd);
                        long etime = System.currentTimeMillis();

                        if ((etime - stime) > 3000) {
                            Log.e(TAG, "requestRouteToHost2:" + "fail");
                            break;
                        }

                        if (ret) {
                            Log.e(TAG, "requestRouteToHost2:" + "success");
                        }
                    }

                    stime = System.currentTimeMillis();
                    iadd = lookupHost("255.255.255.255");
                    ret = false;
                    // Each pass also requests a route to a second address twice. Only the last
                    // result decides whether the loop continues.
                    while (!ret) {
                        ret = conMgr.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, iadd);
                        long etime = System.currentTimeMillis();

                        if ((etime - stime) > 3000) {
                            Log.e(TAG, "requestRouteToHost3:" + "fail");
                            break;
                        }

                        if (ret) {
                            Log.e(TAG, "requestRouteToHost3:" + "success");
                        }

                        iadd = lookupHost("192.168.0.215");
                        ret = conMgr.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, iadd);
                        Log.e(TAG, "requestRouteToHost3-1:" + ret);
                        ret = conMgr.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, iadd);


                        if ((System.currentTimeMillis() - stime) > 3000) {
                            Log.e(TAG, "requestRouteToHost32:" + "fail");
                            break;
                        }

                        if (ret) {
                            Log.e(TAG, "requestRouteToHost32:" + "success");
                        }
                    }

                    // The mobile feature is requested again after the route attempts.
                    iret = conMgr.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
                    Log.e(TAG, "startUsingNetworkFeature:" + iret);

                } catch (Exception e) {
                    Log.e("PacketRecv", "ERR  CHeck NETWORK");
                    e.printStackTrace();
                }

            }
        });

        th.start();
    }

    /**
     * Resolves a host name to the packed int form the route requests take. Returns -1 if
     * resolution fails.
     */
    public static int lookupHost(String hostname) {

        InetAddress inetAddress;

        try {
            inetAddress = InetAddress.getByName(hostname);

        } catch (UnknownHostException e) {
            Log.e("PacketRecv", "ERR  LOOKUP HOST");
            return -1;
        }

        byte[] addrBytes;

        int addr;

        addrBytes = inetAddress.getAddress();

        // little-endian IPv4 address as expected by requestRouteToHost
        addr = ((addrBytes[3] & 0xff) << 24) | ((addrBytes[2] & 0xff) << 16)

                | ((addrBytes[1] & 0xff) << 8) | (addrBytes[0] & 0xff);

        return addr;
    }

    /**
     * Turning the interval on resets both timestamps and sends 12350 to scanHanlder. Turning it
     * off sends 12351. In both cases the flag is stored afterwards.
     */
    public void setInterval(boolean b) {
        if (b) {
            start_check = System.currentTimeMillis();
            end_check = System.currentTimeMillis();

            GlobalVars.scanHanlder.sendEmptyMessage(12350);
        } else {
            GlobalVars.scanHanlder.sendEmptyMessage(12351);
        }

        enableInterval = b;
        Log.e("TimeCheck", "setInterval" + " : " + enableInterval);
    }
}

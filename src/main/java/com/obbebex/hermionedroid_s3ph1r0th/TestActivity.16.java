package com.obbebex.hermionedroid_s3ph1r0th;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import com.obbebex.android.hermione.BaseActivity;
import com.obbebex.android.hermione.socket.ControlPacketListener;
import com.obbebex.android.hermione.socket.DataPacketListener;
import com.obbebex.android.hermione.socket.packets.Packet;
import com.obbebex.android.hermione.utils.Log;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;
import java.io.IOException;
import java.util.ArrayList;

public class TestActivity extends BaseActivity
        implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, DataPacketListener, ControlPacketListener
{
    Button		btn_roinorm;
    Button		btn_roilarge;
    FTPClient		fclient;
    String      mStudyInstanceUID = "";
    String      mPackageNameToCall = "";
    String      mActivityNameToCall = "";
    String mQuestionCode = "";


    ArrayList<String> sendlist;

    public void CheckSteer()
    {

        int rtn_array[];

        rtn_array = GlobalVars.jni.adjustColorBox(GlobalVars.dopplerParam.steer_degree);
        GlobalVars.dopplerParam.roi_start_scanline = (byte)rtn_array[0];
        GlobalVars.dopplerParam.roi_end_scanline = (byte)(GlobalVars.dopplerParam.roi_start_scanline + rtn_array[2]);

        // rtn_array[1] is in samples; dividing by samples per depth unit (GlobalVars.samples /
        // GlobalVars.depth) converts it to depth units.
        float depth = (float) rtn_array[1] / ((float) GlobalVars.samples/(float)GlobalVars.depth);
        // Adding 0.05 before scaling by 10 makes the byte cast round to the nearest step instead
        // of truncating, e.g. 1.5625 gives 16.125 and is stored as 16.
        depth = (0.05f + depth) * 10;
        // The old ROI height is read before the start moves so the box keeps its height, e.g.
        // 20..40 with a new start of 16 becomes 16..36.
        float offset = GlobalVars.dopplerParam.roi_end_depth - GlobalVars.dopplerParam.roi_start_depth;

        GlobalVars.dopplerParam.roi_start_depth = (byte) depth;
        GlobalVars.dopplerParam.roi_end_depth = (byte) (depth + offset);

        // The end scanline is read unsigned here; an end past 127 shifts the whole box up one line
        // with its width unchanged, so 100..128 becomes 99..127.
        if ((GlobalVars.dopplerParam.roi_end_scanline & 0xff)  > 127) {
            GlobalVars.dopplerParam.roi_start_scanline -= 1;
            GlobalVars.dopplerParam.roi_end_scanline -= 1;
        }

        if((GlobalVars.dopplerParam.roi_size == 2) &&
                (GlobalVars.dopplerParam.steer_degree == 2) &&
                (GlobalVars.dopplerParam.roi_end_depth >= (22 * 3))){

            GlobalVars.dopplerParam.roi_start_depth = 35;
            GlobalVars.dopplerParam.roi_end_depth = (byte)65;
        }

        if(GlobalVars.dopplerParam.roi_end_depth < (20) &&
                ((GlobalVars.dopplerParam.roi_size == 1) || (GlobalVars.dopplerParam.roi_size == 0))){

            GlobalVars.dopplerParam.roi_start_depth = 0;
            GlobalVars.dopplerParam.roi_end_depth = 20;
        }
        else if(GlobalVars.dopplerParam.roi_end_depth < (byte)(GlobalVars.dopplerParam.maxDoppDepth) &&
                ((GlobalVars.dopplerParam.roi_size == 2) )){
            GlobalVars.dopplerParam.roi_start_depth = 0;
            GlobalVars.dopplerParam.roi_end_depth = (byte)GlobalVars.dopplerParam.maxDoppDepth;
        }

        // This runs after the resets above, so a start of 0 becomes 1 and the end moves by one
        // too, e.g. 0..20 becomes 1..21.
        if(GlobalVars.dopplerParam.roi_start_depth < (byte)(1)){
            GlobalVars.dopplerParam.roi_start_depth = 1;
            GlobalVars.dopplerParam.roi_end_depth = (byte)(GlobalVars.dopplerParam.roi_end_depth + 1);

        }

        Log.e("PacketRecv", "CheckSteer 2 sl:" + (int)(GlobalVars.dopplerParam.roi_start_scanline & 0xFF ) );
        Log.e("PacketRecv", "CheckSteer 2 el:" + (int)(GlobalVars.dopplerParam.roi_end_scanline & 0xFF )  );
        Log.e("PacketRecv", "CheckSteer 2 sd:" + (int)(GlobalVars.dopplerParam.roi_start_depth & 0xFF )  );
        Log.e("PacketRecv", "CheckSteer 2 ed:" + (int)(GlobalVars.dopplerParam.roi_end_depth & 0xFF  ));

        // The sends run on their own thread, so the pause and socket writes do not block the
        // caller.
        Thread th = new Thread(){
            public void run() {
                super.run();

                try {
                    Packet packet = new Packet();
                    packet.WriteDopplerParam();
                    GlobalVars.controlSocket.SendData(packet.toByte());

                    // Keeps the parameter packet and the focal-length packet at least 30 ms apart,
                    // in that order.
                    sleep(30);

                    // For example, ROI 20..60 gives mid 40 and a focal length of 5.
                    int mid = GlobalVars.dopplerParam.roi_start_depth + ((GlobalVars.dopplerParam.roi_end_depth - GlobalVars.dopplerParam.roi_start_depth) / 2);

                    // Focal length follows the middle of the ROI, kept inside the imaging depth
                    int ftLen = (mid/10)+1;
                    if (ftLen <= 0) {
                        ftLen = 1;
                    }
                    else if (ftLen >= GlobalVars.depth) {
                        ftLen = ((int)GlobalVars.depth)-1;
                    }
                    Packet packet2 = new Packet();
                    packet2.WriteFocalLength((short) ftLen);
                    GlobalVars.controlSocket.SendData(packet2.toByte());

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        th.start();
    }

    public void CheckDopplerDepth(int depth)
    {
        boolean isSend = false;
        // Brings the depth to the same scale as the ROI depth fields, matching the factor of 10 in
        // CheckSteer.
        depth *= 10;

        // Nothing is adjusted or sent while the large ROI button is not set up.
        if(btn_roilarge != null)
        {
            // The large ROI button is disabled in both branches. Only a depth below maxDoppDepth
            // also drops an active size-2 ROI to size 1, 47 scanlines wide and 20 deep, and marks
            // it for sending.
            if (depth < GlobalVars.dopplerParam.maxDoppDepth) {
                btn_roilarge.setEnabled(false);
                btn_roilarge.setAlpha(0.5f);
                if (GlobalVars.dopplerParam.roi_size == 2){
                    btn_roinorm.setBackgroundResource(R.drawable.btn_tab_scan_pressed);
                    btn_roilarge.setBackgroundResource(R.drawable.btn_default);

                    GlobalVars.dopplerParam.roi_size = 1;

                    GlobalVars.dopplerParam.roi_end_scanline = (byte) (GlobalVars.dopplerParam.roi_start_scanline + 47);
                    GlobalVars.dopplerParam.roi_end_depth = (byte) (GlobalVars.dopplerParam.roi_start_depth + 20);

                    GlobalVars.dopplerParam.df_table_sample_index = 4;
                    GlobalVars.dopplerParam.df_table_depth_index = 3;

                    isSend = true;
                }
            } else {
                btn_roilarge.setEnabled(false);
                btn_roilarge.setAlpha(0.5f);
            }

            // A box reaching below the new depth is moved up by the overshoot and keeps its
            // height, e.g. depth 40 with ROI 35..55 becomes 20..40.
            if (GlobalVars.dopplerParam.roi_end_depth > depth)
            {
                int offset = GlobalVars.dopplerParam.roi_end_depth - depth;
                GlobalVars.dopplerParam.roi_start_depth -= offset;
                GlobalVars.dopplerParam.roi_end_depth = (byte) depth;
                isSend = true;
            }

            // The parameter packet goes out only when something changed and a control socket
            // exists.
            if(isSend && GlobalVars.controlSocket != null) {
                Packet packet = new Packet();
                packet.WriteDopplerParam();
                GlobalVars.controlSocket.SendData(packet.toByte());
            }
        }
    }

    /**
     * Starts the component named by mPackageNameToCall and mActivityNameToCall with the file list,
     * study UID and question code. It then finishes this activity, so back navigation does not
     * return here.
     */
    public void CallmTeresa() {
        Intent it = new Intent(Intent.ACTION_VIEW);
        String nPackageName = mPackageNameToCall;
        String nActivityName = mActivityNameToCall;
        ComponentName nCN;
        nCN = new ComponentName(nPackageName, nActivityName);
        it.setComponent(nCN);
        it.putStringArrayListExtra("file_list", sendlist);
        it.putExtra("StudyInstanceUID", mStudyInstanceUID);
        it.putExtra("QuestionCode", mQuestionCode);

        startActivity(it);
        finish();
    }


    /**
     * Reports the end of an FTP upload to FwUpHandler. Success sends what 1 with the remote path
     * as bytes. Abort or failure sends what 44 with a localized error text.
     */
    public class MyTransferListener implements FTPDataTransferListener {

        @Override
        public void started() {
            Log.e("TimeCheck", "FTP SEND START");
        }

        @Override
        public void transferred(int length) {
            // Yet other length bytes has been transferred since the last time this
            // method was called
            Log.e("TimeCheck", "FTP SENING..." + length);
        }

        @Override
        public void completed() {
            Log.e("TimeCheck", "FTP COMPLETE");

            try{

                String strDataFLocation = "/tmp/image-M1.03.01-20160628.zip";

                Message msg = new Message();
                msg.what = 1;
                msg.obj = strDataFLocation.getBytes();
                // The handler is told before disconnecting, so a failing disconnect still leaves
                // the outcome reported.
                FwUpHandler.sendMessage(msg);

                // disconnect(true) sends QUIT to the server before closing the connection.
                fclient.disconnect(true);
            }catch(IllegalStateException ie){
                ie.printStackTrace();
            }catch(IOException e){
                e.printStackTrace();
            }catch( FTPIllegalReplyException fe){
                fe.printStackTrace();
            }catch( FTPException fte){
                fte.printStackTrace();
            }
        }

        @Override
        public void aborted() {
            Log.e("TimeCheck", "FTP ABORTED");
            try{
                String strFwupErr = getString(R.string.DLG_MSG_FWUPDATE_ERR_ABORT);

                Message msg = new Message();
                msg.what = 44;
                msg.obj = strFwupErr;
                FwUpHandler.sendMessage(msg);
                // Transfer aborted
                fclient.disconnect(true);
            }catch(IllegalStateException ie){
                ie.printStackTrace();
            }catch(IOException e){
                e.printStackTrace();
            }catch( FTPIllegalReplyException fe){
                fe.printStackTrace();
            }catch( FTPException fte){
                fte.printStackTrace();
            }
        }

        @Override
        public void failed() {
            // Transfer failed
            Log.e("TimeCheck", "FTP FAILED");
            try{
                String strFwupErr = getString(R.string.DLG_MSG_FWUPDATE_ERR_FTP_FAIL);

                Message msg = new Message();
                msg.what = 44;
                msg.obj = strFwupErr;
                FwUpHandler.sendMessage(msg);
                fclient.disconnect(true);
            }catch(IllegalStateException ie){
                ie.printStackTrace();
            }catch(IOException e){
                e.printStackTrace();
            }catch( FTPIllegalReplyException fe){
                fe.printStackTrace();
            }catch( FTPException fte){
                fte.printStackTrace();
            }
        }

    }
}

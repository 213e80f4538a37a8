/*
 * Turns raw line-and-sample scan data, or an existing bitmap, into an RGB image. It writes that
 * image as a DICOM work item through the native GlobalVars.jni bridge, queues the resulting
 * SendItem and saves a JPEG copy. The constructor runs Init, which allocates the reusable OpenCV
 * Mats, the shared output bitmap tempBitmap, the overlay paints and the marker. Render refills
 * those Mats on every call, ReInitMats resizes the full-resolution set when the frame size
 * changes, and DrawLayout stamps a depth scale and text onto tempBitmap before encoding. Most
 * behaviour is steered by flags and tuning values read from GlobalVars, some of which Render and
 * DrawLayout also write back, and Finish releases the Mats at the end.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.obbebex.android.hermione.dao.PatientInformation;
import com.obbebex.android.hermione.utils.DEFINE;
import com.obbebex.android.hermione.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.photo.Photo;

public class DicomConverter
{
    /**
     * Height in pixels of the drawn depth scale. DrawLayout spreads the whole depth over this many
     * pixels, and both DICOM paths derive their ratio from it, so changing it moves the scale and
     * the saved ratio together.
     */
    float totlen = 340;
    /**
     * A 30x30 badge drawn once in Init and stamped by DrawLayout at the top left or top right,
     * depending on isReverse.
     */
    Bitmap marker;
    Context ctx;
    Paint paint;

    /**
     * Path of the last JPEG written by SaveBitmapToFileCacheTemp. It is set only after compress
     * returns, so it keeps its previous value when a save fails.
     */
    public String jpgPath;
    /**
     * Paint for the scale and text overlay. Init sets it to white at alpha 178 (about 70% opaque),
     * and DrawLayout later switches it to gray.
     */
    Paint mPaint;
    /**
     * Init runs first and does not touch ctx, so it can precede the assignment; the logo decode
     * needs ctx and therefore comes after it.
     */
    public DicomConverter(Context _ctx,String _InfoString,String _PatientString,String _SnapId,String _DirPath,String _SnapName, PatientInformation _patientInfo)
    {
        Init();
        ctx = _ctx;
        logo = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.img_logo),50,50,true);
        InfoString = _InfoString;
        PatientString= _PatientString;
        SnapId = _SnapId;
        patientInfo = _patientInfo;
        SnapName = _SnapName;
        DirPath =_DirPath;
    }

    /**
     * Encodes an already rendered bitmap: it is scaled so its longer side becomes 720 px,
     * flattened to packed RGB bytes and, when patient info is present, saved through the native
     * DICOM writer and as a JPEG. The input is recycled whenever scaling produced a new bitmap, so
     * callers must not reuse it. Returns the queued SendItem, or null when there is no patient
     * info or the native call returns null.
     */
    public SendItem MakeDCM(Bitmap _bitmap)
    {
        //  convert
        int w = _bitmap.getWidth();
        int h = _bitmap.getHeight();
        // Aspect ratio is kept. For 1080x1920, bscale is 0.5625, which gives 405x720; for
        // 1920x1080 it gives 720x405. The int cast truncates, so up to one pixel can be lost.
        if(w < h){
            float bscale = (float)w/(float)h;
            w = (int)(720 * bscale);
            h = 720;
        }
        else {
            float bscale = (float)h/(float)w;
            w = 720;
            h = (int)(720 * bscale);
        }
        // This replaces the shared tempBitmap field, so the bitmap from Init is dropped here;
        // every branch below ends with the scaled bitmap recycled.
        tempBitmap = Bitmap.createScaledBitmap(_bitmap,w,h,true);
        if(tempBitmap != _bitmap)
            _bitmap.recycle();

        Mat mat = new Mat();
        Utils.bitmapToMat(tempBitmap,mat);
        Mat mat1 = new Mat();
        // The bitmap converts to an RGBA Mat. Dropping alpha leaves 3 bytes per pixel in row
        // order, which is the layout DicomSaveWorkItem receives together with w and h.
        Imgproc.cvtColor(mat, mat1, Imgproc.COLOR_RGBA2RGB);
        byte[] data2 = new byte[(int)(mat1.total()*mat1.channels())];
        mat1.get(0, 0, data2);
        mat.release();
        mat1.release();
        SendItem sendItem = null;
        //  end convert
        if(patientInfo != null)
        {
            //save as jpg & save to dicom path
            Log.e("TimeCheck"," RenderWriteDicom");
            w = tempBitmap.getWidth();
            h = tempBitmap.getHeight();

            // An existing file named after the study ID is reused as the DICOM target; otherwise
            // CreateStudyInfo builds one and returns its path.
            File dcmFile = new File(GlobalVars.DicomDirPath + patientInfo.getStudyID());
            boolean issndcm = false;
            if (dcmFile.exists() && dcmFile.isFile())
            {
                String org_path = GlobalVars.DicomDirPath + patientInfo.getStudyID();
                Log.e("TimeCheck"," dcmFile EXIST:"+org_path);
                File in_file = new File(org_path);
                Log.e("TimeCheck"," dcmFile Size:"+ in_file.length());
                Log.e("TimeCheck"," dcmFile read:"+dcmFile.canRead() + " write:"+dcmFile.canWrite());
                dcmFile.setReadable(true);
                dcmFile.setWritable(true);
                // Depth over the scale length, corrected for the resized height relative to 512
                // and for GlobalVars.scale. For example, depth 10, scale 1 and h 720 give 10 /
                // (340 * 1 * 1.40625) ≈ 0.0209.
                float ratio = (float) GlobalVars.depth / (totlen * GlobalVars.scale * (h / 512.0f));

                sendItem = GlobalVars.jni.DicomSaveWorkItem(data2, GlobalVars.DicomDirPath, org_path, issndcm, w, h, ratio);

                //item send setting
                if(sendItem != null) {
                    // A new item is stored in the send list with status "false" and tied to this
                    // snapshot's id.
                    sendItem.setStatus("false");
                    sendItem.setSnapId(SnapId);
                    GlobalVars.dao.createSendlist(sendItem);
                }

                if(sendItem == null)
                    Log.e("TimeCheck" , " sendItem null 1");

                // Writes the JPEG at the same size. SaveBitmapToFileCacheTemp already recycles the
                // bitmap it is given, and recycling an already recycled bitmap has no effect.
                SaveBitmapToFileCacheTemp(tempBitmap,DirPath,w,h);
                tempBitmap.recycle();

            } else {
                Log.e("TimeCheck", " dcmFile NULL");
                // CreateStudyInfo supplies the target path when no study file exists yet; the rest
                // mirrors the branch above.
                String retPath = GlobalVars.CreateStudyInfo(patientInfo);

                float ratio = (float) GlobalVars.depth / (totlen * GlobalVars.scale * (h / 512.0f));
                sendItem = GlobalVars.jni.DicomSaveWorkItem(data2, GlobalVars.DicomDirPath, retPath, issndcm, w, h, ratio);
                if(sendItem != null) {
                    sendItem.setStatus("false");
                    sendItem.setSnapId(SnapId);
                    GlobalVars.dao.createSendlist(sendItem);
                }
                if(sendItem == null)
                    Log.e("TimeCheck" , " sendItem null 2");
                SaveBitmapToFileCacheTemp(tempBitmap,DirPath,w,h);
                tempBitmap.recycle();

            }
        } else {
            // Without patient info nothing is saved, and null is returned.
            tempBitmap.recycle();
        }
        return sendItem;
    }

    /**
     * Processes one 8-bit frame of lines x samples into a 512x512 image with an overlay,
     * optionally filtering it before and after the native decode, then saves it like MakeDCM.
     * Returns null when the decode fails or no patient info is set; otherwise it returns the
     * SendItem from the native writer, which may itself be null.
     */
    public SendItem Render(byte[] renderData)
    {
        // The default frame is 128 lines of 1024 samples, so renderData must hold at least
        // lines*samples bytes, i.e. 131072.
        int lines = 128;
        int samples = 1024;
        SendItem retSendItem = null;
        if(GlobalVars.is512)
        {
            lines = 128;
            samples = 512;
            // keep every other sample
            byte[] tempData = new byte[lines * samples];
            for(int i = 0 ; i < lines * samples  ; i++)
            {
                tempData[i] = renderData[i*2];
            }
            renderData = tempData.clone();
        }

        // Init sized the full-resolution Mats from GlobalVars.lines and samples, which may differ
        // from this frame. ReInitMats rebuilds only that set, not the 512x512 one.
        if(lines != matorg.rows() || samples != matorg.cols())
        {
            // re-init mats
            ReInitMats(lines,samples);
        }

        if(GlobalVars.isNLM)
        {
            long start = System.currentTimeMillis();

            // With prebnw set, the native BnH pass is applied to the raw bytes before filtering.
            if(GlobalVars.prebnw)
                matorg.put(0,0,GlobalVars.jni.BnH(renderData,lines,samples));
            else
                matorg.put(0,0,renderData);

            // flipCode 0 mirrors around the horizontal axis, which reverses the order of the
            // lines.
            if(GlobalVars.isReverse)
                Core.flip(matorg,matorg,0);

            // The pyramid works in float so the Laplacian differences keep negative values. For a
            // 128x1024 frame, down512 is 64x512 and down256 is 32x256, and each pyrUp doubles back
            // to exactly the size it is subtracted from.
            matorg.convertTo(matorg,CvType.CV_32FC1);           //  8Bit tp 32Bit
            Imgproc.pyrDown(matorg, down512);                   //  Down
            Imgproc.pyrUp(down512, up1024);                     //  Up
            Core.subtract(matorg, up1024, lap1024);             // LAP
            Imgproc.pyrDown(down512, down256);                  //  Down.. DOWN256
            Imgproc.pyrUp(down256, up512);                      //  Up.. UP512
            Core.subtract(down512, up512, lap512);             // LAP lap512
            // Non-local means needs 8-bit input, so the coarsest level and its output Mat are
            // converted first. The h value sets the filter strength, and tw and sw set the
            // template and search window sizes.
            down256.convertTo(down256,CvType.CV_8UC1);          //  Mat  Format  8BIt
            down256p.convertTo(down256p,CvType.CV_8UC1);        //  Mat Format   8bit
            Photo.fastNlMeansDenoising(down256, down256p, GlobalVars.txt_py1_h,GlobalVars.txt_py1_tw,GlobalVars.txt_py1_sw);

            // GaussianBlur needs an odd kernel, so an even or zero size is raised by one and
            // stored back in GlobalVars: 4 becomes 5 and 0 becomes 1. The kernel size is also
            // passed as sigma.
            if( GlobalVars.txt_py1_g < 1 || GlobalVars.txt_py1_g % 2  == 0)
                GlobalVars.txt_py1_g += 1;
            Imgproc.GaussianBlur(down256p, down256, new Size(GlobalVars.txt_py1_g,GlobalVars.txt_py1_g), GlobalVars.txt_py1_g);

            // Unsharp mask: result = den*(1+val) - blur*val, with val = weight/10. A weight of 5
            // gives 1.5*den - 0.5*blur, and a weight of 0 leaves the denoised level unchanged.
            float val = GlobalVars.txt_py1_w / 10.0f;
            Core.addWeighted(down256p, (1.0f+val), down256, -1.0f*val,0.0,down256p);     //sharp


            // Back in float, the coarse level is upsampled and the stored 512 Laplacian is added
            // to restore mid-level detail before the second denoise.
            down256p.convertTo(down256p,CvType.CV_32FC1);
            Imgproc.pyrUp(down256p, up512);                 //UP PYRAMID
            Core.add(up512,lap512,up512);      // UP512 + LAPLACIAN 512
            up512.convertTo(up512,CvType.CV_8UC1);              //Mat format
            down512p.convertTo(down512p,CvType.CV_8UC1);        //Mat format
            Photo.fastNlMeansDenoising(up512, down512p, GlobalVars.txt_py2_h,GlobalVars.txt_py2_tw,GlobalVars.txt_py2_sw);
            if( GlobalVars.txt_py2_g < 1 || GlobalVars.txt_py2_g % 2  == 0)
                GlobalVars.txt_py2_g += 1;

            Imgproc.GaussianBlur(down512p, down512, new Size(GlobalVars.txt_py2_g,GlobalVars.txt_py2_g), GlobalVars.txt_py2_g);
            val = GlobalVars.txt_py2_w / 10.0f;
            Core.addWeighted(down512p, (1.0f+val), down512, -1.0f*val,0.0,down512p);


            // The cleaned middle level is upsampled straight into matorg, replacing the original
            // full-resolution frame.
            down512p.convertTo(down512p,CvType.CV_32FC1);
            Imgproc.pyrUp(down512p, matorg);
            // lap1024 holds the finest detail removed by the first pyrDown. It is added back
            // scaled by txt_lap1024/10, optionally after a down/up pass that smooths it.
            if(GlobalVars.lap1024)
            { // Lap For 1024
                if(GlobalVars.scaled1024)
                {// downscaling
                    // pyrDown allocates its output at half the input size, so these preset
                    // dimensions are not relied on.
                    Mat lap256 = new Mat(64,samples/2,CvType.CV_32FC1);
                    Imgproc.pyrDown(lap1024,lap256);
                    Imgproc.pyrUp(lap256,lap1024);
                    lap256.release();
                }
                val = GlobalVars.txt_lap1024 / 10.0f;
                Core.addWeighted(matorg, 1.0, lap1024, val,0.0,matorg);//Laplacian  Mat format
            }
            matorg.convertTo(matorg,CvType.CV_8UC1);
            if(GlobalVars.chk_1024)
            { // denoise at full resolution
                // The full-resolution denoise reads from a clone, so the source and destination
                // are distinct Mats.
                Mat temp = matorg.clone();
                Photo.fastNlMeansDenoising(temp, matorg, GlobalVars.txt_py3_h,GlobalVars.txt_py3_tw,GlobalVars.txt_py3_sw);
                temp.release();
            }
            matorg.convertTo(matorg,CvType.CV_8UC1);
            if( GlobalVars.txt_py3_g < 1 || GlobalVars.txt_py3_g % 2  == 0)
                GlobalVars.txt_py3_g += 1;
            Imgproc.GaussianBlur(matorg, up, new Size(GlobalVars.txt_py3_g,GlobalVars.txt_py3_g), GlobalVars.txt_py3_g);
            val = GlobalVars.txt_py3_w / 10.0f;
            Core.addWeighted(matorg, (1.0f+val), up,  -1.0f*val,0.0,matorg);

            long end = System.currentTimeMillis();
            // Elapsed filtering time in milliseconds is published through GlobalVars.
            GlobalVars.txt_proctime = (int) (end - start);
        }
        else {
            // Without NLM the bytes pass through unchanged, and no flip is applied.
            matorg.put(0,0,renderData);
        }

        // Copies the processed frame back into renderData; when is512 is off, this overwrites the
        // caller's array.
        matorg.get(0, 0, renderData);

        byte[] bs = renderData;

        // BnH runs on a clone so renderData keeps its pre-BnH values. With both prebnw and NLM on,
        // BnH runs twice: once before filtering and once here.
        if( GlobalVars.prebnw || GlobalVars.isBnh)
            bs = GlobalVars.jni.BnH(renderData.clone(), lines, samples);

        // The native decode turns the line/sample grid into a square gray image of IMAGE_SIZE,
        // using depth, probe type, orientation, the gray map and the gamma, contrast and
        // brightness settings.
        byte[] dataorg = GlobalVars.jni.decodeImageByteArrayPlasmaNew((int)GlobalVars.depth, null, DEFINE.IMAGE_SIZE, bs, lines, samples, GlobalVars.probetype, GlobalVars.isReverse, GlobalVars.graymap, GlobalVars.grayMin, GlobalVars.grayMax, GlobalVars.useGraymap, GlobalVars.gamma, GlobalVars.contrast, GlobalVars.bright, false);
        if (dataorg == null)
        {
            Log.e("TimeCheck"," dataorg NULL");
            return null;
        }

        // matorg2 is 512x512, and Utils.matToBitmap below requires the Mat and tempBitmap to have
        // equal sizes, so the decoded image and IMAGE_SIZE must both be 512.
        matorg2.put(0, 0, dataorg);

        // Repeats the same three-level pyramid on the decoded image with the same tuning values,
        // at 512, 256 and 128 px. Any exception is only printed, and the code continues with
        // matorg2 in whatever state it reached.
        if(GlobalVars.isNLM2)
        {
            try
            {
                matorg2.convertTo(matorg2, CvType.CV_32FC1);           //  8Bit tp 32Bit
                Imgproc.pyrDown(matorg2, down5122);                   //  Down
                Imgproc.pyrUp(down5122, up10242);                     //  Up
                Core.subtract(matorg2, up10242, lap10242);             // LAP
                Imgproc.pyrDown(down5122, down2562);                  //  Down.. DOWN256
                Imgproc.pyrUp(down2562, up5122);                      //  Up.. UP512
                Core.subtract(down5122, up5122, lap5122);             // LAP lap512
                down2562.convertTo(down2562, CvType.CV_8UC1);          //  Mat  Format  8BIt
                down256p2.convertTo(down256p2, CvType.CV_8UC1);        //  Mat Format   8bit
                Photo.fastNlMeansDenoising(down2562, down256p2, GlobalVars.txt_py1_h, GlobalVars.txt_py1_tw, GlobalVars.txt_py1_sw);

                if (GlobalVars.txt_py1_g < 1 || GlobalVars.txt_py1_g % 2 == 0)
                    GlobalVars.txt_py1_g += 1;
                Imgproc.GaussianBlur(down256p2, down2562, new Size(GlobalVars.txt_py1_g, GlobalVars.txt_py1_g), GlobalVars.txt_py1_g);

                float val2 = GlobalVars.txt_py1_w / 10.0f;
                Core.addWeighted(down256p2, (1.0f + val2), down2562, -1.0f * val2, 0.0, down256p2);     //sharp


                down256p2.convertTo(down256p2, CvType.CV_32FC1);
                Imgproc.pyrUp(down256p2, up5122);                 //UP PYRAMID
                Core.add(up5122, lap5122, up5122);      // UP512 + LAPLACIAN 512
                up5122.convertTo(up5122, CvType.CV_8UC1);              //Mat format
                down512p2.convertTo(down512p2, CvType.CV_8UC1);        //Mat format
                Photo.fastNlMeansDenoising(up5122, down512p2, GlobalVars.txt_py2_h, GlobalVars.txt_py2_tw, GlobalVars.txt_py2_sw);
                if (GlobalVars.txt_py2_g < 1 || GlobalVars.txt_py2_g % 2 == 0)
                    GlobalVars.txt_py2_g += 1;

                Imgproc.GaussianBlur(down512p2, down5122, new Size(GlobalVars.txt_py2_g, GlobalVars.txt_py2_g), GlobalVars.txt_py2_g);
                val2 = GlobalVars.txt_py2_w / 10.0f;
                Core.addWeighted(down512p2, (1.0f + val2), down5122, -1.0f * val2, 0.0, down512p2);


                down512p2.convertTo(down512p2, CvType.CV_32FC1);
                Imgproc.pyrUp(down512p2, matorg2);
                if (GlobalVars.lap1024) { // Lap For 1024
                    if (GlobalVars.scaled1024) {// downscaling
                        // Here pyrDown from 512x512 yields 256x256, matching this preset.
                        Mat lap256 = new Mat(256, 256, CvType.CV_32FC1);
                        Imgproc.pyrDown(lap10242, lap256);
                        Imgproc.pyrUp(lap256, lap10242);
                        lap256.release();
                    }
                    val2 = GlobalVars.txt_lap1024 / 10.0f;
                    Core.addWeighted(matorg2, 1.0, lap10242, val2, 0.0, matorg2);//Laplacian  Mat format
                }
                matorg2.convertTo(matorg2, CvType.CV_8UC1);
                if (GlobalVars.chk_1024) { // denoise at full resolution
                    Mat temp = matorg2.clone();
                    Photo.fastNlMeansDenoising(temp, matorg2, GlobalVars.txt_py3_h, GlobalVars.txt_py3_tw, GlobalVars.txt_py3_sw);
                    temp.release();
                }
                matorg2.convertTo(matorg2, CvType.CV_8UC1);
                if (GlobalVars.txt_py3_g < 1 || GlobalVars.txt_py3_g % 2 == 0)
                    GlobalVars.txt_py3_g += 1;
                Imgproc.GaussianBlur(matorg2, up2, new Size(GlobalVars.txt_py3_g, GlobalVars.txt_py3_g), GlobalVars.txt_py3_g);
                val2 = GlobalVars.txt_py3_w / 10.0f;
                Core.addWeighted(matorg2, (1.0f + val2), up2,  -1.0f * val2, 0.0, matorg2);
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        Mat tempmat = new Mat();
        // GRAY2BGRA produces four channels with equal color values, so channel order does not
        // matter when the bitmap reads them as RGBA.
        Imgproc.cvtColor(matorg2, tempmat, Imgproc.COLOR_GRAY2BGRA);

        Utils.matToBitmap(tempmat, tempBitmap);

        // The overlay is drawn before encoding, so the saved DICOM and JPEG both include the scale
        // and text.
        DrawLayout(tempBitmap,InfoString,PatientString);

        tempmat.release();
        Mat mat = new Mat();
        Utils.bitmapToMat(tempBitmap,mat);
        Mat mat1 = new Mat();
        Imgproc.cvtColor(mat, mat1, Imgproc.COLOR_RGBA2RGB);
        byte[] data2 = new byte[(int)(mat1.total()*mat1.channels())];
        mat1.get(0, 0, data2);
        mat.release();
        mat1.release();
        //  end convert

        if(patientInfo != null)
        {
            //save as jpg & save to dicom path
            Log.e("TimeCheck"," RenderWriteDicom");

            // The ratio on this path has no GlobalVars.scale term: a depth of 10 gives 10/340 ≈
            // 0.0294.
            int w = DEFINE.IMAGE_SIZE ;
            int h = DEFINE.IMAGE_SIZE ;

            File dcmFile = new File(GlobalVars.DicomDirPath+patientInfo.getStudyID());
            boolean issndcm=false;
            if (dcmFile.exists()&&dcmFile.isFile())
            {
                String org_path = GlobalVars.DicomDirPath+patientInfo.getStudyID();
                Log.e("TimeCheck"," dcmFile EXIST:"+org_path);
                File in_file = new File(org_path);
                Log.e("TimeCheck"," dcmFile Size:"+ in_file.length());
                Log.e("TimeCheck"," dcmFile read:"+dcmFile.canRead() + " write:"+dcmFile.canWrite());
                dcmFile.setReadable(true);
                dcmFile.setWritable(true);
                retSendItem = GlobalVars.jni.DicomSaveWorkItem(data2, GlobalVars.DicomDirPath,org_path,issndcm ,w,h,(float)GlobalVars.depth / totlen);

                //item send setting
                if(retSendItem != null) {
                    retSendItem.setStatus("false");
                    retSendItem.setSnapId(SnapId);
                    GlobalVars.dao.createSendlist(retSendItem);
                }

                if(retSendItem == null)
                    Log.e("TimeCheck" , " sendItem null 1");

                // The JPEG is written at 512x512 regardless of IMAGE_SIZE, and the save recycles
                // tempBitmap.
                SaveBitmapToFileCacheTemp(tempBitmap,DirPath,512,512);

            } else {
                Log.e("TimeCheck", " dcmFile NULL");
                String retPath = GlobalVars.CreateStudyInfo(patientInfo);

                retSendItem = GlobalVars.jni.DicomSaveWorkItem(data2, GlobalVars.DicomDirPath,retPath,issndcm,w,h,(float)GlobalVars.depth / totlen);

                //item send setting
                if(retSendItem != null) {
                    retSendItem.setStatus("false");
                    retSendItem.setSnapId(SnapId);
                    GlobalVars.dao.createSendlist(retSendItem);
                }
                if(retSendItem == null)
                    Log.e("TimeCheck" , " sendItem null 2");
                SaveBitmapToFileCacheTemp(tempBitmap,DirPath,512,512);

            }

        }
        return retSendItem;
    }

    /**
     * Writes mbitmap as a quality-100 JPEG at DirPath + SnapName + ".jpg", scaled to dw x dh
     * without filtering. DirPath is concatenated directly, so it needs a trailing separator.
     * mbitmap ends recycled once scaling succeeds: directly when a copy was made, or through bm
     * when createScaledBitmap returned the same bitmap.
     */
    private void SaveBitmapToFileCacheTemp(Bitmap mbitmap, String DirPath,int dw,int dh) {
        Bitmap bm = Bitmap.createScaledBitmap(mbitmap,dw,dh,false);
        if(bm != mbitmap)
            mbitmap.recycle();
        OutputStream out = null;

        try {
            String strFilePath = DirPath+SnapName + ".jpg";
            File fileCacheItem = new File(strFilePath);
            // createNewFile returns false for an existing file. The stream then truncates it, so
            // an earlier snapshot with the same name is overwritten.
            fileCacheItem.createNewFile();

            out = new FileOutputStream(fileCacheItem);

            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
            jpgPath = strFilePath;
        } catch (Exception e) {
            Log.e("TimeCheck","isSaveResult: FAIL");
            e.printStackTrace();
        } finally {
            try {
                if (out != null)
                    out.close();
                bm.recycle();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Allocates every reusable Mat. The first set is sized from GlobalVars.lines and samples at
     * full, half and quarter size; the second is fixed at 512, 256 and 128 px for the decoded
     * image. Float Mats hold pyramid levels and Laplacians, and 8-bit Mats hold images passed to
     * denoising. Init also creates tempBitmap as an IMAGE_SIZE square, plus the overlay paint and
     * the marker.
     */
    public void Init()
    {
        lap1024 = new Mat(GlobalVars.lines,GlobalVars.samples,CvType.CV_32FC1);
        down512 = new Mat(GlobalVars.lines/2,GlobalVars.samples/2,CvType.CV_32FC1);
        down512p = new Mat(GlobalVars.lines/2,GlobalVars.samples/2,CvType.CV_32FC1);
        up1024 = new Mat(GlobalVars.lines,GlobalVars.samples,CvType.CV_32FC1);
        lap512 = new Mat(GlobalVars.lines/2,GlobalVars.samples/2,CvType.CV_32FC1);
        down256 = new Mat(GlobalVars.lines/4,GlobalVars.samples/4,CvType.CV_32FC1);
        down256p = new Mat(GlobalVars.lines/4,GlobalVars.samples/4,CvType.CV_32FC1);
        up512 = new Mat(GlobalVars.lines/2,GlobalVars.samples/2,CvType.CV_32FC1);
        matorg = new Mat(GlobalVars.lines,GlobalVars.samples,CvType.CV_8UC1);
        before = new Mat(GlobalVars.lines,GlobalVars.samples,CvType.CV_8UC1);
        down = new Mat(GlobalVars.lines/2,GlobalVars.samples/2,CvType.CV_8UC1);
        up = new Mat(GlobalVars.lines,GlobalVars.samples,CvType.CV_8UC1);
        //  512 * 512 initiation
        lap10242 = new Mat(512,512,CvType.CV_32FC1);
        down5122 = new Mat(256,256, CvType.CV_32FC1);
        down512p2 = new Mat(256,256,CvType.CV_32FC1);
        up10242 = new Mat(512, 512, CvType.CV_32FC1);
        lap5122 = new Mat(256,256,CvType.CV_32FC1);
        down2562 = new Mat(128,128,CvType.CV_32FC1);
        down256p2 = new Mat(128,128,CvType.CV_32FC1);
        up5122 = new Mat(256 ,256, CvType.CV_32FC1);
        matorg2 = new Mat(512,512,CvType.CV_8UC1);
        down2 = new Mat(256,256,CvType.CV_8UC1);
        up2 = new Mat(512,512,CvType.CV_8UC1);

        paint = new Paint();
        paint.setFilterBitmap(true);

        tempBitmap = Bitmap.createBitmap(DEFINE.IMAGE_SIZE,DEFINE.IMAGE_SIZE, Bitmap.Config.ARGB_8888);
        mPaint = new Paint();

        int color = Color.argb(178,255,255,255);
        mPaint.setColor(color);
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);

        // The marker is a dark red filled circle with gray "HC". The text size is 30/6*3 = 15
        // under integer division, and the text is centred horizontally by its measured width.
        marker = Bitmap.createBitmap(30,30,Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(marker);
        RectF rect = new RectF(0.f,0.f,cv.getWidth(),cv.getHeight());

        Paint p = new Paint();
        p.setStrokeWidth(1);
        p.setColor(0xffffffff);
        p.setAntiAlias(true);
        p.setDither(true);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setColor(Color.rgb(150,0,0));
        cv.drawOval(rect,p);
        p.setColor(Color.rgb(200,200,200));
        p.setTextSize(cv.getHeight()/6*3);
        float txtwidth = p.measureText("HC");
        // The baseline sits txtwidth/2 above the bottom edge, so the vertical position depends on
        // the text width.
        cv.drawText("HC",cv.getWidth()/2-txtwidth/2,cv.getHeight()-(txtwidth/2),p);

    }
    /**
     * Releases both Mat sets and leaves bitmaps alone. After this, Render must not be called on
     * this converter.
     */
    public void Finish()
    {
        // mat release
        {
            lap1024.release();
            down512.release();
            down512p.release();
            up1024.release();
            lap512.release();
            down256.release();
            down256p.release();
            up512.release();
            matorg.release();
            before.release();
            down.release();
            up.release();
            //  512 * 512 initiation
            lap10242.release();
            down5122.release();
            down512p2.release();
            up10242.release();
            lap5122.release();
            down2562.release();
            down256p2.release();
            up5122.release();
            matorg2.release();
            down2.release();
            up2.release();

        }
    }

    //mats declare
    Mat lap1024;
    Mat down512;
    Mat down512p;
    Mat up1024;
    Mat lap512;
    Mat down256;
    Mat up512;
    Mat down256p;
    Mat matorg;
    Mat before;
    Mat down;
    Mat up;
    //  512 * 512 initiation
    Mat lap10242;
    /**
     * Second set, fixed for the decoded 512x512 image; ReInitMats never resizes it.
     */
    Mat down5122;
    Mat down512p2;
    Mat up10242;
    Mat lap5122;
    Mat down2562;
    Mat down256p2;
    Mat up5122;
    Mat matorg2;
    Mat down2;
    Mat up2;

    String InfoString;
    String PatientString;
    String SnapId;
    /**
     * Shared output bitmap: Render draws into it, and MakeDCM replaces it with its scaled copy.
     */
    Bitmap tempBitmap;
    Bitmap logo;

    String DirPath;
    String SnapName;
    PatientInformation patientInfo;
    /**
     * Releases and reallocates only the full-resolution set at the given frame size, using the
     * same half and quarter ratios as Init. It is synchronized on the converter, so concurrent
     * calls to it run one after another.
     */
    public synchronized void ReInitMats(int lines,int samples)
    {
        Log.e("TimeCheck"," ReInit MAts ");

        lap1024.release();
        down512.release();
        down512p.release();
        up1024.release();
        lap512.release();
        down256.release();
        down256p.release();
        up512.release();
        matorg.release();
        before.release();
        down.release();
        up.release();
        lap1024 = new Mat(lines,samples,CvType.CV_32FC1);
        down512 = new Mat(lines/2,samples/2,CvType.CV_32FC1);
        down512p = new Mat(lines/2,samples/2,CvType.CV_32FC1);
        up1024 = new Mat(lines,samples,CvType.CV_32FC1);
        lap512 = new Mat(lines/2,samples/2,CvType.CV_32FC1);
        down256 = new Mat(lines/4,samples/4,CvType.CV_32FC1);
        down256p = new Mat(lines/4,samples/4,CvType.CV_32FC1);
        up512 = new Mat(lines/2,samples/2,CvType.CV_32FC1);
        matorg = new Mat(lines,samples,CvType.CV_8UC1);
        before = new Mat(lines,samples,CvType.CV_8UC1);
        down = new Mat(lines/2,samples/2,CvType.CV_8UC1);
        up = new Mat(lines,samples,CvType.CV_8UC1);
    }

    /**
     * Draws a vertical depth scale in the right tenth of the bitmap, starting 87 px from the top
     * and covering totlen px for the whole depth. It then draws the info and patient text and the
     * marker.
     */
    public void DrawLayout(Bitmap renderBitmap,String InfoString,String PatientString)
    {
        Canvas cv = new Canvas(renderBitmap);
        float startx,endx,starty,width;
        float val;
        float inc;
        // Loop index i counts tenths of a depth unit, and each step is val pixels. A depth of 10
        // gives val = 340/10/10 = 3.4 and 100 steps, so the scale runs from y 87 to 427.
        val = (totlen/(float)GlobalVars.depth)/10;
        starty = 87;
        // depth scale is drawn along the right edge
        width = renderBitmap.getWidth()*0.1f;
        endx = renderBitmap.getWidth();
        startx = endx - width;

        float settext = 12.0f;
        mPaint.setTextSize(settext);
        mPaint.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.NORMAL));
        mPaint.setStrokeWidth(2.0f);
        cv.drawLine(startx+(width/8),starty,endx,starty,mPaint);
        int c = 0;

        inc = val;
        for(float i = 1.0f ; i <= GlobalVars.depth * 10.0 ; i++)
        {
            // Each whole unit (every 10 steps) gets a line from mid-width and a "cm" label half a
            // step above it; the last unit gets a longer line starting at width/8. c counts the
            // whole units reached so far.
            if((i % 10) == 0)
            {
                c++;
                if(i == GlobalVars.depth * 10.0)
                { // Last
                    if(i == GlobalVars.depth * 10.0)
                        cv.drawLine(startx+(width/8),starty+ (i*inc),endx, starty+(i*inc),mPaint );
                    else
                        cv.drawLine(startx+(width/6),starty+ (i*inc),endx, starty+(i*inc),mPaint );

                }
                else {
                    cv.drawLine(startx + (width / 2), starty + (i * inc), endx, starty + (i * inc), mPaint);
                }

                cv.drawText((int)(i / 10)+"cm",startx+(width/8),starty+(i*inc)-inc/2,mPaint);
                // The focus arrow is a 24 px tall triangle pointing right, drawn at the unit equal
                // to GlobalVars.fl.
                if (c == GlobalVars.fl )
                {
                    // FL ARROW
                    if(GlobalVars.fl >= GlobalVars.depth)
                    {
                        // This is reached only when fl equals the full depth. fl is written back
                        // as depth-1, and the arrow is raised by half a unit (5 steps) so it stays
                        // inside the scale.
                        GlobalVars.fl = (int)( GlobalVars.depth -1);
                        Path mPath = new Path();
                        mPath.moveTo(startx,starty + (i*inc) + 12-5*val);
                        mPath.lineTo(startx,starty + (i*inc) - 12-5*val);
                        mPath.lineTo(startx+ (width/8),starty + (i*inc)-5*val);
                        mPath.lineTo(startx,starty + (i*inc) + 12-5*val);
                        mPath.close();
                        Paint p = new Paint();
                        p.setAntiAlias(true);
                        p.setDither(true);
                        int color = Color.argb(178,255,255,255);
                        p.setColor(color);
                        cv.drawPath(mPath, p);

                    }else {
                        Path mPath = new Path();
                        mPath.moveTo(startx, starty + (i * inc) + 12);
                        mPath.lineTo(startx, starty + (i * inc) - 12);
                        mPath.lineTo(startx + (width / 8), starty + (i * inc));
                        mPath.lineTo(startx, starty + (i * inc) + 12);
                        mPath.close();
                        Paint p = new Paint();
                        int color = Color.argb(178,255,255,255);
                        p.setColor(color);
                        cv.drawPath(mPath, p);
                    }
                }
            }
            // Short ticks at the right edge mark every second step that is not a whole unit.
            if((i % 2) == 0 && (i % 10) != 0)
            {
                cv.drawLine(endx-(width/8),starty + (i*inc),endx,starty+(i*inc),mPaint);
            }
        }


        // This gray stays on mPaint, so later calls draw the scale lines in gray rather than
        // Init's translucent white.
        mPaint.setColor(Color.rgb(180,180,180));
        mPaint.setTextSize(20);
        cv.drawText(InfoString,10,20,mPaint);
        mPaint.setTextSize(20);
        cv.drawText(PatientString,15,50,mPaint);
        // The marker follows the image orientation: top right when reversed, top left otherwise.
        if(GlobalVars.isReverse)
        {
            cv.drawBitmap(marker,endx-marker.getWidth() - 10, 70, mPaint);
        }
        else {
            cv.drawBitmap(marker,30,70,mPaint);
        }

    }

}

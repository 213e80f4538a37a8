package com.obbebex.hermionedroid_s3ph1r0th;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.obbebex.android.hermione.socket.packets.Packet;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.android.hermione.widget.TestScanView;

import java.util.ArrayList;

/**
 * Touch overlay above the scan image. One-finger taps place measurement handles and text labels,
 * double taps toggle zoom, drags pan the zoomed image or move the Doppler region of interest, and
 * two-finger moves feed the pinch detector.
 */
public class LineView extends FrameLayout {

	/**
	 * Position returned by getTextPos for a label, keyed by the EditText id in mapTextPos.
	 */
	class TextPos {
		float x;
		float y;
	}

	public float prex = 0f, prey = 0f, secx = 0f, secy = 0f;
	boolean isFirst = true;

	boolean isMoved = false;
	boolean isText = false, isAdd = false, isAddFirst = false, isFetal = false;
	boolean isArc = false, isAngle = false;
	int btnSize = 50;
	/**
	 * Half the handle size (25 for 50), used to centre a handle on the touch point.
	 */
	int half = btnSize / 2;
	float sx, sy;
	float lystartx = 0, lystarty = 0;
	
	int _fetalMode = 0;

	/**
	 * Counters used as map keys and view tallies; aCnt and lCnt advance only when a measurement is
	 * completed.
	 */
	int abCnt = 0, tbCnt = 0, bCnt = 0, tCnt = 0, aCnt = 0, lCnt = 0;

    ArrayList<Vertex> arVertex = new ArrayList<Vertex>();
    public SparseArray<ArcBtn> mapArcs = new SparseArray<ArcBtn>();
    public SparseArray<LineBtn> mapLines = new SparseArray<LineBtn>();
    public SparseArray<EditText> mapText = new SparseArray<EditText>();
    public SparseArray<Button> mapTextBtn = new SparseArray<Button>();
    SparseArray<LineBtn> mapLines_bak;
    public SparseIntArray mapTBtnId = new SparseIntArray();
    public SparseArray<TextPos> mapTextPos = new SparseArray<TextPos>();
    public class Vertex {
        float x; // horizontal position of vertex
        float y; // vertical position of vertex
        boolean draw; // true once the measurement segment is complete

        public Vertex(float x, float y, boolean draw) {
            this.x = x;
            this.y = y;
            this.draw = draw;
        }
    }


    InputMethodManager mgr;
    /**
     * -1 means nothing is selected.
     */
    int selID = -1, selTID = -1, selTBID = -1;

	long start, lastscaled;
    private ScaleGestureDetector mScaleDetector;
	public boolean isMulti = false;
	Button btnA;
	Button btnB;
	Button btnC;
	FrameLayout ly;
	TestScanView mScanImageView;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float absX = event.getX(), absY = event.getY();
		int dummyReturn = -1, touchCount = event.getPointerCount(), size;
		// Local copy of the line counter. The field is incremented on completion, so this copy
		// still names the line just finished until it is refreshed in the fetal pass.
		int lCnt = LineView.this.lCnt;
		try {
			if (touchCount == 1) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					// isFirst flips on every DOWN, so secx and secy are only refreshed on
					// alternate taps; the double-tap check measures against them.
					if (isFirst) {
						prex = event.getX();
						prey = event.getY();
						isFirst = false;
						secx = event.getX();
						secy = event.getY();
					} else {
						prex = event.getX();
						prey = event.getY();
						isFirst = true;
					}

					// The Doppler region is only grabbed while live and unzoomed, because the
					// touch is mapped with no zoom correction.
					if (GlobalVars.dopplerParam.isDoppler && GlobalVars.scale == 1.0
							&& GlobalVars.isLive) {

						float inx = event.getX() + GlobalVars.mesuremove_x;
						float iny = event.getY() + GlobalVars.mesuremove_y;
						// Normalised to 0..1 of the GL surface, e.g. x 250 with offset 0 on a
						// width of 1000 gives 0.25.
						float retx = inx / GlobalVars.glWidth;
						float rety = iny / GlobalVars.glHeight;
						dummyReturn = GlobalVars.jni.setDopplerParams(retx, rety,
								GlobalVars.dopplerParam.isDoppler, false,
								GlobalVars.dopplerParam.steer_degree)[0];
						// A first result of 1 means the touch hit the region, which arms the drag
						// handled in ACTION_MOVE.
						if (dummyReturn == 1) {
							GlobalVars.dopplerParam.isROIMoving = true;
						}

					}
					break;
				case MotionEvent.ACTION_UP:
					if (GlobalVars.dopplerParam.isDoppler && isMoved && GlobalVars.isLive) {
						isMoved = false;
						GlobalVars.dopplerParam.isROIMoving = false;
						// Sent on a background thread so the send and the 30 ms pause do not block
						// touch handling. The Doppler parameters always go before the focal
						// length.
						new Thread() {

							@Override
							public void run() {
								super.run();
								try {
									Packet packet = new Packet();
									packet.WriteDopplerParam();
									GlobalVars.controlSocket.SendData(packet.toByte());
									sleep(30);
									// Masking reads the byte depth as 0..255 instead of a negative
									// value.
									int rois = (int) (GlobalVars.dopplerParam.roi_start_depth & 0xff);
									int roie = (int) (GlobalVars.dopplerParam.roi_end_depth & 0xff);
									// Midpoint of the region in tenths, converted back to depth
									// units, with 0.5 added so the short cast rounds. E.g. 30..60
									// gives 45, so 4.5 + 0.5 = 5. The result is then clamped to
									// 1..depth-1.
									float focal = (rois + (roie - rois) / 2f)/10 + 0.5f;
									if (focal <= 0)
										focal = 1;
									else if (focal >= GlobalVars.depth)
										focal = (int) GlobalVars.depth - 1;

									Packet packet2 = new Packet();

									packet2.WriteFocalLength((short) focal);
									GlobalVars.controlSocket.SendData(packet2.toByte());
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}.start();

						mScanImageView.refresh();

						GlobalVars.scanHanlder.sendEmptyMessage(3);

					}

					// A measurement takes two UPs. The first puts both handles A and B on the
					// touch point, and the second moves B and completes it.
					if (isAdd && isAddFirst) {
						if (isArc) {
							btnA = ArcBtnAdd("A", true);
							btnB = ArcBtnAdd("B", false);

							FrameLayout.LayoutParams rel_btn = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.WRAP_CONTENT,
									FrameLayout.LayoutParams.WRAP_CONTENT);
							// Centres the handle on the touch, e.g. a touch at (100, 200) with a
							// handle of 50 gives margins (75, 175).
							rel_btn.leftMargin = (int) (absX - half);
							rel_btn.topMargin = (int) (absY - half);
							rel_btn.width = btnSize;
							rel_btn.height = btnSize;
							
							btnA.setLayoutParams(rel_btn);
							
							FrameLayout.LayoutParams rel_btn1 = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.WRAP_CONTENT,
									FrameLayout.LayoutParams.WRAP_CONTENT);
							rel_btn1.leftMargin = (int) (absX - half);
							rel_btn1.topMargin = (int) (absY - half);
							rel_btn1.width = btnSize;
							rel_btn1.height = btnSize;
							btnB.setLayoutParams(rel_btn1);
							
							arVertex.add(new Vertex(event.getX(), event.getY(), false));
			                sx = event.getX();
			                sy = event.getY();

		                    // Only A's position is stored now; B's is filled in by the second tap.
		                    ArcBtn lb = new ArcBtn(btnA, btnB);
		                    lb.pBtnA.bx = absX;
		                    lb.pBtnA.by = absY;
		                    mapArcs.put(aCnt, lb);
		                    selID = aCnt;
						} else {
							btnA = BtnAdd("A", true);
							btnB = BtnAdd("B", false);

							FrameLayout.LayoutParams rel_btn = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.WRAP_CONTENT,
									FrameLayout.LayoutParams.WRAP_CONTENT);
							rel_btn.leftMargin = (int) (absX - half);
							rel_btn.topMargin = (int) (absY - half);
							rel_btn.width = btnSize;
							rel_btn.height = btnSize;
							btnA.setLayoutParams(rel_btn);
							
							FrameLayout.LayoutParams rel_btn1 = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.WRAP_CONTENT,
									FrameLayout.LayoutParams.WRAP_CONTENT);
							rel_btn1.leftMargin = (int) (absX - half);
							rel_btn1.topMargin = (int) (absY - half);
							rel_btn1.width = btnSize;
							rel_btn1.height = btnSize;
							btnB.setLayoutParams(rel_btn1);
							
							arVertex.add(new Vertex(event.getX(), event.getY(), false));
			                // Line starts are truncated to whole pixels, arc starts are not.
			                sx = (int) event.getX(); 
			                sy = (int) event.getY();

		                    LineBtn lb = new LineBtn(btnA, btnB);
		                    lb.x = (int) event.getX();
		                    lb.y = (int) event.getY();
		                    lb.isAngleMode = isAngle;
		                    // Keyed by the current line count, which advances only when the second
		                    // tap completes this line.
		                    mapLines.put(lCnt, lb);
		                    selID = lCnt;
						}
						isAddFirst = false;
						// Leaving here skips the ScaleChange calls at the end of the UP handling.
						break;

					} else if (isText) {

		                Button btn = tBtnAdd();
		                EditText txt = AddText();
		                // Text views and their buttons are keyed by view id; mapTBtnId maps a
		                // button id to its text id.
		                selTID = txt.getId();
		                mapText.put(selTID, txt);
		                selTBID = btn.getId();
		                mapTextBtn.put(selTBID, btn);
		                mapTBtnId.put(selTBID, selTID);

						FrameLayout.LayoutParams rel_btn = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT);
						rel_btn.leftMargin = (int) (absX - half);
						rel_btn.topMargin = (int) (absY - half);
						rel_btn.width = btnSize;
						rel_btn.height = btnSize;
						btn.setLayoutParams(rel_btn);
						FrameLayout.LayoutParams rel_btn1;

						if (GlobalVars.density > 1)
							rel_btn1 = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.WRAP_CONTENT,
									FrameLayout.LayoutParams.WRAP_CONTENT);
						else
							rel_btn1 = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.WRAP_CONTENT,
									FrameLayout.LayoutParams.WRAP_CONTENT);
						// The label sits to the right of its button, e.g. with half 25 it is 20 px
						// right of the touch and 12 px above it.
						rel_btn1.leftMargin = (int) (absX + half * 0.8f);
						rel_btn1.topMargin = (int) (absY - half / 2);
						txt.setLayoutParams(rel_btn1);

		                TextPos pos = new TextPos();
		                float[] tpos = getTextPos(txt.getX(), txt.getY());
		                pos.x = (float) tpos[0];
		                pos.y = (float) tpos[1];
		                mapTextPos.put(selTID, pos);

						FrameLayout.LayoutParams rel_btn2 = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT);
						rel_btn2.leftMargin = (int) (absX - half);
						rel_btn2.topMargin = (int) (absY - half);
						rel_btn2.width = btnSize;
						rel_btn2.height = btnSize;

		                mapTextBtn.get(selTBID).setLayoutParams(rel_btn2);
						FrameLayout.LayoutParams rel_btn3;
						
						if (GlobalVars.density > 1)
							rel_btn3 = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.WRAP_CONTENT,
									FrameLayout.LayoutParams.WRAP_CONTENT);
						else
							rel_btn3 = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.WRAP_CONTENT,
									FrameLayout.LayoutParams.WRAP_CONTENT);
						rel_btn3.leftMargin = (int) (absX + half * 0.8f);
						rel_btn3.topMargin = (int) (absY - half / 2);

		                mapText.get(selTID).setLayoutParams(rel_btn3);
		                mapText.get(selTID).requestFocus();
						mgr.showSoftInput(mapText.get(selTID), InputMethodManager.SHOW_FORCED);

						// Request focus and the keyboard again once the text view has been posted
		                mapText.get(selTID).post(new Runnable() {
		                    @Override
		                    public void run() {
		                        mapText.get(selTID).requestFocus();
		                        mgr.showSoftInput(mapText.get(selTID),
		                                InputMethodManager.SHOW_FORCED);
		                    }
		                });

		                // Recomputed after the params are applied again, replacing the entry
		                // stored above.
		                TextPos pos1 = new TextPos();
		                tpos = getTextPos(mapText.get(selTID).getX(), mapText.get(selTID).getY());
		                pos1.x = (float) tpos[0];
		                pos1.y = (float) tpos[1];
		                mapTextPos.put(selTID, pos1);

		                tCnt++;
		                tbCnt++;
		                isText = false;
		                GlobalVars.scanHanlder.sendEmptyMessage(12349);
		                break;
					}
					else if (isAdd && !isAddFirst) {
						if (isArc) {

		                    ArcBtn arcv = mapArcs.get(aCnt);
		                    selID = aCnt;
		                    arcv.pBtnB.bx = absX;
		                    arcv.pBtnB.by = absY;
		                    arcv.retVal = 0;
		                    // Straight-line pixel distance between A and B, e.g. offsets 30 and 40
		                    // give 50.
		                    arcv.cx = Math.abs(arcv.pBtnA.bx - arcv.pBtnB.bx);
		                    arcv.cy = Math.abs(arcv.pBtnA.by - arcv.pBtnB.by);
		                    arcv.retVal = Math.sqrt(arcv.cx * arcv.cx + arcv.cy * arcv.cy);
		                    arcv.retVal =  Math.abs(arcv.retVal);

							FrameLayout.LayoutParams rel_btn = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.WRAP_CONTENT,
									FrameLayout.LayoutParams.WRAP_CONTENT);
							rel_btn.leftMargin = (int) (event.getX() - half);
							rel_btn.topMargin = (int) (event.getY() - half);
							rel_btn.width = btnSize;
							rel_btn.height = btnSize;
						
		                    arcv.btnB.setLayoutParams(rel_btn);
		                    arcv.pBtnB.bx = event.getX();
		                    arcv.pBtnB.by = event.getY();
		                    
		                    arVertex.clear();
						    arVertex.add(new Vertex(sx, sy, true));
			                arVertex.add(new Vertex(event.getX(), event.getY(), true));					    

							// C, D and E are stacked at the midpoint of A and B. With a handle of
							// 50 and the midpoint at (50, 50), C's top margin is 25, D's is 0
							// (directly above C) and E's is 50.
							mapArcs.get(aCnt).AddbtnC(ArcBtnAdd("C", false),  ArcBtnAdd("D", false),  ArcBtnAdd("E", false), aCnt);
							FrameLayout.LayoutParams rel_btn1 = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.WRAP_CONTENT,
									FrameLayout.LayoutParams.WRAP_CONTENT);
							rel_btn1.leftMargin = (int) ((sx + event.getX()) / 2f - half);
							rel_btn1.topMargin = (int) ((sy + event.getY()) / 2f - half);
							rel_btn1.width = btnSize;
							rel_btn1.height = btnSize;
		                    mapArcs.get(aCnt).btnC.setLayoutParams(rel_btn1);
		                    mapArcs.get(aCnt).pBtnB.bx = event.getX();
		                    mapArcs.get(aCnt).pBtnB.by = event.getY();
		                    
		                    mapArcs.get(aCnt).lpC = rel_btn1;
		                    

							FrameLayout.LayoutParams rel_btn2 = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.WRAP_CONTENT,
									FrameLayout.LayoutParams.WRAP_CONTENT);

							rel_btn2.leftMargin = (int) ((sx + event.getX()) / 2f - half);
							rel_btn2.topMargin = (int) ((sy + event.getY()) / 2f - btnSize);
							rel_btn2.width = btnSize;
							rel_btn2.height = btnSize;
							mapArcs.get(aCnt).btnD.setLayoutParams(rel_btn2);
		                    mapArcs.get(aCnt).lpD = rel_btn2;
		                    
							FrameLayout.LayoutParams rel_btn3 = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.WRAP_CONTENT,
									FrameLayout.LayoutParams.WRAP_CONTENT);

							rel_btn3.leftMargin = (int) ((sx + event.getX()) / 2f - half);
							rel_btn3.topMargin = (int) ((sy + event.getY()) / 2f + half);
							rel_btn3.width = btnSize;
							rel_btn3.height = btnSize;
		                    mapArcs.get(aCnt).btnE.setLayoutParams(rel_btn3);
		                    mapArcs.get(aCnt).lpE = rel_btn3;

		                    // Green marks a completed measurement.
		                    mapArcs.get(aCnt).setColor(0xFF00FF00);
		                    mapArcs.get(aCnt).isComplete = true;

		                    GlobalVars.scanHanlder.sendEmptyMessage(12348);

							// Keeps one arc per fetal mode. All arcs already tagged with this mode
							// lose their five buttons and their map entry, and then the new arc
							// takes the tag.
							if (isFetal) {
                                size = mapArcs.size();
                                lCnt = LineView.this.lCnt;

                                for (int i = 0; i < size; i++) {

                                    if (mapArcs.get(mapArcs.keyAt(i)).fetalMode == _fetalMode) {
                                        int id = mapArcs.get(mapArcs.keyAt(i)).getSelID();
                                        View btnA = mapArcs.get(id).btnA;
                                        ly.removeView(btnA);
                                        abCnt--;

                                        View btnB = mapArcs.get(id).btnB;
                                        ly.removeView(btnB);
                                        abCnt--;

                                        View btnC = mapArcs.get(id).btnC;
                                        ly.removeView(btnC);
                                        abCnt--;

                                        View btnD = mapArcs.get(id).btnD;
                                        ly.removeView(btnD);
                                        abCnt--;

                                        View btnE = mapArcs.get(id).btnE;
                                        ly.removeView(btnE);
                                        abCnt--;

                                        mapArcs.remove(id);
                                    }
                                }
                                mapArcs.get(aCnt).fetalMode = _fetalMode;
                            }

							// The next arc is stored under a fresh key.
							aCnt++;
							isAdd = false;
							isArc = true;
							isFetal = false;

						} else {

		                    LineBtn v = mapLines.get(lCnt);
		                    selID = lCnt;
		                    
		                    // Only a line begun by the first tap is completed.
		                    if(v != null){
		                    	v.x2 = event.getX();
		                    	v.y2 = event.getY();
		                        v.cx = Math.abs(v.x - v.x2);
		                        v.cy = Math.abs(v.y - v.y2);
			                    v.retVal = Math.sqrt(v.cx * v.cx + v.cy * v.cy);
			                    v.retVal =  Math.abs(v.retVal);
	
			                    Log.e("TimeCheck", "normal");
		                    
								FrameLayout.LayoutParams rel_btn = new FrameLayout.LayoutParams(
										FrameLayout.LayoutParams.WRAP_CONTENT,
										FrameLayout.LayoutParams.WRAP_CONTENT);
								rel_btn.leftMargin = (int) (event.getX() - half);
								rel_btn.topMargin = (int) (event.getY() - half);
								rel_btn.width = btnSize;
								rel_btn.height = btnSize;
								
			                    v.btnB.setLayoutParams(rel_btn);
			                    v.x2 = event.getX();
			                    v.y2 = event.getY();

							    arVertex.clear();
							    arVertex.add(new Vertex(sx, sy, true));
				                arVertex.add(new Vertex(event.getX(), event.getY(), true));
	
	
								v.AddbtnC(BtnAdd("C", false), lCnt);
								
								FrameLayout.LayoutParams rel_btn1 = new FrameLayout.LayoutParams(
										FrameLayout.LayoutParams.WRAP_CONTENT,
										FrameLayout.LayoutParams.WRAP_CONTENT);
								rel_btn1.leftMargin = (int) ((sx + event.getX()) / 2f) - half;
								rel_btn1.topMargin = (int) ((sy + event.getY()) / 2f) - half;
								rel_btn1.width = btnSize;
								rel_btn1.height = btnSize;
			                    v.btnC.setLayoutParams(rel_btn1);
			                    mapLines.get(lCnt).lpC = rel_btn1;
			                    v.x3 = (sx + event.getX()) / 2f;
			                    v.y3 = (sy + event.getY()) / 2f;
			                    v.x2 = event.getX();
			                    v.y2 = event.getY();
			
			                    v.setColor(0xFF00FF00);
			                    v.isComplete = true;
		
								// Copy of the end points as they were when the line was completed.
								v.nx = v.x;
		                        v.ny = v.y;
		                        v.nx2 = v.x2;
		                        v.ny2 = v.y2;
			
				                LineView.this.lCnt++;
				                isAdd = false;
	                            GlobalVars.scanHanlder.sendEmptyMessage(12347);

		                    
		                    }
	                        // Same one-per-mode rule as for arcs, removing three buttons per
	                        // replaced line.
	                        if (isFetal) {

                                size = mapLines.size();
                                lCnt = LineView.this.lCnt;

                                for (int i = 0; i < size; i++) {

                                    if (mapLines.get(mapLines.keyAt(i)).fetalMode == _fetalMode) {
                                        int id = mapLines.get(mapLines.keyAt(i)).getSelID();
                                        View btnA = mapLines.get(id).btnA;
                                        ly.removeView(btnA);
                                        bCnt--;

                                        View btnB = mapLines.get(id).btnB;
                                        ly.removeView(btnB);
                                        bCnt--;

                                        View btnC = mapLines.get(id).btnC;
                                        ly.removeView(btnC);
                                        bCnt--;

                                        mapLines.remove(id);
                                    }
                                }
                                v.fetalMode = _fetalMode;
                            }
	    					isAdd = false;
	    					isFetal = false;
	    					
						}

		                // This shares the same map instance, so later changes to mapLines show
		                // through it.
		                mapLines_bak = mapLines;
		                
		                isAngle = false;
		                break;

					} else if(isMulti){
						isMulti = false;
						Log.v("TimeCheck", " MULTI UP ");
						mScaleDetector.onTouchEvent(event);

			        } else {

						float px = event.getX() ;
						float py = event.getY() ;


						long cX = System.currentTimeMillis() - start;

						// A second quick tap near the first one toggles the zoom
						if (cX < 400f && Math.abs(px) - Math.abs(secx) < 80
								&& Math.abs(py) - Math.abs(secy) < 80 &&  System.currentTimeMillis() - lastscaled > 200) {

						if(!GlobalVars.isZoomed ){	
	
								GlobalVars.isZoomed = true;
								// Zoom always jumps to 2 plus the extra scale; a second double tap
								// restores the original scale.
								mScanImageView.mScaleFactor  = 2.0f + GlobalVars.extScale;
								GlobalVars.scale = 2.0f + GlobalVars.extScale;
	
								GlobalVars.mx += (px - secx);
								GlobalVars.my += (py - secy);
	
								GlobalVars.fx = px; GlobalVars.fy = py;
								mScanImageView.fx = px;
								mScanImageView.fy = py;
	
								secx = px - lystartx;
								secy = py - lystarty;
								
		                        mScanImageView.isScaled = true;
		                        mScanImageView.isScaling = false;

								mScaleDetector.onTouchEvent(event);
								mScanImageView.setFocusGap(px - prex + lystartx, py - prey + lystarty);
								for (int i = 0; i < 3; i++) {
									ScaleChangePost();
									ScaleChange();
								}
								
								
							} else {
								GlobalVars.isZoomed = false;
								
								mScanImageView.restoreScale(true);
	
								for (int i = 0; i < 3; i++) {
									ScaleChangePost();
									ScaleChange();
								}
								this.ViewInvalidate();
								Log.v("TimeCheck", " sINGLE restore");
								
							}
							lastscaled = System.currentTimeMillis();
						}
						
						// Start time for the next double-tap check.
						start = System.currentTimeMillis();
						this.clearFocus();
						ly.clearFocus();
					}
					
					ScaleChangePost();
					ScaleChange();
					break;
				case MotionEvent.ACTION_MOVE:
					if (mScanImageView.isScaled && !mScanImageView.isScaling) {
						// prex and prey are updated on every move, so each pan step adds only the
						// delta since the previous event.
						mScanImageView.setFocusGap(event.getX() - prex, event.getY() - prey);
						GlobalVars.mx += (event.getX() - prex);
						GlobalVars.my += (event.getY() - prey);
						prex = event.getX();
						prey = event.getY();
					} 
					
					if (GlobalVars.dopplerParam.isDoppler && GlobalVars.scale == 1.0
							&& GlobalVars.dopplerParam.isROIMoving && GlobalVars.isLive) {
						int[] ret;
						float inx = event.getX() + GlobalVars.mesuremove_x;
						float iny = event.getY() + GlobalVars.mesuremove_y;
						float retx = inx / GlobalVars.glWidth;
						float rety = iny / GlobalVars.glHeight;
						ret = GlobalVars.jni.setDopplerParams(retx, rety,
								GlobalVars.dopplerParam.isDoppler, true, GlobalVars.dopplerParam.steer_degree);
						if (ret[0] == 1) {
							GlobalVars.dopplerParam.roix = retx;
						}
						GlobalVars.dopplerParam.roiy = rety;

						isMoved = true;
						GlobalVars.dopplerParam.isROIMoving = true;

						// The region keeps its width in scanlines while its start follows the
						// touch.
						int roi_width = GlobalVars.dopplerParam.roi_end_scanline - GlobalVars.dopplerParam.roi_start_scanline;
						GlobalVars.dopplerParam.roi_start_scanline = (byte) ret[1];
						GlobalVars.dopplerParam.roi_end_scanline = (byte) (GlobalVars.dopplerParam.roi_start_scanline + roi_width);

						// If the end goes past 127, both edges shift back one, e.g. start 120 with
						// width 8 moves from 120..128 to 119..127.
						if((GlobalVars.dopplerParam.roi_end_scanline & 0xff) > 127){
							GlobalVars.dopplerParam.roi_start_scanline = (byte) (GlobalVars.dopplerParam.roi_start_scanline - 1);
							GlobalVars.dopplerParam.roi_end_scanline = (byte) (GlobalVars.dopplerParam.roi_end_scanline - 1);
						}


						// The sample index becomes depth units times 10, e.g. 512 samples over
						// depth 16 is 32 per unit, so index 96 gives 30.
						float startDepth =  ret[2] / ((float) GlobalVars.samples / (float) GlobalVars.depth) * 10f;
						float depthGap = GlobalVars.dopplerParam.roi_end_depth - GlobalVars.dopplerParam.roi_start_depth;
						GlobalVars.dopplerParam.roi_start_depth = (byte) startDepth;
						GlobalVars.dopplerParam.roi_end_depth = (byte) (startDepth + depthGap);

						// Near the top the region snaps to the start. Size 0 or 1 uses a 0..20
						// band, and size 2 uses 0..maxDoppDepth. The comparisons are on signed
						// bytes.
						if (GlobalVars.dopplerParam.roi_end_depth < 20f && (GlobalVars.dopplerParam.roi_size == 1 || GlobalVars.dopplerParam.roi_size == 0) ){
							GlobalVars.dopplerParam.roi_start_depth = 0;
							GlobalVars.dopplerParam.roi_end_depth = 20;
						}else if(GlobalVars.dopplerParam.roi_end_depth < (byte) GlobalVars.dopplerParam.maxDoppDepth && GlobalVars.dopplerParam.roi_size == 2) {
							GlobalVars.dopplerParam.roi_start_depth = 0;
							GlobalVars.dopplerParam.roi_end_depth = (byte) GlobalVars.dopplerParam.maxDoppDepth;
						}

						// For size 2 at steer 2, deep positions are pinned to the 35..65 band.
						if (GlobalVars.dopplerParam.roi_size == 2 && GlobalVars.dopplerParam.steer_degree == 2 && GlobalVars.dopplerParam.roi_end_depth >= 66) {
							GlobalVars.dopplerParam.roi_start_depth = 35;
							GlobalVars.dopplerParam.roi_end_depth = 65;
						}
						
						// The start is kept at 1 or more, and the end moves with it so the depth
						// gap is unchanged, e.g. 0..20 becomes 1..21.
						if (GlobalVars.dopplerParam.roi_start_depth < 1){
							GlobalVars.dopplerParam.roi_start_depth = 1;
							GlobalVars.dopplerParam.roi_end_depth += 1;;
						}

						GlobalVars.scanHanlder.sendEmptyMessage(3);

					}
					break;
				default:
					break;
				}
			} else if (touchCount == 2) {
				// getAction is compared without masking, so pointer down and up events, which
				// carry a pointer index, fall to default.
				switch   (event.getAction()){
				case MotionEvent. ACTION_UP:
					Log.v("TimeCheck", "multi ACTION UP ");
					mScanImageView.isScaled = true;
					mScaleDetector.onTouchEvent(event);
					break ;

				case MotionEvent. ACTION_MOVE:
					MotionEvent. PointerCoords pc[] = new MotionEvent.PointerCoords[] {
							new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };

					event.getPointerCoords(0, pc[0]);
					event.getPointerCoords(1, pc[1]);

					// Push the second pointer further away so the pinch scales faster
					pc[0].x = pc[0].x;
					pc[0].y = pc[0].y;
					// This triples the pointer gap, e.g. pointers at x 100 and 150 become 100 and
					// 250, so the detector sees three times the span change.
					pc[1].x = pc[1].x + (pc[1].x - pc[0].x)*2f;
					pc[1].y = pc[1].y + (pc[1].y - pc[0].y)*2f;

				    MotionEvent. PointerProperties pp[] = new MotionEvent.PointerProperties[] {
							new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };

					event.getPointerProperties(0, pp[0]);
					event.getPointerProperties(1, pp[1]);

				    MotionEvent ev2 = MotionEvent. obtain (event.getDownTime(), event.getEventTime(),
							 event .getAction(), event.getPointerCount(), pp , pc , event .getMetaState(), event .getButtonState(),
							 event .getXPrecision(), event .getYPrecision(), event .getDeviceId(), event .getEdgeFlags(),
							 event .getSource() , event .getFlags());

				    mScaleDetector.onTouchEvent(ev2);
					isMulti = true;
					break;

				default:
					break;
				}
			}
			// Runs after every event, including text placement. The request posted in that branch
			// shows the keyboard again afterwards.
			mgr.hideSoftInputFromWindow(LineView.this.getApplicationWindowToken(), 0);

			LineView.this.invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	};


}

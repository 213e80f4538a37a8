package com.obbebex.hermionedroid_s3ph1r0th;
import android.widget.FrameLayout;
import com.obbebex.android.hermione.utils.Log;

public class LineView extends FrameLayout {
	FrameLayout ly;

	public class ArcBtn {
		boolean isDorE = false;
		public PoinTs pBtnA;

		public PoinTs pBtnB;

		public PoinTs pBtnC;

		public PoinTs pBtnD;

		public PoinTs pBtnE;

		/**
		 * Clears isDorE and recomputes bx, by and pre_bx, pre_by for buttons A, B, D and E from
		 * their previous positions.
		 */
		public void setBtnPos() {
			isDorE = false;
			//by 등 위치
			pBtnA.nbx = pBtnA.bx;
			pBtnA.nby = pBtnA.by;
			pBtnA.npre_bx = pBtnA.bx;
			pBtnA.npre_bx = pBtnA.by;

			pBtnB.nbx = pBtnB.bx;
			pBtnB.nby = pBtnB.by;
			pBtnB.npre_bx = pBtnB.bx;
			pBtnB.npre_bx = pBtnB.by;

			pBtnC.nbx = pBtnC.bx;
			pBtnC.nby = pBtnC.by;
			pBtnC.npre_bx = pBtnC.bx;
			pBtnC.npre_bx = pBtnC.by;

			pBtnD.nbx = pBtnD.bx;
			pBtnD.nby = pBtnD.by;
			pBtnD.npre_bx = pBtnD.bx;
			pBtnD.npre_bx = pBtnD.by;

			pBtnE.nbx = pBtnE.bx;
			pBtnE.nby = pBtnE.by;
			pBtnE.npre_bx = pBtnE.bx;
			pBtnE.npre_bx = pBtnE.by;

			float w = ly.getWidth();
			float h = ly.getHeight();

			w = 512;
			h = 512;

			Log.e("TimeCheck", "setBtnPos    w:" + w + "  h:" + h);

			// Each offset from fx, fy is converted to a percent of the size scaled by this factor.
			// That percent is then mapped back onto the unscaled w, h.
			float fscale = GlobalVars.scale - GlobalVars.extScale;

			float fper[] = GlobalVars.getPositionToPercent(w * fscale, h
					* fscale, GlobalVars.fx - pBtnA.nbx, GlobalVars.fy
					- pBtnA.nby);
			fper = GlobalVars.getPercentToPosition(w, h, fper[0], fper[1]);

			// The position is rebuilt as fx, fy minus the converted offset. pre_bx and pre_by get
			// the same value.
			pBtnA.bx = fper[0] * -1 + GlobalVars.fx;
			pBtnA.by = fper[1] * -1 + GlobalVars.fy;
			pBtnA.pre_bx = fper[0] * -1 + GlobalVars.fx;
			pBtnA.pre_by = fper[1] * -1 + GlobalVars.fy;

			fper = GlobalVars.getPositionToPercent(w * fscale, h * fscale,
					GlobalVars.fx - pBtnB.nbx, GlobalVars.fy - pBtnB.nby);
			fper = GlobalVars.getPercentToPosition(w, h, fper[0], fper[1]);

			pBtnB.bx = fper[0] * -1 + GlobalVars.fx;
			pBtnB.by = fper[1] * -1 + GlobalVars.fy;
			pBtnB.pre_bx = fper[0] * -1 + GlobalVars.fx;
			pBtnB.pre_by = fper[1] * -1 + GlobalVars.fy;

			fper = GlobalVars.getPositionToPercent(w * fscale, h * fscale,
					GlobalVars.fx - pBtnD.nbx, GlobalVars.fy - pBtnD.nby);
			fper = GlobalVars.getPercentToPosition(w, h, fper[0], fper[1]);

			pBtnD.bx = fper[0] * -1 + GlobalVars.fx;
			pBtnD.by = fper[1] * -1 + GlobalVars.fy;
			pBtnD.pre_bx = fper[0] * -1 + GlobalVars.fx;
			pBtnD.pre_by = fper[1] * -1 + GlobalVars.fy;

			fper = GlobalVars.getPositionToPercent(w * fscale, h * fscale,
					GlobalVars.fx - pBtnE.nbx, GlobalVars.fy - pBtnE.nby);
			fper = GlobalVars.getPercentToPosition(w, h, fper[0], fper[1]);

			pBtnE.bx = fper[0] * -1 + GlobalVars.fx;
			pBtnE.by = fper[1] * -1 + GlobalVars.fy;
			pBtnE.pre_bx = fper[0] * -1 + GlobalVars.fx;
			pBtnE.pre_by = fper[1] * -1 + GlobalVars.fy;
		}

	}

}

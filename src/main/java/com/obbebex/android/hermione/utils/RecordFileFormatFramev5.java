/*
 * Plain mutable holder for one recorded frame's description in the version-5 record format: data
 * info, frame geometry and scan control settings. The nested classes are inner, not static, so
 * each must be created through an enclosing instance, as the field initializers do.
 */
package com.obbebex.android.hermione.utils;

public class RecordFileFormatFramev5 {

    public Info Info = new Info();
    public Frame Frame = new Frame();
    public Control Control = new Control();

    public class Info{
        public int DataUnit;
        public long DataSize;
        public long TimeStamp;
    }

    public class Frame{
        public int Width;
        public int Height;
        public int SampleLineCount;
        public int ScanLineCount;
        public int Type;
    }

    public class Control{
        public float Depth;
        public int DR;
        public int Cprf;
        public int FocalLength;
        public int BThreshold;
        public int SteerAngle;
        public int Gain;
        public int Reverse;
        /**
         * Left null until assigned; no length is set here.
         */
        public int[] TGC;
        public ROI ROI = new ROI();
    }

    public class ROI{
        public int Size;
        public Frame Frame = new Frame();
        public PixelFrame PixelFrame = new PixelFrame();

        /**
         * Shadows the outer Frame type inside ROI and holds only coordinates.
         */
        public class Frame{
            public int startX;
            public int startY;
            public int endX;
            public int endY;
        }

        public class PixelFrame{
            public int startX;
            public int startY;
            public int endX;
            public int endY;
        }
    }

}

/*
 * Plain mutable holder for a version-5 record file header: file, DICOM, patient, organization and
 * probe info, screen adjustment, image filter and a list of measurements. Every nested class is
 * inner, so instances must come from an enclosing header, as the field initializers do; string
 * fields start out null.
 */
package com.obbebex.android.hermione.utils;

import java.util.ArrayList;

public class RecordFileFormatHeaderv5 {

    public Info Info = new Info();
    public ScreenAdjust ScreenAdjust = new ScreenAdjust();
    public ImageFilter ImageFilter = new ImageFilter();
    /**
     * Starts empty and keeps insertion order.
     */
    public ArrayList<Measures> Measures = new ArrayList<>();

    /**
     * Scratch measurement; because ArrayList stores references, a measurement added to the list
     * keeps reflecting changes made through mobj until mobj is replaced.
     */
    public Measures mobj = new Measures();


    public class Info{
        public FileInfo File = new FileInfo();
        public DICOMInfo DICOM = new DICOMInfo();
        public PatientInfo Patient = new PatientInfo();
        public OrganizationInfo Organization = new OrganizationInfo();
        public ProbeInfo Probe = new ProbeInfo();
    }

    public class FileInfo{
        public int Type;
        public long DataSize;
        public long CreatedDate;
        public long PlayTime;
        public int Preset;
    }

    public class DICOMInfo{
        public String SeriesNo;
        public String StudyUID;
        public String SeriesUID;
        public long DataLength;
    }

    public class PatientInfo{
        public String ID;
        public String Name;
        public String Note;
        public String Operator;
        public int Sex;
        public long Birthday;
        public long LMP;
        public int Height;
        public int Weight;
        public String ProfileImage;
    }

    public class OrganizationInfo{
        public String Name;
    }

    public class ProbeInfo{
        public int Type;
        public int ScanLineCount;
        public int SampleLineCount;
    }

    public class ScreenAdjust{
        public ViewPoint ViewPoint = new ViewPoint();
        public int Brightness;
        public float Contrast;
        public float Scale;
        public int GraymapIdx;
    }

    public class ViewPoint{
        public float x;
        public float y;
    }

    public class ImageFilter{
        public boolean Persist;
        public boolean BlackAndWhite;
        public int SRI;
    }

    public class Measures{
        public int Type;
        public int FetalType;
        public double Length;
        public String Text;
        public ArrayList<Veritices> Veritices = new ArrayList<>();

        public Veritices vertObj = new Veritices();

        /**
         * Replaces vertObj with a fresh vertex, so a vertex already added to Veritices is no
         * longer changed by later writes to vertObj; the new vertex starts at 0,0.
         */
        public void resetVertice()
        {
            vertObj = new Veritices();
        }
    }

    public class Veritices{
        public float x;
        public float y;
    }


}

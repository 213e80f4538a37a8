/*
 * Holds one set of imaging settings as a preset and moves it between the shared GlobalVars state,
 * a JSON array and its own public fields. SaveData copies GlobalVars into the fields and LoadData
 * copies them back. getJsonData and setData write and read the same keys in a one-object array, so
 * a preset written by one can be restored by the other. CheckChanged tells whether GlobalVars has
 * drifted from the preset; currPreset and name appear only in the JSON form.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import com.obbebex.android.hermione.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserPreset {

    public int graymapid;
    public int filteridx;
    public boolean isbnh;
    public boolean isfav;
    public float sigmoid;
    public float sigcenter;
    public float gamma;
    public int grayMax;
    public int grayMin;
    public boolean grayUseOffsetMax;
    public boolean grayUseOffsetMin;
    public int freqidx,gain;

    public int depth;
    public int[] tgc;
    public int fl,dr,bright,gammaid;
    public float contrast;
    public int currPreset;
    public String name;

    /**
     * Defaults used before any JSON is read. graymapid and filteridx are each assigned twice, and
     * the later assignment wins, so a new preset starts with graymapid 4.
     */
    public UserPreset() {
        graymapid = 7;
        currPreset = 0;
        name = "";
        filteridx = 4;
        isbnh = true;
        isfav = true;
        sigmoid = 0.0f;
        sigcenter = 0.5f;
        gamma = 1.0f;
        grayMax = 255;
        grayMin = 0;
        grayUseOffsetMax = false;
        grayUseOffsetMin = false;
        freqidx = 2;
        gain = 128;
        // tgc always holds four values; every method indexes 0 to 3 and maps them to the JSON keys
        // tgc1 to tgc4.
        tgc = new int[4];

        filteridx = 4;

        depth = 17;
        fl = 8;
        dr = 72;
        bright = 20;
        contrast = 1.12f;
        gammaid = 0;
        graymapid = 4;

        tgc[0] = 52;
        tgc[1] = 59;
        tgc[2] = 63;
        tgc[3] = 65;
    }

    /**
     * Reads only the first object in the array and ignores the rest. Every key must be present
     * with a usable type, otherwise a getter throws, the trace is printed and false is returned.
     * Fields assigned before the failing key keep their new values, so a false result can leave
     * the preset partly updated. An empty array throws at index 0 and also returns false.
     */
    public boolean setData(JSONArray array) {

        try {

            JSONObject obj = array.getJSONObject(0);

            depth = obj.getInt("depth");

            fl = obj.getInt("fl");
            tgc[0] = obj.getInt("tgc1");
            tgc[1] = obj.getInt("tgc2");
            tgc[2] = obj.getInt("tgc3");
            tgc[3] = obj.getInt("tgc4");
            dr = obj.getInt("dr");
            bright = obj.getInt("bright");
            graymapid = obj.getInt("graymapid");
            contrast = (float) obj.getDouble("contrast");
            gammaid = obj.getInt("gammaid");

           currPreset =  obj.getInt("currPreset");
           name  =  obj.getString("name");
           isbnh =  obj.getBoolean("isbnh");
           isfav =  obj.getBoolean("isfav");

            filteridx =  obj.getInt("filteridx");

            sigmoid  =  (float) obj.getDouble("sigmoid");
            sigcenter =  (float) obj.getDouble("sigcenter");
            // A negative stored centre falls back to 0.5, and a negative gamma below falls back to
            // 1.0; zero passes unchanged.
            if (sigcenter < 0) sigcenter = 0.5f;

            gamma     =  (float) obj.getDouble("gamma");
            if (gamma < 0) gamma = 1.0f;

            grayMax =  obj.getInt("grayMax");
            grayMin =  obj.getInt("grayMin");

            grayUseOffsetMax =  obj.getBoolean("grayUseOffsetMax");
            // Must follow the read of grayMax. Without the offset flag the stored maximum is
            // discarded: grayUseOffsetMax false with grayMax 200 leaves grayMax at 255. grayMin
            // gets no such reset.
            if (!grayUseOffsetMax) grayMax = 255;

            grayUseOffsetMin =  obj.getBoolean("grayUseOffsetMin");

            freqidx =  obj.getInt("freqidx");
            gain =  obj.getInt("gain");

            return true;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;

    }


    /**
     * Returns true when any preset field differs from its GlobalVars counterpart; currPreset and
     * name are not compared. Float fields use exact equality, so a value that went through any
     * rounding counts as changed.
     */
    public boolean CheckChanged()
    {
        boolean ret = false;

        if (depth != GlobalVars.depth) ret = true;


        if (fl != GlobalVars.fl) ret = true;
        if (tgc[0] != GlobalVars.tgc[0]) ret = true;
        if (tgc[1] != GlobalVars.tgc[1]) ret = true;
        if (tgc[2] != GlobalVars.tgc[2]) ret = true;
        if (tgc[3] != GlobalVars.tgc[3]) ret = true;

        if (dr != GlobalVars.dr) ret = true;
        if (bright != GlobalVars.bright) ret = true;
        if (contrast != GlobalVars.contrast) ret = true;
        if (gammaid != GlobalVars.gammaid) ret = true;
        if (graymapid != GlobalVars.graymapid) ret = true;

        if (filteridx != GlobalVars.filteridx) ret = true;
        if (isbnh != GlobalVars.isBnh) ret = true;
        if (isfav != GlobalVars.isFave) ret = true;

        if (sigmoid != GlobalVars.sigmoid) ret = true;
        if (sigcenter != GlobalVars.sigcenter) ret = true;
        if (gamma != GlobalVars.gamma) ret = true;


        if (grayMax != GlobalVars.grayMax) ret = true;
        if (grayMin != GlobalVars.grayMin) ret = true;

        if (grayUseOffsetMax != GlobalVars.grayUseOffsetMax) ret = true;
        if (grayUseOffsetMin != GlobalVars.grayUseOffsetMin) ret = true;

        if (freqidx != GlobalVars.freqIdx) ret = true;
        if (gain != GlobalVars.gain) ret = true;

        return ret;
    }


    /**
     * Captures the current GlobalVars settings under _name. currPreset is not taken
     * from GlobalVars and keeps its previous value.
     */
    public void SaveData(String _name)
    {
        depth =   (int)GlobalVars.depth;
        fl =  GlobalVars.fl;
        tgc[0] =  GlobalVars.tgc[0];
        tgc[1] =  GlobalVars.tgc[1];
        tgc[2] =  GlobalVars.tgc[2];
        tgc[3] =  GlobalVars.tgc[3];
        dr =  GlobalVars.dr;
        bright =  GlobalVars.bright;
        contrast =  GlobalVars.contrast;
        gammaid =  GlobalVars.gammaid;
        graymapid =  GlobalVars.graymapid;

        filteridx =  GlobalVars.filteridx;
        isbnh =  GlobalVars.isBnh;
        isfav =  GlobalVars.isFave;

        sigmoid = GlobalVars.sigmoid;
        sigcenter = GlobalVars.sigcenter;
        gamma =     GlobalVars.gamma;


        grayMax = GlobalVars.grayMax;
        grayMin = GlobalVars.grayMin;

        grayUseOffsetMax = GlobalVars.grayUseOffsetMax;
        grayUseOffsetMin = GlobalVars.grayUseOffsetMin;

        freqidx = GlobalVars.freqIdx;
        gain = GlobalVars.gain;

        name=_name;
        Log.e("TimeCheck","isBnh:"+isbnh);


    }

    /**
     * Pushes every field that SaveData reads back into GlobalVars, leaving out name and
     * currPreset. No range checks happen here, so values taken in by setData reach GlobalVars
     * exactly as read.
     */
    public void LoadData()
    {
        GlobalVars.depth = depth ;
        GlobalVars.fl = fl;
        GlobalVars.tgc[0] = tgc[0];
        GlobalVars.tgc[1] = tgc[1];
        GlobalVars.tgc[2] = tgc[2];
        GlobalVars.tgc[3] = tgc[3];
        GlobalVars.dr = dr;
        GlobalVars.bright = bright;
        GlobalVars.contrast = contrast;
        GlobalVars.gammaid = gammaid;
        GlobalVars.graymapid = graymapid;

        GlobalVars.filteridx = filteridx;
        GlobalVars.isBnh = isbnh;
        GlobalVars.isFave = isfav;

        GlobalVars.sigmoid = sigmoid ;
        GlobalVars.sigcenter = sigcenter ;
        GlobalVars.gamma = gamma;


        GlobalVars.grayMax = grayMax ;
        GlobalVars.grayMin = grayMin;

        GlobalVars.grayUseOffsetMax = grayUseOffsetMax ;
        GlobalVars.grayUseOffsetMin = grayUseOffsetMin ;

        GlobalVars.freqIdx = freqidx ;
        GlobalVars.gain = gain;

        Log.e("TimeCheck","GlobalVars.isBnh:"+GlobalVars.isBnh);


    }

   /**
    * Builds the layout setData expects: an array holding one object with the same keys. Float
    * fields widen to double on put, so contrast 1.12f is stored as 1.1200000047683716, and the
    * float cast in setData gives back exactly 1.12f. Returns null if building the object throws.
    */
   public JSONArray getJsonData()
   {
       JSONArray ret = null;
       try {
            ret = new JSONArray();
           JSONObject obj = new JSONObject();
           obj.put("depth",depth);
           obj.put("fl",fl);
           obj.put("tgc1",tgc[0]);
           obj.put("tgc2",tgc[1]);
           obj.put("tgc3",tgc[2]);
           obj.put("tgc4",tgc[3]);
           obj.put("dr",dr);
           obj.put("bright",bright);

           obj.put("gammaid",gammaid);
           obj.put("contrast",contrast);
           obj.put("graymapid",graymapid);

           obj.put("currPreset",currPreset);
           obj.put("name",name);

           obj.put("filteridx",filteridx);
           obj.put("isbnh",isbnh);
           obj.put("isfav",isfav);
           obj.put("sigmoid",sigmoid);
           obj.put("sigcenter",sigcenter);
           obj.put("gamma",gamma);
           obj.put("grayMax",grayMax);
           obj.put("grayMin",grayMin);
           obj.put("grayUseOffsetMax",grayUseOffsetMax);
           obj.put("grayUseOffsetMin",grayUseOffsetMin);
           obj.put("freqidx",freqidx);
           obj.put("gain",gain);

           ret.put(obj);
       }
       catch(Exception ex)
       {
           ex.printStackTrace();
           ret =  null;
       }
       return ret;
   }

}

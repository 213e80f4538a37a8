/*
 * Plain holder pairing a preset's id, a drawable id and a display name, all fixed at construction
 * and exposed through getters.
 */
package com.obbebex.android.hermione.utils;

public class SononPreset {
	int id;
	int drawbleID;
    String presetName;
    public SononPreset(int _id,int _drawbleID,String _presetName){
        id=_id;
        drawbleID=_drawbleID;
        presetName=_presetName;
    }
    public int getId(){ return id; }
    public int getDrawbleID(){ return drawbleID; }
    public String getPresetName(){ return presetName; }
}

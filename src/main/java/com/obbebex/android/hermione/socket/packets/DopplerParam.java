/*
 * Mutable set of Doppler and colour-mode settings with the defaults set in the constructor. copy()
 * makes a separate snapshot by assigning every field one by one. Since all fields are primitives,
 * changing the copy never affects the source.
 */
package com.obbebex.android.hermione.socket.packets;

import com.obbebex.hermionedroid_s3ph1r0th.GlobalVars;

public class DopplerParam {
	/**
	 * Java bytes are signed, so any value above 127 held in these fields reads back as negative.
	 */
	public byte roi_start_scanline;
	public byte roi_end_scanline;
	public byte roi_start_depth;
	public byte roi_end_depth;
	public byte c_mode_ensemble_num;
	public byte c_mode_burst_num;
	public short c_mode_prf;
	public short seek_c_mode_prf;
	public short start_offset;// current rf_sample_offset
	public byte tx_b_sum_data;
	public byte tx_c_sum_data;
	public byte b_mode_active;
	public byte c_mode_active;
	public byte c_mode_threashold;
	public short c_mode_repeat_count;
	public byte down_sample_mode;
	public byte interleave_mode;
	public byte interleave_scanlines;
	public byte doppler_mode;
	public byte b_mode_burst_num;
	public short b_mode_prf;
	public byte df_table_sample_index;
	public byte df_table_depth_index;
	public byte steer_degree;
	public byte run_device_doppler;
	public byte roi_size;
	public int app_b_threashold;
	public byte cgain;
	
	public boolean dopplerInvert;
	public boolean isDoppler;
	public boolean isROIMoving;
	public float roix, roiy;
	public int maxDoppDepth;
	
	
	public DopplerParam() {
		roi_start_scanline = 49;
		roi_end_scanline = 80;
		
		roi_start_depth = 10;
		roi_end_depth = 30;
		
		c_mode_ensemble_num = 12;
		c_mode_burst_num = 3;
		// 400 does not fit in a byte, which is why the PRF fields are shorts.
		c_mode_prf = 400;
		seek_c_mode_prf = 1;
		// 0x68c is 1676.
		start_offset = 0x68c;
		
		tx_b_sum_data = 0;
		tx_c_sum_data = 0x03; //reverse = 3
		
		b_mode_active = 0x01;
		c_mode_active = 0x01;
		
		// As a raw byte, -53 is 0xCB (256 - 53 = 203).
		c_mode_threashold = -53;
		c_mode_repeat_count = 0x01; //maxlevel = 4
	
		down_sample_mode = 0;
		interleave_mode = 0;
		interleave_scanlines = 0;
	
		doppler_mode = 1;
		b_mode_burst_num = 0;
		b_mode_prf = 400;
		
		df_table_sample_index = 4; // (4~9) sample_index 0: disable, 1: 6 table, 2: 8 table, 3: 10 table, 4: 12 table, 5: 14 table, 6: 16 table, 7: 18 table, 8: 20 table, 9: 22 table
		df_table_depth_index = 3;  // (3~4) depth_index 1: 512 Depth, 2: 768 Depth, 3: 1024 Depth, 4 : 1536 Depth
		
		steer_degree = 0x01;
		run_device_doppler = 0x01;
		
		roi_size = 1;

		app_b_threashold = 132;
		// The cast keeps only the low 8 bits of GetPerToVal's result, so a result above 127 is
		// stored as a negative byte.
		cgain = (byte) (GlobalVars.GetPerToVal(255, 42));//현재 C gain(42%)
		
		dopplerInvert = false;
		isDoppler = false;
		isROIMoving = false;
		roix = 0.5f;
		roiy = 0.5f;
		maxDoppDepth = 40;
		
		
	}
	
	public DopplerParam copy() {
		// The constructor runs its defaults, including the GetPerToVal call, and every one of them
		// is then overwritten below.
		DopplerParam ret = new DopplerParam();
		
		ret.roi_start_scanline = this.roi_start_scanline;
		ret.roi_end_scanline = this.roi_end_scanline;
		
		ret.roi_start_depth = this.roi_start_depth;
		ret.roi_end_depth = this.roi_end_depth;
		
		ret.c_mode_ensemble_num = this.c_mode_ensemble_num;
		ret.c_mode_burst_num = this.c_mode_burst_num;
		ret.c_mode_prf = this.c_mode_prf;
		ret.seek_c_mode_prf = this.seek_c_mode_prf;
		ret.start_offset = this.start_offset;
		
		ret.tx_b_sum_data = this.tx_b_sum_data;
		ret.tx_c_sum_data = this.tx_c_sum_data;
		
		ret.b_mode_active = this.b_mode_active;
		ret.c_mode_active = this.c_mode_active;
		
		ret.c_mode_threashold = this.c_mode_threashold;
		ret.c_mode_repeat_count = this.c_mode_repeat_count;
	
		ret.down_sample_mode = this.down_sample_mode;
		ret.interleave_mode = this.interleave_mode;
		ret.interleave_scanlines = this.interleave_scanlines;
	
		ret.doppler_mode = this.doppler_mode;
		ret.b_mode_burst_num = this.b_mode_burst_num;
		ret.b_mode_prf = this.b_mode_prf;
		
		ret.df_table_sample_index = this.df_table_sample_index;
		ret.df_table_depth_index = this.df_table_depth_index;
		
		ret.steer_degree = this.steer_degree;
		ret.run_device_doppler = this.run_device_doppler;
		
		ret.roi_size = this.roi_size;

		ret.app_b_threashold = this.app_b_threashold;
		ret.cgain = this.cgain;
		

		ret.dopplerInvert = this.dopplerInvert;
		ret.isDoppler = this.isDoppler;
		ret.isROIMoving = this.isROIMoving;
		ret.roix = this.roix;
		ret.roiy = this.roiy;
		ret.maxDoppDepth = this.maxDoppDepth;
		

		return ret;
	}
}

package com.evtador.bshermione.bsalgo;

import java.io.Serializable;

/**
 * Table class
 */
public class Tables implements Serializable{

	private static final long serialVersionUID = 391723482402666546L;

	
	/**
	 * Holds large preallocated lookup arrays, three 256-entry int arrays and a few scalar fields,
	 * all public and serializable. destroy drops only the three large arrays: weight_coef alone is
	 * 2048*2048 = 4,194,304 floats, about 16 MiB, and each int array is 1024*1024 entries, about 4
	 * MiB.
	 */
	public float[] weight_coef = new float[2048*2048];
	public int[] index_sample_line = new int[1024*1024];
	public int[] image_index = new int[1024*1024];
	public int[] old_hist = new int[256];
	public int[] new_hist = new int[256];
	public int[] cdf = new int[256];
	
	public int N_values;
	public int start_pixel;
	public double image_size;
	public int depth_pixel;
    
    
    // releases the large lookup arrays; the histograms are kept
    public void destroy() {
    	// After destroy these fields are null, so any later read of them throws
    	// NullPointerException; the 256-entry arrays and the scalars stay usable.
    	weight_coef = null;
    	index_sample_line = null;
    	image_index = null;
    }
}

/*
 * Holds five 512 by 512 maps, three 256-entry int arrays and some scalar fields, all serializable.
 * destroy nulls the five maps so they can be garbage collected, keeping the 256-entry arrays and
 * the scalars. Each double map is 262,144 elements, about 2 MiB.
 */
package com.evtador.bshermione.bsalgo;

import java.io.Serializable;

/**
 * Table class
 */
public class newTables implements Serializable{

	private static final long serialVersionUID = 391723482402666546L;

	
	/**
	 * NZ and NX must stay above the array fields, because initializers run in textual order and a
	 * use before the declaration would be rejected as a forward reference. Changing them after
	 * construction does not resize the arrays.
	 */
	int NZ = 512; 
	int NX = 512;
	int[][] SC_Map = new int [NZ][NX];
	double[][] scan_position = new double [NZ][NX];
	double[][] depth_position= new double [NZ][NX];
	int[][] scan_position_int= new int[NZ][NX];
	int[][] depth_position_int= new int[NZ][NX];
	
	public int[] old_hist = new int[256];
	public int[] new_hist = new int[256];
	public int[] cdf = new int[256];
	
	public int N_values;
	public int start_pixel;
	public double image_size;
	public int depth_pixel;
    
    
    // releases the scan conversion maps; the histograms are kept
    public void destroy() {
   	 
       // After this, reads of any of the five maps throw NullPointerException; only the 256-entry
       // arrays and the scalars remain.
       SC_Map = null;
       scan_position = null;
       depth_position= null;
       scan_position_int= null;
       depth_position_int= null; 	
    	
    }
}

/*
 * Lazily builds and opens one shared HermioneDAO on the first call, then returns that same
 * instance to every later caller, ignoring the context they pass.
 */
package com.obbebex.android.hermione.dao;

import android.content.Context;

public class HermioneDAOFactory {
	
	private static HermioneDAO dao;
	
	public static HermioneDAO getHermioneDAO(Context context) {
		
		if (dao == null) {
			dao = new HermioneDAO(context);
			dao.open();
		}
		
		return dao;
	}
}

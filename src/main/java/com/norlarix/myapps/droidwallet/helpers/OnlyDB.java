/*
 * Filters a directory listing to names ending in the given extension, and also drops the one name
 * equal to excludeName unless showAuto is set.
 */
package com.norlarix.myapps.droidwallet.helpers;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;

public class OnlyDB implements FilenameFilter {

	private String extension, excludeName;
	private boolean showAuto;
	
	public OnlyDB(String extension, String excludeName, boolean showAuto) {
		this.extension = extension;
		this.excludeName = excludeName;
		this.showAuto = showAuto;
	}

	@Override
	public boolean accept(File dir, String name) {
		Log.d("DW", "FILE: " + name + " " + excludeName + " " + showAuto);
		if(showAuto) {
			if(name.endsWith(extension)){
				return true;
			}
		} else {
			// For example, with extension ".db" and excludeName "auto.db", "auto.db" is rejected
			// here but accepted when showAuto is true.
			if(name.endsWith(extension) && !name.equals(excludeName)) {
				return true;
			}
		}
		return false;
	}
}

/*
 * Wraps one private SharedPreferences file with typed getters and setters, where a missing key
 * reads as 0, an empty string or false. Every write opens its own editor and applies it
 * asynchronously, so a read after a put sees the new value while the disk write may still be
 * pending. String lists are stored as one joined string.
 */
package kr.co.cyviro.insight.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class PreferenceStore {
	
	File file = null;
	public static String emptyString = "";
	SharedPreferences prefs;
	Context context;
	
	/**
	 * Preferences live in a private file named filename plus ".CyviRo".
	 */
	public PreferenceStore(Context context, String filename){
		this.context = context;
		this.prefs=this.context.getSharedPreferences(filename + ".CyviRo", Context.MODE_PRIVATE);
	}
	
	public int getInt(String key) {
		return prefs.getInt(key, 0);
	}
	public long getLong(String key) {
		return prefs.getLong(key, 0);
	}
	public String getString(String key) {
		return prefs.getString(key, "");
	}
	public void putInt(String key, int value) {
		  SharedPreferences.Editor editor=prefs.edit();
		  editor.putInt(key, value);
		  editor.apply();
	}
	public void putLong(String key, long value) {
		  SharedPreferences.Editor editor=prefs.edit();
		  editor.putLong(key, value);
		  editor.apply();
	}
	public void putString(String key, String value) {
		  SharedPreferences.Editor editor=prefs.edit();
		  editor.putString(key, value);
		  editor.apply();
	}
	
	public void putStringList(String key, ArrayList list) {
		SharedPreferences.Editor editor=prefs.edit();
		// Items are joined with a fixed three-character separator, so an item that itself contains
		// that separator comes back as several items when read.
		editor.putString(key,  TextUtils.join("\u201a\u2017\u201a", (String[]) list.toArray(new String[list.size()])));
		try{
			editor.apply();
		}
		catch (Exception e){
		  	e.printStackTrace();
		}
	}
	
	public ArrayList getStringList(String key) {
		// An absent key gives an empty string, which TextUtils.split turns into an empty list
		// rather than a list holding one empty item.
		String[] tmpArr = TextUtils.split(prefs.getString(key, ""), "\u201a\u2017\u201a");
		return new ArrayList(Arrays.asList(tmpArr));
	}
	
	public void putBoolean(String key, boolean value){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}
	
	public boolean getBoolean(String key){
		return prefs.getBoolean(key, false);
	}
	
	public void remove(String key) {
		SharedPreferences.Editor editor=prefs.edit();
		editor.remove(key);
		editor.apply();
	}

	public void clear() {
		SharedPreferences.Editor editor=prefs.edit();
		editor.clear();
		editor.apply();
	}
	
	public Map getAll() {
		return prefs.getAll();
	}
	
}

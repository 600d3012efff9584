/*
 * Keeps the logged-in student's token and profile fields in memory and copies them to and from the
 * activity's private SharedPreferences. The constructor calls load(), so the fields hold the
 * stored values as soon as the object exists. Other code changes the public fields and then calls
 * save() to write them back.
 */
package com.peldevia.classics.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class Student {
	public String token;
	public String username;
	public int student_id;
	public String sclass;
	public String group;
	public String level;
	public String sname;
	
	private Activity act;
	
	public Student(Activity _act) {
		act = _act;
		load();
	}
	
	// load stored user data
	public void load() {
		// Activity.getPreferences reads a preferences file private to this activity, so values
		// saved from another activity's Student are not visible here.
		SharedPreferences sharedPref = act.getPreferences(Context.MODE_PRIVATE);
		// Missing keys fall back to "" for strings and 0 for student_id, so a fresh install gives
		// an empty token.
		token = sharedPref.getString("token","");
		username	= sharedPref.getString("username","");
		student_id	= sharedPref.getInt("student_id",0);
		sclass = sharedPref.getString("sclass", "");
		group = sharedPref.getString("group", "");
		level = sharedPref.getString("level", "");
		sname = sharedPref.getString("sname", "");
	}
	
	// save user data
	public void save() {
		SharedPreferences sharedPref = act.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
		sharedPrefEditor.putString("token",token);
		sharedPrefEditor.putString("username",username);
		sharedPrefEditor.putInt("student_id",student_id);
		sharedPrefEditor.putString("sclass",sclass);
		sharedPrefEditor.putString("group",group);
		sharedPrefEditor.putString("level",level);
		sharedPrefEditor.putString("sname",sname);
		// commit() writes to disk synchronously before returning, so a following load() sees these
		// values.
		sharedPrefEditor.commit();
	}	
}

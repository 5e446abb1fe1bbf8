/*
 * Static helpers over two private SharedPreferences files. "UserSharedPrefs" holds the account:
 * user name, password and OAuth token. "AppPreferences" holds display settings: font size, sound
 * and notifications. Each save writes through commit(), so the value is on disk before the method
 * returns. Each getter falls back to a default when its key is missing: null for the strings, 1
 * for the font size and true for both flags. ConnectionService reads the user name and password
 * from here when it logs in.
 */
package com.bradero.linkedinChat.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class AppPreferences {

	public static String getAuthToken(Context cxt)
	{
		String oauth_token=null;
		SharedPreferences UserSharedPrefs = cxt.getSharedPreferences("UserSharedPrefs",Context.MODE_PRIVATE);
		// Null when no token has been saved.
		oauth_token=UserSharedPrefs.getString("oauth_token", null);
			return oauth_token;
	}
	public static void saveAuthToken(Context cxt,String oauth_token)
	{

		SharedPreferences UserSharedPrefs = cxt.getSharedPreferences("UserSharedPrefs",Context.MODE_PRIVATE);
		SharedPreferences.Editor edit=UserSharedPrefs.edit();
		edit.putString("oauth_token", oauth_token);
		edit.commit();
	}  

	public static void saveUser(Context cxt,String username, String password){
		SharedPreferences UserSharedPrefs = cxt.getSharedPreferences("UserSharedPrefs",Context.MODE_PRIVATE);
		SharedPreferences.Editor edit=UserSharedPrefs.edit();
		edit.putString("username", username);
		edit.putString("password", password);
		edit.commit();
	}
	/**
	 * Only the user name and password are removed; the OAuth token stays stored.
	 */
	public static void removeUser(Context cxt){
		SharedPreferences UserSharedPrefs = cxt.getSharedPreferences("UserSharedPrefs",Context.MODE_PRIVATE);
		SharedPreferences.Editor edit=UserSharedPrefs.edit();
		edit.remove("username");
		edit.remove("password");
		edit.commit();
	}
	public static String getUserName(Context cxt)
	{
		return  cxt.getSharedPreferences("UserSharedPrefs",Context.MODE_PRIVATE).getString("username", null);
	}
	
	public static String getPassword(Context cxt)
	{
		return  cxt.getSharedPreferences("UserSharedPrefs",Context.MODE_PRIVATE).getString("password", null);
	}
	

	/**
	 * Checks the user name alone, not the password; a null or empty name gives false, so this
	 * returns false after removeUser.
	 */
	public static boolean isUserRegistered(Context cxt)
	{
		boolean isValidUser=false;
		String uid=cxt.getSharedPreferences("UserSharedPrefs",Context.MODE_PRIVATE).getString("username", null);

		if(!TextUtils.isEmpty(uid))
			isValidUser=true;
		return isValidUser;
			

	}

	public static void saveFontSize(Context context, int size) {
		SharedPreferences UserSharedPrefs = context.getSharedPreferences(
				"AppPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = UserSharedPrefs.edit();
		edit.putInt("fontSize", size);
		edit.commit();
	}

	public static int getFontSize(Context c) {
		// Defaults to 1 until saveFontSize has stored a value.
		int size= c.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).getInt("fontSize", 1);
		return size;
	}

	public static void saveSoundPref(Context context, boolean ischecked) {
		SharedPreferences UserSharedPrefs = context.getSharedPreferences(
				"AppPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = UserSharedPrefs.edit();
		edit.putBoolean("soundPref", ischecked);
		edit.commit();
	}

	public static boolean getSoundPref(Context c) {

		// Defaults to true, so sound is on until the user saves false.
		return c.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
				.getBoolean("soundPref", true);
	}

	public static void saveNotificationPref(Context context, boolean ischecked) {
		SharedPreferences UserSharedPrefs = context.getSharedPreferences(
				"AppPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = UserSharedPrefs.edit();
		edit.putBoolean("notificationPref", ischecked);
		edit.commit();
	}

	public static boolean getNotificationPref(Context c) {
		// Also defaults to true when nothing has been saved.
		return c.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).getBoolean("notificationPref", true);

	}
}

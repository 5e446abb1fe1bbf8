/*
 * Stateless static helpers. versionCheck is the only one that uses a thread: it fetches the latest
 * version off the main thread and goes to the main looper only to show offerUpdate's dialog.
 * Because of that dialog, the context it is given must be able to show one when the answer
 * arrives.
 */
package com.bradero.linkedinChat.globals;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Small helpers for views, notifications, toasts and the clipboard, and the version check.
 */
public class Utilities {

	/** dp to whole pixels for this screen's density. */
	public static int convertDpToPixel(float dp, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// For example, 16 dp on a 240 dpi screen is 16 × 240 / 160 = 24 px. Fractions are rounded
		// to the nearest whole pixel.
		return Math.round(dp * metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
	}

	/**
	 * Asks the app's server for the latest version; when it is newer than the installed one, a
	 * dialog offers the store page.
	 */
	public static void versionCheck(final Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject latest = new JSONObject(Globals.http("GET",
							Globals.LATEST_VERSION_URL, null, null));
					// The versionCode of the package that is actually installed.
					int installed = context.getPackageManager().getPackageInfo(
							context.getPackageName(), 0).versionCode;
					final int code = latest.getInt("versionCode");
					// Without versionName, the code is shown instead, so 42 gives "Version 42 is
					// available".
					final String name = latest.optString("versionName", Integer.toString(code));
					// Only a strictly higher code offers the update; an equal or lower code does
					// nothing.
					if (code > installed) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								offerUpdate(context, name);
							}
						});
					}
				} catch (Exception e) {
					// Network, JSON and package errors are only logged, and the user sees nothing.
					e.printStackTrace();
				}
			}
		}).start();
	}

	static void offerUpdate(final Context context, String versionName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Update available");
		builder.setMessage("Version " + versionName
				+ " is available. Do you want to update now?");
		builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Opens the store page for this package through the market: scheme.
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=" + context.getPackageName())));
			}
		});
		builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	public static void clearNotification(Context context, int id) {
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels by id alone, without a tag.
		manager.cancel(id);
	}

	public static void showToast(Context context, String message) {
		// Must be called on a looper thread; the helpers in this document post to the main looper
		// before calling it.
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void copyToClipboard(Context context, String text) {
		ClipboardManager clipboard = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip carries the label "message" and the text as plain text.
		clipboard.setPrimaryClip(ClipData.newPlainText("message", text));
	}
}

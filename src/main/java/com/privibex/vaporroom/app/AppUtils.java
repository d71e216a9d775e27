package com.privibex.vaporroom.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

public class AppUtils {
	private static final String TAG = "AppUtils";

	/**
	 * Shows a long toast; timer and parser threads call it too, so it posts to the main looper.
	 */
	public static void ShowLongToast(final Context context, final String text) {
		Log.i(TAG, "Toast: " + text);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	public static void openBrowser(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void dialPhone(Context context, String phone) {
		context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
	}

	public static void showAddress(Context context, String address) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address))));
	}

	public static void composeMail(Context context, String email) {
		context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
	}

	/**
	 * Returns the HTML with its markup kept and every character above 0x7F written as a
	 * numeric character reference, so the web view shows it whatever encoding it assumes.
	 */
	public static String escapeContent(String html) {
		StringBuilder escaped = new StringBuilder();
		for (int i = 0; i < html.length(); i += Character.charCount(html.codePointAt(i))) {
			int c = html.codePointAt(i);
			if (c > 0x7F) {
				escaped.append("&#").append(c).append(';');
			} else {
				escaped.append((char) c);
			}
		}
		return escaped.toString();
	}
}

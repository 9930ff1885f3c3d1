/*
 * Wraps Android's Log in static methods that drop messages unless the shared enabled flag is set,
 * and that split long messages into numbered pieces. Each level has a short form that forwards
 * with override set to true; the long form logs only when both the flag and override are true.
 * forceLogError writes at error level whatever the flag is.
 */
package gr.valmevex.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DebugLog {
	private static boolean enabled = false;
	
	/**
	 * Cuts messages of 10000 characters or more into pieces of at most 10000; for example, 25000
	 * characters give pieces of 10000, 10000 and 5000. A null or shorter message becomes a
	 * one-element list, null included.
	 */
	private static List<String> splitMessage(String message) {
		List<String> messageList;
		final int maxLength = 10000;
		
		if (message == null || message.length() < maxLength) {
			messageList = new ArrayList<String>() {{
				add(message);
			}};
		} else {
			int start = 0;
			int end;
			// size counts the full pieces; the loop runs size + 1 times to pick up the remainder.
			int size = message.length() / maxLength;
			messageList = new ArrayList<String>(size + 1);
			
			for (int i = 0; i <= size; i++) {
				end = start + maxLength;
				
				if (end >= message.length()) {
					messageList.add(message.substring(start));					
				} else {
					messageList.add(message.substring(start, start + maxLength));
				}
				
				start = end;
			}
		}
		
		return messageList;
	}
	
	public static void disable() {
		enabled = false;
	}
	
	public static void logDebug(String TAG, String message) {
		logDebug(TAG, message, true);
	}
	
	public static void logError(String TAG, String message, Throwable e) {
		logError(TAG, message, e, true);
	}
	
	public static void logError(String TAG, String message, Throwable e, boolean override) {
		if (enabled && override) {
			Log.e(TAG, message, e);
		}
	}
	
	public static void logDebug(String TAG, String message, boolean override) {
		if (enabled && override) {
			List<String> messages = splitMessage(message);
			
			if (messages.size() == 1) {
				Log.d(TAG, messages.get(0));
			} else {
				for (int i = 0; i < messages.size(); i++) {
					// When a message has several pieces, the tag gets the piece index as a suffix,
					// such as TAG(0) and TAG(1), so the pieces can be read in order.
					Log.d(TAG + "(" + i + ")", messages.get(i));
				}
			}
		}
	}
	
	public static void logException(String TAG, Throwable e) {
		logException(TAG, e, true);
	}
	
	public static void logException(String TAG, Throwable e, boolean override) {
		// A null throwable is logged with an empty message.
		logError(TAG, (e != null ? e.getMessage() : ""), e, override);
	}
	
	public static void forceLogError(String TAG, String message) {
		forceLogError(TAG, message, true);
	}
	
	public static void forceLogError(String TAG, String message, boolean override) {
		List<String> messages = splitMessage(message);
		
		if (messages.size() == 1) {
			Log.e(TAG, messages.get(0));
		} else {
			for (int i = 0; i < messages.size(); i++) {
				Log.e(TAG + "(" + i + ")", messages.get(i));
			}
		}
	}
	
	public static void logWarning(String TAG, String message) {
		logWarning(TAG, message, true);
	}
	
	public static void logWarning(String TAG, String message, boolean override) {
		if (enabled && override) {
			List<String> messages = splitMessage(message);
			
			if (messages.size() == 1) {
				Log.w(TAG, messages.get(0));
			} else {
				for (int i = 0; i < messages.size(); i++) {
					Log.w(TAG + "(" + i + ")", messages.get(i));
				}
			}
		}
    }
	
	public static void logInfo(String TAG, String message) {
		logInfo(TAG, message, true);
	}
	
	public static void logInfo(String TAG, String message, boolean override) {
		if (enabled && override) {
			List<String> messages = splitMessage(message);
			
			if (messages.size() == 1) {
				Log.i(TAG, messages.get(0));
			} else {
				for (int i = 0; i < messages.size(); i++) {
					Log.i(TAG + "(" + i + ")", messages.get(i));
				}
			}
		}
    }
}

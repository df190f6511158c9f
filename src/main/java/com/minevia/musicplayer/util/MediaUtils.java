/*
 * Converts millisecond durations to display text and percentages, and builds album art content
 * URIs from album ids.
 */
package com.minevia.musicplayer.util;

import android.content.ContentUris;
import android.net.Uri;

public class MediaUtils {

	public String formatDuration(long mills) {

		// For 3725000 ms: hours 1, minutes 2, seconds 5, giving "1:02:05"; minutes are
		// zero-padded only after hours.
		int hours = (int) (mills / (1000 * 60 * 60));
		int minutes = (int) (mills % (1000 * 60 * 60)) / (1000 * 60);
		int seconds = (int) ((mills % (1000 * 60 * 60)) % (1000 * 60) / 1000);

		String hrStr = hours > 0 ? (hours + ":") : "";
		String miStr = (hours > 0 && minutes < 10 ? "0" : "") + minutes + ":";
		String seStr = seconds < 10 ? ("0" + seconds) : ("" + seconds);

		String format = hrStr + miStr + seStr;
		return format;
	}
	
	public int percentOf(long part, long total) {
		double result = 0;
		 // Both values are cut to whole seconds first: 30500 of 120000 gives 30/120, so 25. A
		 // total below 1000 divides by zero in doubles, which does not throw.
		 int p = (int)(part/1000);
		 int t = (int)(total/1000);
		 
		 result = (double) p/t;
		 result = result*100;
		return (int) result;
	}
	
	public int percentOfDuration(int perc, int dur){
		// For perc 25 and dur 200000: 200 seconds times 0.25 is 50, returned as 50000 ms.
		return ((int) (dur/1000*(perc/100.0)) * 1000);
		
	}
	
	public static Uri getAlbumArtUri(long albumId) {
	    return ContentUris.withAppendedId(
	        Uri.parse("content://media/external/audio/albumart"), albumId);
	}
	
}

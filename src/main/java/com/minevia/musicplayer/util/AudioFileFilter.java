/*
 * Accepts file names ending in .wav, .mp3, .flac or .aac in any letter case, as a static check and
 * as a directory-listing filter.
 */
package com.minevia.musicplayer.util;

import java.io.File;
import java.io.FilenameFilter;

public class AudioFileFilter implements FilenameFilter {
	public static boolean isAudioFile(String name) {
		return name.toUpperCase().endsWith(".WAV")
				|| name.toUpperCase().endsWith(".MP3")
				|| name.toUpperCase().endsWith(".FLAC")
				|| name.toUpperCase().endsWith(".AAC");
	}

	@Override
	public boolean accept(File dir, String name) {
		return isAudioFile(name);
	}
}

/*
 * Checks the numeric type FileHandler gives by extension and how it finds a parent path.
 */
package com.cyvolio.walkbox.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FileHandlerTest {

	@Test
	public void typeCodesFollowTheExtension() {
		// Each pair is the expected code, then the name. Extensions match in any case, and no
		// extension, an unknown one, a dot only in a folder name, or null give 0.
		String[][] cases = {
				{ "1", "movie.mp4" }, { "1", "CLIP.RMVB" },
				{ "2", "song.mp3" }, { "2", "voice.amr" },
				{ "3", "readme.txt" },
				{ "4", "Feedbox_2.0.apk" },
				{ "5", "photo.JPG" }, { "5", "anim.gif" },
				{ "7", "paper.pdf" }, { "7", "slides.pptx" },
				{ "8", "pack.rar" }, { "8", "seed.torrent" },
				{ "0", "noext" }, { "0", "data.xyz" }, { "0", "dir.v1/readme" }, { "0", null } };
		for (String[] c : cases) {
			// The file name is the failure message.
			assertEquals(c[1], Integer.parseInt(c[0]), FileHandler.getFileTypeByName(c[1]));
		}
	}

	@Test
	public void parentPathStopsAtTheTop() {
		// The parent keeps its trailing slash; a top-level folder or the root has no parent and
		// gives null.
		assertEquals("/Photos/", FileHandler.getParentPath("/Photos/trip/"));
		assertEquals("/sdcard/FeedBox/", FileHandler.getParentPath("/sdcard/FeedBox/a.txt"));
		assertNull(FileHandler.getParentPath("/Photos/"));
		assertNull(FileHandler.getParentPath("/"));
	}
}

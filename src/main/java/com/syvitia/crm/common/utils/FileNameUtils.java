package com.syvitia.crm.common.utils;

import java.io.File;

/**
 * The name a file is uploaded under: its own name with the given extension, "a/b/photo.png" with
 * "jpg" giving "photo.jpg".
 */
public class FileNameUtils {

	public static String getFileName(String extension, String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a leading dot in the name: ".profile" with "jpg" gives ".profile.jpg".
		if (dot > 0) {
			name = name.substring(0, dot);
		}
		return name + "." + extension;
	}
}

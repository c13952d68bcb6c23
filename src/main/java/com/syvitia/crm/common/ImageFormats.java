/*
 * Groups the PNG and JPEG MIME-type strings and file extensions as constants.
 */
package com.syvitia.crm.common;

public class ImageFormats {

	public interface ImageMimeTypes {
		String pngMimeType = "image/png";
		String jpegMimeType = "image/jpeg";
	}

	public interface ImageExtensions {
		String pngExtension = "png";
		String jpgExtension = "jpg";
	}

}

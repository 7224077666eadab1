/*
 * Holds the name and bytes given to the constructor. getContent turns a null body into an
 * IOException, so callers get a checked failure rather than null. getMimeType looks only at the
 * text after the last dot.
 */
package com.oblarix.dcar.auth;

import java.io.IOException;

/**
 * A file to upload: its name, its bytes and the MIME type derived from the name's extension.
 * getValuePair() names the form field that carries it; SimpleXAuth uses "img" when it is null.
 */
public class FileItem {
	private String fileName;
	private byte[] content;
	private String valuePair;

	public FileItem(String fileName, byte[] content) {
		this.fileName = fileName;
		this.content = content;
	}

	public String getFileName() {
		return fileName;
	}

	public byte[] getContent() throws IOException {
		if (content == null) {
			throw new IOException("no content for " + fileName);
		}
		return content;
	}

	public String getValuePair() {
		return valuePair;
	}

	/**
	 * "image.jpg" gives "image/jpeg". Unknown or missing extensions give
	 * "application/octet-stream".
	 */
	public String getMimeType() {
		String ext = "";
		if (fileName != null) {
			int dot = fileName.lastIndexOf('.');
			if (dot >= 0) {
				// Lowercased, so "PHOTO.JPG" matches too; "a.tar.gz" yields "gz", and a name
				// ending in a dot yields an empty extension.
				ext = fileName.substring(dot + 1).toLowerCase();
			}
		}
		if (ext.equals("jpg") || ext.equals("jpeg")) {
			return "image/jpeg";
		} else if (ext.equals("png")) {
			return "image/png";
		} else if (ext.equals("gif")) {
			return "image/gif";
		} else if (ext.equals("bmp")) {
			return "image/bmp";
		}
		return "application/octet-stream";
	}
}

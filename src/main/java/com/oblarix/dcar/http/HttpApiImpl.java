/*
 * Implements the HTTP helper on HttpURLConnection. download sends a GET, copies the body into
 * memory in 10 KB chunks and checks the total against Content-Length. downloadImage sends a GET
 * and decodes the stream straight into a Bitmap. Both methods throw NullPointerException for a
 * null connection and close their streams in finally, ignoring errors on close.
 */
package com.oblarix.dcar.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpApiImpl implements HttpApi {
	public HttpApiImpl() {
	}

	@Override
	public HttpURLConnection getConnection(String url) throws MalformedURLException, IOException {
		URL u = new URL(url);
		// openConnection does not connect yet, so callers can still set request options before
		// reading.
		return (HttpURLConnection) u.openConnection();
	}

	@Override
	public byte[] download(HttpURLConnection conn) throws IOException {
		if (conn == null) {
			throw new NullPointerException("conn is null");
		}

		InputStream is = null;
		ByteArrayOutputStream baos = null;
		try {
			conn.setRequestMethod("GET");
			conn.setDoInput(true);

			// Returns -1 when the length is unknown, and the check below is then skipped.
			int contentLen = conn.getContentLength();
			is = conn.getInputStream();
			if (is == null) {
				throw new IOException("Can not open input stream");
			}

			baos = new java.io.ByteArrayOutputStream();
			byte[] buf = new byte[1024 * 10];

			int readLen;
			// read returns -1 only at the end of the stream, so the loop keeps going until all the
			// data is in.
			while ((readLen = is.read(buf)) >= 0) {
				baos.write(buf, 0, readLen);
			}
			// Catches a cut-off body, e.g. a header of 5000 with only 4096 bytes read throws
			// IOException instead of returning partial data.
			if (contentLen > 0 && baos.size() != contentLen) {
				throw new IOException(String.format("Expected len[%s], but readlen[%s]", contentLen, baos.size()));
			}
			return baos.toByteArray();

		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public Bitmap downloadImage(HttpURLConnection conn) throws IOException {
		if (conn == null) {
			throw new NullPointerException("conn is null");
		}

		InputStream is = null;
		ByteArrayOutputStream baos = null;
		try {
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			// Output would turn the GET into a POST.
			conn.setDoOutput(false);
			is = conn.getInputStream();
			if (is == null) {
				throw new IOException("Can not open input stream");
			}

			// Returns null when the data cannot be decoded as an image, so callers must check the
			// result.
			return BitmapFactory.decodeStream(is);
		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}
}

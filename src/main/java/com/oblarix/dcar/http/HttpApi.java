/*
 * Opens an HTTP connection for a URL string, then reads its body fully as bytes or decodes it into
 * a Bitmap.
 */
package com.oblarix.dcar.http;

import android.graphics.Bitmap;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

public interface HttpApi {
    public HttpURLConnection getConnection(String url) throws MalformedURLException, IOException;

    public byte[] download(HttpURLConnection conn) throws IOException;

    Bitmap downloadImage(HttpURLConnection conn) throws IOException;
}

/*
 * Builds a multipart/form-data POST in memory. The constructor opens the connection and sets the
 * boundary; addHeaderField, addFormField and addFilePart may then be called in any order. finish
 * must come last: it closes the body, sends it with a fixed length and returns the reply lines.
 * Because the whole body is buffered, headers can still be set after parts are added, but every
 * file is held in memory until it is sent.
 */
package com.taldarel.support;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/** A multipart/form-data POST, built in memory so headers can be set until finish() sends it. */
public class MultipartUtility {
    private static final String LINE_FEED = "\r\n";
    /**
     * The same boundary appears in the Content-Type header, before every part, and in the closing
     * line.
     */
    private final String boundary = "----PTD" + System.currentTimeMillis();
    private final String charset;
    private final HttpURLConnection httpConn;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setDoOutput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    public void addHeaderField(String name, String value) {
        httpConn.setRequestProperty(name, value);
    }

    public void addFormField(String name, String value) throws IOException {
        // Each field is written as a boundary line, a Content-Disposition header, a blank line and
        // the value, all encoded with the given charset.
        body.write(("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED + LINE_FEED
                + value + LINE_FEED).getBytes(charset));
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        // The type is guessed from the file name; unknown extensions are sent as
        // application/octet-stream.
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        body.write(("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_FEED
                + "Content-Type: " + (contentType != null ? contentType : "application/octet-stream")
                + LINE_FEED + LINE_FEED).getBytes(charset));
        InputStream in = new FileInputStream(uploadFile);
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, read);
        }
        in.close();
        // A CRLF ends the file's bytes before the next boundary.
        body.write(LINE_FEED.getBytes(charset));
    }

    public List<String> finish() throws IOException {
        // The closing boundary ends with --, so no parts may be added after this.
        body.write(("--" + boundary + "--" + LINE_FEED).getBytes(charset));
        // The fixed length comes from the buffered body, so the request is sent without chunking.
        httpConn.setFixedLengthStreamingMode(body.size());
        OutputStream out = httpConn.getOutputStream();
        body.writeTo(out);
        out.close();

        // An error status makes getInputStream throw.
        List<String> response = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset));
        for (String line; (line = reader.readLine()) != null; ) {
            // The reply is returned line by line, without line breaks.
            response.add(line);
        }
        reader.close();
        httpConn.disconnect();
        return response;
    }
}

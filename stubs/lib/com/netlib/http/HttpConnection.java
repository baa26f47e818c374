/*
 * Stand-in for the HTTP client library com.netlib.http, which is not served by any registry.
 * Own code, written from how the app calls it: a real HTTP client over HttpURLConnection that
 * sends form posts (multipart/form-data once a file is added) or GET requests, and keeps the
 * response body.
 */
package com.netlib.http;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class HttpConnection {

	private String url;
	private boolean usePost = false;
	private final List<String[]> params = new ArrayList<String[]>();
	private final List<Object[]> files = new ArrayList<Object[]>();
	private String response;

	public HttpConnection(Context context) {
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUsePost(boolean usePost) {
		this.usePost = usePost;
	}

	public void addParam(String name, String value) {
		params.add(new String[] {name, value == null ? "" : value});
	}

	/** The name may be "field,fileName"; without a comma it is both. */
	public void addFile(String name, InputStream data) {
		files.add(new Object[] {name, data});
	}

	public void connect() throws Exception {
		String query = formBody();
		String target = url;
		if (!usePost && query.length() > 0) {
			target += (url.contains("?") ? "&" : "?") + query;
		}
		HttpURLConnection con = (HttpURLConnection) new URL(target).openConnection();
		con.setConnectTimeout(15000);
		con.setReadTimeout(30000);
		if (usePost) {
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			byte[] body;
			if (files.isEmpty()) {
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				body = query.getBytes("UTF-8");
			} else {
				String boundary = "----netlib" + System.nanoTime();
				con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				body = multipartBody(boundary);
			}
			OutputStream out = con.getOutputStream();
			out.write(body);
			out.close();
		}
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		response = in == null ? "" : new String(readAll(in), "UTF-8");
		con.disconnect();
	}

	public String getResponse() {
		return response;
	}

	private String formBody() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String[] p : params) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(p[0], "UTF-8")).append('=').append(URLEncoder.encode(p[1], "UTF-8"));
		}
		return sb.toString();
	}

	private byte[] multipartBody(String boundary) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String[] p : params) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p[0] + "\"\r\n\r\n").getBytes("UTF-8"));
			out.write(p[1].getBytes("UTF-8"));
			out.write("\r\n".getBytes("UTF-8"));
		}
		for (Object[] f : files) {
			String name = (String) f[0];
			int comma = name.indexOf(',');
			String field = comma < 0 ? name : name.substring(0, comma);
			String fileName = comma < 0 ? name : name.substring(comma + 1);
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			InputStream in = (InputStream) f[1];
			out.write(readAll(in));
			in.close();
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}

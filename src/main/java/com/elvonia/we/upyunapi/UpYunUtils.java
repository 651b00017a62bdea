/*
 * Builds a connection per call in `open`, with the remote path under `BASE_URL` and fixed
 * timeouts, and moves bytes with `copy`. Upload streams a local file as a PUT and reports success
 * by status class. Download GETs into memory and returns null on any status other than 200. Both
 * wrap IO errors into `UpYunException`.
 */
package com.elvonia.we.upyunapi;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件存储（又拍云 REST）：PUT 上传，GET 下载
 */
public class UpYunUtils {

	// 存储空间地址，系统属性 we.upyun 可改
	private static final String BASE_URL = System.getProperty("we.upyun", "http://v0.api.upyun.com/welove");

	private static HttpURLConnection open(String remotePath) throws IOException {
		// One leading slash is removed so the URL gets no double slash, e.g. "/123/a.jpg" becomes
		// "123/a.jpg".
		if (remotePath.startsWith("/"))
			remotePath = remotePath.substring(1);
		HttpURLConnection con = (HttpURLConnection) new URL(BASE_URL + "/" + remotePath).openConnection();
		// 30-second limits for both connecting and each read.
		con.setConnectTimeout(30000);
		con.setReadTimeout(30000);
		return con;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		// Copies until `read` returns 0 or −1; only the input is closed here, and callers close
		// the output.
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		in.close();
	}

	/**
	 * 上传本地文件
	 * 
	 * @return true，存储已接收
	 */
	public static boolean uploadFile(String localPath, String remotePath) throws UpYunException {
		try {
			HttpURLConnection con = open(remotePath);
			con.setRequestMethod("PUT");
			con.setDoOutput(true);
			OutputStream out = con.getOutputStream();
			copy(new FileInputStream(localPath), out);
			out.close();
			int code = con.getResponseCode();
			con.disconnect();
			// Any 2xx status counts as accepted, e.g. 201 gives true and 404 gives false.
			return code / 100 == 2;
		} catch (IOException e) {
			throw new UpYunException(e.toString());
		}
	}

	/**
	 * 下载文件
	 * 
	 * @return 文件内容，存储中没有该文件时为 null
	 */
	public static byte[] downloadFile(String remotePath) throws UpYunException {
		try {
			HttpURLConnection con = open(remotePath);
			// Every non-200 status returns null, not only a missing file.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				con.disconnect();
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(con.getInputStream(), out);
			con.disconnect();
			return out.toByteArray();
		} catch (IOException e) {
			throw new UpYunException(e.toString());
		}
	}
}

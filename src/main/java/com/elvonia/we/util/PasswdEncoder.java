/*
 * Converts the locally saved login password to and from Base64 of its UTF-8 bytes, and produces
 * the hex MD5 digest sent to the server.
 */
package com.elvonia.we.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 密码编码：本地保存的登录密码（可还原，""仍为""）与提交服务器的MD5
 */
public class PasswdEncoder {

	public static String encodeLoginPwd(String pwd) {
		try {
			// `NO_WRAP` leaves no line breaks, so the encoded string fits in one preference value.
			return Base64.encodeToString(pwd.getBytes("utf-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	public static String decodeLoginPwd(String code) {
		try {
			return new String(Base64.decode(code, Base64.NO_WRAP), "utf-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * 32位小写十六进制MD5
	 */
	public static String getMD5Str(String str) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(str.getBytes("utf-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : md5) {
				// Masking makes the byte unsigned, so −1 prints as "ff"; the 16 digest bytes give
				// 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return "";
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
}

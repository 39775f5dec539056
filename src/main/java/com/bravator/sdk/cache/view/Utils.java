/*
 * Static helpers shared by the cache and view code. They cover the cache root on external storage,
 * hex digests, reading a file's first line, bitmaps packed inside the archive that holds the code,
 * and timestamps in a yyyy-MM-dd HH:mm:ss local format. Most helpers catch their own exceptions
 * and return a fallback value instead of throwing.
 */
package com.bravator.sdk.cache.view;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.bravator.common.storage.FileLister;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class Utils {
	public static final String cacheRoot;
	static {
		// Evaluated once at class load. SdCardController uses it as its starting cachePath, so it
		// ends with a separator.
		cacheRoot = Environment.getExternalStorageDirectory() + "/wqmobilecache/";
	}

	/**
	 * 读取文件第一行
	 * 
	 * @param path
	 * @return
	 */
	public static String readFirstLine(String path) {
		// A missing file, an empty file or a read error gives "0"; otherwise the first line is
		// returned trimmed.
		String result = "0";
		try {
			File downloadDateFile = new File(path);
			if (!downloadDateFile.exists()) {
				result = "0";
			} else {
				FileReader fr = new FileReader(downloadDateFile);
				BufferedReader bufr = new BufferedReader(fr);
				String line = null;
				if ((line = bufr.readLine()) == null) {
					result = "0";
				} else {
					result = line.trim();
				}
				bufr.close();
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * 字符串转化为MD5值
	 * 
	 * @param input
	 * @return
	 */
	public static String md5(String input) {
		String result = "null";
		// Null or empty input returns the literal "null" rather than a hash.
		if ((input != null) && (input.length() != 0)) {
			try {
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				byte[] buffer = input.getBytes("UTF-8");
				byte[] r = md5.digest(buffer);
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < r.length; i++) {
					// Masking turns the signed byte into 0 to 255, and values below 16 get a
					// leading zero, giving 32 hex digits in total.
					int n = r[i] & 0xff;
					if (n < 16)
						sb.append("0");
					sb.append(Integer.toHexString(n));
				}
				result = sb.toString().toUpperCase(Locale.getDefault());
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * 字符串转化为SHA1值
	 * 
	 * @param s
	 * @return
	 */
	public static String sha1(String s) {
		if (s == null || s.equals("null") || s.equals("")) {
			// Null, empty and the text "null" are returned unhashed as text; null becomes "null".
			return s + "";
		}
		String shaStr = "";
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			// getBytes here uses the platform default charset, unlike md5, which uses UTF-8.
			sha.update(s.getBytes());
			shaStr = toHex(sha.digest());
		} catch (Exception e) {
		}
		return shaStr;
	}

	/**
	 * 从第二个字节开始转化为大写十六进制字符串
	 * 
	 * @param input
	 * @return
	 */
	private static String toHex(byte[] input) {
		String output = "";
		for (int i = 1; i < input.length; i++) {
			String temp = Integer.toHexString(input[i] & 0xFF);
			if (temp.length() == 1) {
				output += "0" + temp;
			} else {
				output += temp;
			}
		}
		return output.toUpperCase(Locale.getDefault());
	}

	/**
	 * 加载bitmap。
	 * 
	 */
	public static Bitmap loadBitmap(String address) {
		Bitmap bitmap = null;
		InputStream inputStream = null;
		JarFile jar = null;
		try {
			ClassLoader loader = FileLister.class.getClassLoader();
			URL loc = loader.getResource(address);
			String path = loc.getFile();
			// For a resource inside a jar, the URL's file part has the form
			// file:/path/x.jar!/entry. Stripping the scheme and everything from "!" leaves the
			// archive path, which is opened to read the entry.
			if (path.startsWith("file:")) {
				path = path.substring("file:".length());
			}
			int i = path.indexOf("!");
			if (i > 0) {
				path = path.substring(0, i);
			}
			jar = new JarFile(path);
			JarEntry target = jar.getJarEntry(address);
			inputStream = jar.getInputStream(target);
			// Any failure, including a missing resource, returns null.
			bitmap = BitmapFactory.decodeStream(inputStream);
		} catch (Exception e) {
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			}
			if (jar != null) {
				try {
					jar.close();
				} catch (Exception e) {
				}
			}
		}
		return bitmap;
	}

	/**
	 * 获取当前时间字符串
	 * 
	 * @return
	 */
	public static String getNowTimestamp() {
		@SuppressLint("SimpleDateFormat")
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// java.sql.Date extends java.util.Date, so the formatter still prints the hours, minutes
		// and seconds of the current millisecond value.
		Date dt = new Date(System.currentTimeMillis());
		return formatter.format(dt);
	}

	/**
	 * 获取两个时间相差毫秒数
	 * 
	 * @return
	 */
	public static long getTimeDifference(String timeBefore, String timeAfter) {
		long result = 0L;
		try {
			@SuppressLint("SimpleDateFormat")
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			java.util.Date now = format.parse(timeBefore);
			java.util.Date date = format.parse(timeAfter);
			// Positive when timeAfter is later: 10:00:00 and 10:01:30 on the same day give 90000.
			// If either string fails to parse, 0 is returned.
			result = date.getTime() - now.getTime();
		} catch (Exception e) {
		}
		return result;
	}
}

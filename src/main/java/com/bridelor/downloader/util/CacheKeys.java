/*
 * Builds cache file names from URLs by hashing each URL with MD5 and keeping its last path
 * segment.
 */
package com.bridelor.downloader.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CacheKeys {
	
	public static String toCacheName(String url) {
		byte[] digest = md5(url.getBytes());
		BigInteger bi = new BigInteger(digest);
		// With no slash in the URL, lastIndexOf gives -1, so the whole URL is appended after the
		// base-36 hash.
		return bi.abs().toString(36) + url.substring(url.lastIndexOf("/") + 1);
	}
	
	private static byte[] md5(byte[] bytes) {
		MessageDigest md = null;
		byte[] digest = null;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(bytes);
			digest = md.digest();
		} catch (NoSuchAlgorithmException e) {
		}
		return digest;
	}
}

/*
 * Download module settings: the folder name, a base query URL that expects a package name
 * appended, and 20-second connect and read timeouts.
 */
package com.dalsaria.blankdoor.util;

public class Config {
	public static String FOLDER = "dbDownload";
	public static final String URL = "http://api.appstore.example/api/down/tjapp_api.php?packagename=";

	public static final  String SDK_VERSION ="1.0";

	public static final int CONNECT_TIMEOUT = 20 * 1000;
	public static final int READ_TIMEOUT = 20 * 1000;
}

/*
 * Replaces each space in a url with %20 and escapes no other character.
 */
package com.dalsaria.blankdoor.downloader.util;

public class UrlResolver {
    public static String resolve(String url) {
        return url.replace(" ", "%20");
    }
}

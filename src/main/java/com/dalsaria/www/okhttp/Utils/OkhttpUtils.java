/*
 * Builds request URLs: appendParams turns a map into query pairs for GET, and appendPostParams
 * joins a raw string; both pick '?' or '&' by whether the url already has a query.
 */
package com.dalsaria.www.okhttp.Utils;

import java.net.URLEncoder;
import java.util.Map;

public class OkhttpUtils {

    public static String appendParams(String url, Map params) {
        StringBuilder sb = new StringBuilder();
        sb.append(url + (url.contains("?") ? "&" : "?"));
        if (params != null && !params.isEmpty()) {

            for (Object key : params.keySet()) {
                // An "md5" entry adds its value as it is, with no key and no encoding.
                if(((String)key).equals("md5")){
                    sb.append((String) params.get(key)).append("&");
                }else {
                    sb.append(key).append("=").append(URLEncoder.encode((String) params.get(key))).append("&");
                }
            }
        }
        // Removes the last separator; with empty or null params that is the '?' or '&' added
        // above.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    //处理好post请求的url
    public static String appendPostParams(String urlS, String params) {
        urlS = urlS + (urlS.contains("?") ? "&" : "?");
        urlS = urlS + params;
        return urlS;
    }

}

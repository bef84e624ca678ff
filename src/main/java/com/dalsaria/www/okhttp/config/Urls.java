/*
 * Fixed endpoint URLs, a sample upload URL and a local image path, plus the host pair used to form
 * retry URLs.
 */
package com.dalsaria.www.okhttp.config;

public class Urls {

    public static final String GET_URL="http://203.0.113.10/android/dynamic.php";
    public static final String POST_URL="http://sou.tvstore.example/Admin/appsou/souzm_more";

    //测试的上传
    public static final String UPLOAD_URL = "http://203.0.113.10/android/dynamic.php?ctl=uploadpic&pcode=010110000&longitude=" +
            "0.000000&latitude=0.000000&devid=DEVICE_ID_PLACEHOLDER&version=1.0&key=" +
            "API_KEY_PLACEHOLDER&act=uploadedfile&name=&mod=mob&debug=1";

    public static final String path = "/storage/emulated/0/SNSF/Images/crop_1449732695721.png";

    /**
     * Each request URL has OLD_HOST_URL replaced by NEW_HOST_URL to give the URL used for retries.
     */
    public static final String OLD_HOST_URL = "api.tvdownload.example";
    public static final String NEW_HOST_URL = "api.tvdownload.example";

    //默认的应用推荐界面url
    public static final String DEFAULT_APPS_RECOMMEND = "http://zs.tvstore.example/app/uplist";

    //专题应用推荐界面url
    public static final String SPECIAL_APPS_RECOMMEND = "http://zs.tvstore.example/app/special.html";
}

/*
 * Keeps cookies in memory, one list per host; get creates an empty list on first lookup and
 * returns that live list, so add and remove work on the same list.
 */
package com.dalsaria.www.okhttp.cookie.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class MemoryCookieStore implements CookieStore {

    // cookies grouped by host
    private final HashMap<String, List<Cookie>> allCookies = new HashMap<>();

    @Override
    public void add(HttpUrl url, List<Cookie> cookies) {
        // Expects the host's list to exist already, as made by get; a new cookie replaces any
        // stored cookie of the same name, e.g. storing sid=2 over sid=1 leaves only sid=2.
        List<Cookie> cookiesOld = allCookies.get(url.host());
        List<Cookie> needRemove = new ArrayList<>();
        for (Cookie cookie : cookies) {
            for (Cookie cookieOld : cookiesOld) {
                if (cookie.name().equals(cookieOld.name())) {
                    needRemove.add(cookieOld);
                }
            }
        }
        cookiesOld.removeAll(needRemove);
        cookiesOld.addAll(cookies);
    }

    @Override
    public List<Cookie> get(HttpUrl url) {
        List<Cookie> cookies = allCookies.get(url.host());
        if (cookies == null) {
            cookies = new ArrayList<>();
            allCookies.put(url.host(), cookies);
        }
        return cookies;
    }

    @Override
    public boolean removeAll() {
        allCookies.clear();
        return true;
    }

    @Override
    public List<Cookie> getCookies() {
        List<Cookie> cookies=new ArrayList<>();
        // Flattens every host's list into a new list; changes to the result do not touch the
        // store.
        for (String key:allCookies.keySet()){
            cookies.addAll(allCookies.get(key));
        }
        return cookies;
    }

    @Override
    public boolean remove(HttpUrl uri, Cookie cookie) {
        List<Cookie> cookies=allCookies.get(uri.host());
        if(cookie!=null && cookies!=null){
            return cookies.remove(cookie);
        }
        return false;
    }

}

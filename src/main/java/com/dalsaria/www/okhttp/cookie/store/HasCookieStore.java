/*
 * For an object that exposes its CookieStore.
 */
package com.dalsaria.www.okhttp.cookie.store;

public interface HasCookieStore {
    CookieStore getCookieStore();
}

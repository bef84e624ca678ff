/*
 * Serializable base with a fixed serialVersionUID for beans to extend.
 */
package com.dalsaria.www.okhttp.bean;

import java.io.Serializable;

public class BaseBean implements Serializable {
    private static final long serialVersionUID = 1L;
}

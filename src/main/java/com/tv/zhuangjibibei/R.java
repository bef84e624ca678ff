package com.tv.zhuangjibibei;

public final class R {

}

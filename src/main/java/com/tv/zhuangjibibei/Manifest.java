package com.tv.zhuangjibibei;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "com.tv.zhuangjibibei.permission.JPUSH_MESSAGE";
    public static final String MIPUSH_RECEIVE = "com.tv.zhuangjibibei.permission.MIPUSH_RECEIVE";
    /**
     * Permission declared for the Baidu Push SDK, with prefix "baidu.push.permission.WRITE_PUSHINFOPROVIDER".
     */
    public static final String zhuangjibibei = "baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.tv.zhuangjibibei";
  }
}

package com.dalsaria.flames.ui.base.statistics;

/**
 * code is the msgtj "type" (SHOW to INSTALL) or the errtj "status" (DOWN_INSTALL_*).
 */
public enum StatisticsType {
    SHOW("1"),
    JUMP_DETAIL("2"),
    DOWNLOAD("3"),
    INSTALL("4"),
    DOWN_INSTALL_SUCCEED("10"),
    DOWN_INSTALL_FAILED("11");

    public final String code;

    StatisticsType(String code) {
        this.code = code;
    }
}

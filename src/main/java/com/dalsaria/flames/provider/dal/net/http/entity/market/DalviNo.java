/*
 * Getter-only bean for the market app's fields.
 */
package com.dalsaria.flames.provider.dal.net.http.entity.market;

/**
 * The market app: its package, and what a type "4" message needs to download it.
 */
public class DalviNo {

    private String baoming;
    private String litpic;
    private String appname;
    private String appver;
    /**
     * length and appcode are boxed types, so a caller must check for null before unboxing them.
     */
    private Long length;
    private String downurl;
    private Integer appcode;

    public String getBaoming() {
        return baoming;
    }

    public String getLitpic() {
        return litpic;
    }

    public String getAppname() {
        return appname;
    }

    public String getAppver() {
        return appver;
    }

    public Long getLength() {
        return length;
    }

    public String getDownurl() {
        return downurl;
    }

    public Integer getAppcode() {
        return appcode;
    }
}

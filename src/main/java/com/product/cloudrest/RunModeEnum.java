/*
 * Three run modes, each with a numeric code and a Chinese label. The static lookups compare the
 * code's decimal text with the given string and throw ServiceRuntimeException when no constant
 * matches.
 */
package com.product.cloudrest;

import com.product.exception.ServiceRuntimeException;

public enum RunModeEnum {
    CLOUD(1, "云服务"),
    LOCAL(2, "本地服务"),
    OFFLINE(3, "脱机");

    private Integer code;
    private String chineseName;

    private RunModeEnum(Integer code, String chineseName) {
        this.code = code;
        this.chineseName = chineseName;
    }

    /**
     * Formats as code in brackets then label; CLOUD gives "[1]云服务".
     */
    public String export() {
        return String.format("[%s]%s", getCode(), getChineseName());
    }

    public static String export(String code) {
        for (RunModeEnum o : RunModeEnum.values()) {
            // Matching is on exact text, so "2" finds LOCAL but "02" or " 2" finds nothing.
            if (String.valueOf(o.code).equals(code)) {
                return String.format("[%s]%s", o.code, o.chineseName);
            }
        }
        throw new ServiceRuntimeException(String.format("ENUM ERROR[%s:%s]", RunModeEnum.class.getSimpleName(), code));
    }

    /**
     * Same lookup as export(String) but returns the constant itself, e.g. "3" gives OFFLINE.
     */
    public static RunModeEnum instance(String code) {
        for (RunModeEnum o : RunModeEnum.values()) {
            if (String.valueOf(o.code).equals(code)) {
                return o;
            }
        }
        throw new ServiceRuntimeException(String.format("ENUM ERROR[%s:%s]", RunModeEnum.class.getSimpleName(), code));
    }

    public static String chinese(String code) {
        for (RunModeEnum o : RunModeEnum.values()) {
            if (String.valueOf(o.code).equals(code)) {
                return o.chineseName;
            }
        }
        throw new ServiceRuntimeException(String.format("ENUM ERROR[SheetTypeCodeEnum:%s]", code));
    }

    public Integer getCode() {
        return code;
    }

    public String getChineseName() {
        return chineseName;
    }
}

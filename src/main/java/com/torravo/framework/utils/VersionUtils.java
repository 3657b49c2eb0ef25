/*
 * Turns an internal version string into a display one, for example "V1R0C0B1" becomes "v 1.0". The
 * input must contain "B".
 */
package com.torravo.framework.utils;

/**
 * 版本号工具类
 * 将内部版本号（截取 B 之前的部分）转换为对外显示的版本号
 */
public class VersionUtils {

    public static String getExternalVersion(String version) {
        String s = version.substring(0, version.indexOf("B")).replace("V", "v ").replace('R', '.').replace('C', '.');
        return s.endsWith(".0.0")?s.substring(0, s.lastIndexOf(".0")):s;
    }

}

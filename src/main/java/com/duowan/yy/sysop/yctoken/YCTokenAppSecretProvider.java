/*
 * Supplies an app key's secrets, keyed by secret version number.
 */
package com.duowan.yy.sysop.yctoken;

import java.util.Map;

/**
 * appServer提供接口
 */
public interface YCTokenAppSecretProvider {
    Map<Short, String> getAppsecret(int appkey);
}

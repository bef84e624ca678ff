/*
 * Marker type handed to the install receiver; it declares no callbacks.
 */
package com.tv.zhuangjibibei.download.filedl.receiver;

public interface AppInstallListener {
}

/*
 * Native hooks into game code that show or hide a waiting layer and report a purchase.
 */
package com.SynoBex.Me;

public class ShopHandler {
    /**
     * 显示等待对话框
     */
    public static native void nativeShowWaitingLayer();
    /**
     * 隐藏等待对话框
     */
    public static native void  nativeHideWaitingLayer(int size);
    /**
     * 购买成功
     */
    public static native void  nativeBuySuccess(int waitTime);
}

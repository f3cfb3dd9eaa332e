/*
 * Plain holder of a call's number, title and time, all set by the constructor.
 */
package com.quavinia.touchlock.lite.call;

public class CallInfo {
    public String number;
    public String title;
    public long time;

    public CallInfo(String number, String title, long time) {
        this.number = number;
        this.title = title;
        this.time = time;
    }
}

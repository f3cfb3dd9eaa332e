/*
 * Mutable pair of one int and one String with public fields and no behaviour.
 */
package com.quavinia.touchlock.lite;

/**
 * 整数数字与字符串 tuple2
 */
public class IntStringPair {
    public int number;
    public String text;
}

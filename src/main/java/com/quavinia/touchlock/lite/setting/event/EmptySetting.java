/*
 * Declares a class with no fields or methods of its own.
 */
package com.quavinia.touchlock.lite.setting.event;

public class EmptySetting {
}

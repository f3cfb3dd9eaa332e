/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.quavinia.touchlock.lite.lock.event;

public class Placeholder {
}

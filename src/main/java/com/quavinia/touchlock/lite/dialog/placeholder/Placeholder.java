package com.quavinia.touchlock.lite.dialog.placeholder;

/**
 * Declares no fields or methods, so it carries no state or behavior.
 */
public class Placeholder {

}

/*
 * Pairs a call type with a PhoneContact; the icon is the contact photo or the dialer icon, and the
 * label is the name or the formatted number.
 */
package com.quavinia.touchlock.lite.call;

import android.graphics.drawable.Drawable;

public class CallTypeEntry extends CallTypeBase {
    public PhoneContact contact;

    public CallTypeEntry(String type, PhoneContact contact) {
        super(type);
        this.contact = contact;
    }

    public Drawable getIcon() {
        return contact.getIconDrawable();
    }

    public String getLabel() {
        return contact.getDisplayNumber();
    }
}

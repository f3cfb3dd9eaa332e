/*
 * Resolves a phone number to contact details and provides display values for overlays. fromNumber
 * queries contacts by the E.164-formatted number only when READ_CONTACTS is granted, and keeps the
 * first matching contact and that contact's first phone entry. Otherwise it holds the bare number.
 * Display getters fall back from name to formatted number, and from contact photo to the icon of
 * the first dialer app.
 */
package com.quavinia.touchlock.lite.call;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.quavinia.touchlock.lite.MainApplication;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.TouchLockCommons;

import java.io.InputStream;
import java.util.List;

import lib.contacts.core.model.Contact;
import lib.contacts.core.model.Contacts;
import lib.contacts.core.model.PhoneNumber;
import lib.contacts.core.model.Query;
import pub.devrel.easypermissions.EasyPermissions;

public class PhoneContact {
    private String number;
    // optional
    private String name;
    /**
     * Type of the matched contact's first listed phone entry; null when no contact was found.
     */
    private PhoneNumber.Type numberType;
    private String photoUri;

    public PhoneContact(String number) {
        this.number = number;
    }

    public PhoneContact(String number, String name, PhoneNumber.Type numberType, String photoUri) {
        this(number);
        this.name = name;
        this.numberType = numberType;
        this.photoUri = photoUri;
    }

    /**
     * Uses the icon of the first activity that handles ACTION_DIAL; returns null when none
     * resolves or that package can't be found.
     */
    private Drawable getFallbackIcon() {
        PackageManager manager = MainApplication.getInstance().getPackageManager();
        if (null != manager) {
            List<ResolveInfo> infos = manager.queryIntentActivities(new Intent(Intent.ACTION_DIAL), PackageManager.GET_META_DATA);
            if (null != infos && infos.size() > 0) {
                try {
                    return manager.getApplicationIcon(infos.get(0).activityInfo.packageName);
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        }
        return null;
    }

    public static PhoneContact fromNumber(String number) {
        // A null or empty number yields a contact whose number is "" and which has no name, type
        // or photo.
        if (TextUtils.isEmpty(number)) {
            return new PhoneContact("");
        } else {
            if (EasyPermissions.hasPermissions(MainApplication.getInstance(), Manifest.permission.READ_CONTACTS)) {
                Query query = Contacts.getQuery();
                // Matches on the normalized number field, so differently formatted inputs for the
                // same number can match.
                query.whereEqualTo(Contact.Field.PhoneNormalizedNumber, TouchLockCommons.formatPhoneNumberE164(number));
                List<Contact> contacts = query.find();
                if (!contacts.isEmpty()) {
                    Contact contact = contacts.get(0);
                    List<PhoneNumber> phones = contact.getPhoneNumbers();
                    if (!phones.isEmpty()) {
                        PhoneNumber phone = phones.get(0);
                        // Keeps the number as passed in, not the contact's stored form.
                        return new PhoneContact(number, contact.getDisplayName(), phone.getType(), contact.getPhotoUri());
                    }
                }
            }
        }
        return new PhoneContact(number);
    }

    public String getName() {
        return name;
    }

    public Drawable getPhoto() {
        // Any failure while opening or decoding the photo returns null, so getIconDrawable falls
        // back to the dialer icon.
        if (!TextUtils.isEmpty(photoUri)) {
            try {
                InputStream is = MainApplication.getInstance().getContentResolver().openInputStream(Uri.parse(photoUri));
                RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(MainApplication.getInstance().getResources(), is);
                drawable.setCircular(true);
                return drawable;
            } catch (Throwable e) {
            }
        }
        return null;
    }

    public String getDisplayNumber() {
        // The contact name takes precedence; otherwise the number is formatted.
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        return TouchLockCommons.formatPhoneNumber(number);
    }

    public Drawable getIconDrawable() {
        Drawable photo = getPhoto();
        if (photo != null) {
            return photo;
        }
        return getFallbackIcon();
    }

    public String getNumber() {
        return number;
    }

    public String getTypeLabel() {
        Context context = MainApplication.getInstance();
        // A null type (no matched contact) or any unlisted type gets the "other" label.
        if (PhoneNumber.Type.HOME == numberType) {
            return context.getString(R.string.phone_number_type_home);
        } else if (PhoneNumber.Type.WORK == numberType) {
            return context.getString(R.string.phone_number_type_work);
        } else if (PhoneNumber.Type.MOBILE == numberType) {
            return context.getString(R.string.phone_number_type_mobile);
        } else {
            return context.getString(R.string.phone_number_type_other);
        }
    }
}

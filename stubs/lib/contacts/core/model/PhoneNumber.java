// Stand-in for the Contacts library's PhoneNumber (lib.contacts.core.model): the type of a contact's number.
package lib.contacts.core.model;

import android.provider.ContactsContract.CommonDataKinds.Phone;

public class PhoneNumber {
    public enum Type {
        HOME, WORK, MOBILE, OTHER;

        static Type fromPhoneType(int type) {
            switch (type) {
                case Phone.TYPE_HOME:
                    return HOME;
                case Phone.TYPE_WORK:
                    return WORK;
                case Phone.TYPE_MOBILE:
                    return MOBILE;
                default:
                    return OTHER;
            }
        }
    }

    private final Type type;

    PhoneNumber(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}

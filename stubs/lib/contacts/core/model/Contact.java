// Stand-in for the Contacts library's Contact (lib.contacts.core.model): a contact's name, photo uri and the phone numbers found.
package lib.contacts.core.model;

import java.util.ArrayList;
import java.util.List;

public class Contact {
    /** The fields a query can match. */
    public enum Field {
        PhoneNormalizedNumber
    }

    private final String displayName;
    private final String photoUri;
    private final List<PhoneNumber> phoneNumbers = new ArrayList<>();

    Contact(String displayName, String photoUri) {
        this.displayName = displayName;
        this.photoUri = photoUri;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public List<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }
}

// Stand-in for the Contacts library's Query (lib.contacts.core.model): finds contacts by normalized phone number through ContactsContract.
package lib.contacts.core.model;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    private final Context context;
    private String normalizedNumber;

    Query(Context context) {
        this.context = context;
    }

    public Query whereEqualTo(Contact.Field field, Object value) {
        if (field == Contact.Field.PhoneNormalizedNumber) {
            normalizedNumber = String.valueOf(value);
        }
        return this;
    }

    /** The matching contacts, each with the matching phone numbers; empty when none or on error. */
    public List<Contact> find() {
        Map<Long, Contact> contacts = new LinkedHashMap<>();
        if (normalizedNumber == null) {
            return new ArrayList<>();
        }
        String[] projection = {Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.PHOTO_URI, Phone.TYPE};
        try (Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI, projection,
                Phone.NORMALIZED_NUMBER + " = ?", new String[]{normalizedNumber}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                long id = cursor.getLong(0);
                Contact contact = contacts.get(id);
                if (contact == null) {
                    contact = new Contact(cursor.getString(1), cursor.getString(2));
                    contacts.put(id, contact);
                }
                contact.getPhoneNumbers().add(new PhoneNumber(PhoneNumber.Type.fromPhoneType(cursor.getInt(3))));
            }
        } catch (RuntimeException e) {
            // No provider or no permission: nothing is found.
        }
        return new ArrayList<>(contacts.values());
    }
}

package com.dalvinex.fototiger.library.model;

/**
 * Provides a link between a contact in the address book and a Fototiger contact.
 * <p>
 * It is not associated with a Fototiger person in the database.
 */
public class AddressBookContact extends Contact {

    /**
     * Set once by the constructor; this class never changes it. It links this entry to its address
     * book contact.
     */
    private String mLookupKey;

    /**
     * Creates a new address book contact
     * @param name the name of the contact
     * @param lookupKey the lookup key (from {@link android.provider.ContactsContract.Contacts#LOOKUP_KEY})
     */
    public AddressBookContact(String name, String lookupKey) {
        // No Fototiger id and a tag count of zero, because no Fototiger person row backs this
        // entry.
        super(name, null, 0);
        mLookupKey = lookupKey;
    }

    /**
     * Returns the lookup key.
     * @return the lookup key (from {@link android.provider.ContactsContract.Contacts#LOOKUP_KEY})
     */
    public String getLookupKey() {
        return mLookupKey;
    }
}

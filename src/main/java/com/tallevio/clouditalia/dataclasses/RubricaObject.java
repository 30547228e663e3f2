package com.tallevio.clouditalia.dataclasses;

/**
 * Holder for one address book entry: name and number, stored as given.
 */
public class RubricaObject {
    private String contactName;
    private String phoneNumber;

    public RubricaObject(String contactName, String phoneNumber) {
        this.contactName = contactName;
        this.phoneNumber = phoneNumber;
    }

    public String getContactName() {
        return this.contactName;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }
}

package com.drarirel.autoprofile.models;

/**
 * The contact of a contact rule: a display name and its phone numbers, several joined by "/".
 */
public class MyContact {

    private String name;
    /**
     * Several numbers are joined by '/', as in "0501234567/0529876543"; this class never splits
     * them.
     */
    private String phone;

    public MyContact(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}

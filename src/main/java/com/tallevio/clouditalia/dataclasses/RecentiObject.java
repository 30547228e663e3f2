/*
 * Plain mutable bean with a no-argument constructor: each field keeps its Java default, 0 or null,
 * until its setter is called. The getters return the values exactly as stored, with no formatting.
 */
package com.tallevio.clouditalia.dataclasses;

/**
 * Holder for one recent call, as read back from the recents table.
 */
public class RecentiObject {
    /**
     * Row id of the recent call in the recents table; 0 until setId is called.
     */
    private long id;
    private String phoneNumber;
    private String date;
    private String time;
    private String fullName;

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getDate() {
        return this.date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getFullName() {
        return this.fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }
}

/*
 * Holds one library event as public fields; the event manager fills them from each item of a
 * search response and turns the numeric signup and featured values into booleans.
 */
package com.pritetor.cteventsmanager;

public class CTEvent {
    public String title;
    public String date;
    public String time;
    public String location;
    public String library;
    public String summary;
    public boolean allowsSignup;
    public String link;
    public String recordId;
    public String length;
    public String type;
    public String agegroup;
    public String presenter;
    public String contactPhone;
    public String contactEmail;
    public String contactName;
    public String imageURL;
    public boolean isFeatured;
    public String iCalStart;
    public String iCalEnd;
    public int alarmHoursInPast;
    public boolean allowsICal;

    public CTEvent () {}

    /**
     * Reports true for every event without looking at any field.
     */
    public boolean canAddEventToCalendar() {
        return true;
    }

    // Not implemented; always reports success.
    public boolean addEventToCalendar() {
        return true;
    }
}

/*
 * Public fields shared by checkout and hold items, with no behavior.
 */
package com.pritetor.ctaccountsmanager;

public class CTAccountItem {
    public String recordId;
    public String title;
    public String homeLocation;
    public String status;
}

/*
 * Mutable set of public fields describing one patron account: identity, contact details, library
 * choices, patron codes, dates held as strings, status flags and totals. It has no methods, so
 * nothing checks or formats the values; whatever code fills it decides their form.
 */
package com.pritetor.ctaccountsmanager;

public class CTPatronAccount {
    public String recordId;
    public String username;
    public String name;
    public String address1;
    public String address2;
    public String emailAddress;
    public String homeLibrary;
    public String pickupLibrary;
    public String barcode;
    public String pType;
    public String pCode1;
    public String pCode2;
    public String expirationDate;
    public String expirationFormattedDate;
    public String createdDate;
    public String updatedDate;
    public String telephone1;
    public String telephone2;
    public String noticePreference;
    public String languagePreference;
    public boolean isBlocked;
    public boolean isExpired;
    public boolean hasFines;
    public boolean isLinked;
    public boolean isPrimaryAccount;
    public String pCode3;
    public String password;
    public int totalCheckouts;
    public int totalRenewals;
    public double totalFines;

}

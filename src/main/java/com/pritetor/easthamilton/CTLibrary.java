/*
 * Holds one library's configuration parsed from a JSON object. Name, code, website and SMS details
 * are read as plain strings, while the contact, card, website and social-media sections are kept
 * as unparsed JSON objects.
 */
package com.pritetor.easthamilton;

import org.json.JSONException;
import org.json.JSONObject;

public class CTLibrary {
    public String name;
    public String code;
    public String website;
    public String smsNumber;
    public String smsTextCode;
    public boolean requiresPassword;
    public JSONObject addresses;
    public JSONObject branches;
    public JSONObject phones;
    public JSONObject emails;
    public JSONObject libraryCardSettings;
    public JSONObject customWebsites;
    public JSONObject socialMedia;

    /**
     * Every key read here is required: getString and getJSONObject throw JSONException when a key
     * is absent. "sms" must be an object containing both "number" and "textCode".
     */
    public CTLibrary(JSONObject libraryJSON) throws JSONException {
        this.name = libraryJSON.getString ("name");
        this.code = libraryJSON.getString ("code");
        this.website = libraryJSON.getString ("website");
        this.smsNumber = libraryJSON.getJSONObject("sms").getString("number");
        this.smsTextCode = libraryJSON.getJSONObject("sms").getString("textCode");
        // The value is set to true whatever the JSON contains.
        this.requiresPassword = true;
        this.phones = libraryJSON.getJSONObject("phones");
        this.addresses = libraryJSON.getJSONObject("addresses");
        this.emails = libraryJSON.getJSONObject("emails");
        this.libraryCardSettings = libraryJSON.getJSONObject("libraryCardSettings");
        this.customWebsites = libraryJSON.getJSONObject("customWebsites");
        this.socialMedia = libraryJSON.getJSONObject("socialMedia");
    }

    /**
     * SMS counts as enabled only when the number is non-empty; an empty string returns false.
     */
    public boolean SMSEnabled() {
        if (smsNumber.length() > 0) { return true; } else {return false; }
    }
}

/*
 * Holds one catalog item as public fields, filled by the search and ISBN parsers.
 */
package com.pritetor.ctsearchmanager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CTSearchResult {
    public String title;
    public String recordId;
    public String author;
    public String material;
    public String publisher;
    public String location;
    public String callNumber;
    public String coverImage;
    public String reserveId;
    public String link;
    public String isbn;
    public String upc;
    public String edition;
    public boolean isRequestable = true;
    public boolean isDigital = false;
    /**
     * Starts as an empty list rather than null; only an ISBN lookup replaces it with the parsed
     * volume objects.
     */
    public List<JSONObject> volumes = new ArrayList<>();

    public CTSearchResult () {}
}

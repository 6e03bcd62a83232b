/*
 * Plain data holder for one database entry; generateAllText joins description, name, links and
 * subject into allText, with spaces between all but the two links.
 */
package com.pritetor.easthamilton;

public class CTDatabase {

    public String allText;
    public String databaseDescription;
    public String databaseSubject;
    public String databaseName;
    public String databaseLink;
    public String databaseAppLink;

    public void generateAllText()
    {
        allText = databaseDescription + " " + databaseName + " " + databaseLink + databaseAppLink + " " + databaseSubject;
    }
}

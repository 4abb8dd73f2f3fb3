/*
 * Plain holder that pairs a special-day string with its description; no date parsing or validation
 * happens here.
 */
package eu.pelnemex.conversations.model.own.contact;

public class SpecialDay{

    public String specialDay;
    public String description;

    public SpecialDay(String specialDay, String description) {
        this.specialDay = specialDay;
        this.description = description;
    }
}

/*
 * Plain holder that pairs a website string with its description label; both fields are public and
 * mutable.
 */
package eu.pelnemex.conversations.model.own.contact;

public class Website {

    public String website;
    public String description;

    public Website(String website, String description) {
        this.website = website;
        this.description = description;
    }
}

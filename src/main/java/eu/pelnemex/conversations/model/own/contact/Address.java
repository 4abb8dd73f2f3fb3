/*
 * Plain holder that pairs a contact's address text with a description label; both fields are
 * public and mutable.
 */
package eu.pelnemex.conversations.model.own.contact;

public class Address{

    public String address;
    public String description;

    public Address(String address, String description) {
        this.address = address;
        this.description = description;
    }
}

/*
 * Plain holder that pairs an email string with its description label; both fields are public and
 * mutable.
 */
package eu.pelnemex.conversations.model.own.contact;

public class Email{

    public String email;
    public String description;

    public Email(String email, String description) {
        this.email = email;
        this.description = description;
    }
}

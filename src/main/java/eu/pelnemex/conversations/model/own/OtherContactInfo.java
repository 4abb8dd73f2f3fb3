/*
 * Groups a contact's free-text remark with lists of addresses, websites, emails and special days;
 * every field is public and starts null, so readers must check each list before iterating.
 */
package eu.pelnemex.conversations.model.own;

import com.dodola.rocoo.Hack;

import eu.pelnemex.conversations.model.own.contact.Address;
import eu.pelnemex.conversations.model.own.contact.Email;
import eu.pelnemex.conversations.model.own.contact.SpecialDay;
import eu.pelnemex.conversations.model.own.contact.Website;

import java.util.List;

public class OtherContactInfo {
    public String remark;

    public List<Address> address;

    public List<Website> website;

    public List<Email> email;

    public List<SpecialDay> specialDay;

    public OtherContactInfo() {
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }
}

/*
 * Groups a contact's id, name, phone list and extra info, and renders it either as Gson JSON or as
 * a comma-joined list of numbers. Gson skips the transient fields, so the JSON and the comma list
 * draw on different phone fields.
 */
package eu.pelnemex.conversations.model.own.contact;

import com.google.gson.Gson;

import eu.pelnemex.conversations.model.own.OtherContactInfo;

import java.util.List;

public class PhoneContact{

    public String id;
    public String name;

    public List<Phone> numbers;

    public OtherContactInfo extra;
    public transient String phoneNumbers;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    /**
     * Joins each phone's numberNoMd5 in list order, so "111" and "222" give "111,222". An empty
     * list gives "", and numbers must be non-null.
     */
    public String phoneToString() {
        StringBuffer sb = new StringBuffer();
        for (Phone phone: numbers)
            sb.append(phone.numberNoMd5).append(",");

        // drop the trailing separator
        if (sb.length() > 0)
            sb.deleteCharAt(sb.length() -1);
        return sb.toString();
    }

}

/*
 * Holds one phone entry: number, numberNoMd5, and a description kept in the field spelled
 * discription. Because numberNoMd5 is transient, Gson and Java serialization skip it.
 */
package eu.pelnemex.conversations.model.own.contact;

public class Phone {

    public transient String numberNoMd5;
    public String number;
    public String discription;

    /**
     * The argument order differs from the field order: number comes first, then numberNoMd5.
     */
    public Phone(String number, String numberNoMd5, String discription) {
        this.numberNoMd5 = numberNoMd5;
        this.number = number;
        this.discription = discription;
    }

    @Override
    public String toString() {
        return "Phone{" +
                "numberNoMd5='" + numberNoMd5 + '\'' +
                ", number='" + number + '\'' +
                ", discription='" + discription + '\'' +
                '}';
    }
}

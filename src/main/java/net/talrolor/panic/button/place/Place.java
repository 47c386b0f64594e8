package net.talrolor.panic.button.place;

/** One place from the Places web service; the field names are its JSON keys, for Gson. */
public class Place {
    public String name;
    public String reference;
    public String vicinity;
    public String formatted_address;
    public String formatted_phone_number;

    @Override
    public String toString() {
        return name + " - " + (vicinity != null ? vicinity : formatted_address);
    }
}

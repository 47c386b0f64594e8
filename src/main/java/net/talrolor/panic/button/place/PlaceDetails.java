package net.talrolor.panic.button.place;

/** A Places details reply. */
public class PlaceDetails {
    public Place result;
}

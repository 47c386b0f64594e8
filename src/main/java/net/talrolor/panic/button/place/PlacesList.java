/*
 * Carries the status string and the list of places from a nearby search, filled by Gson from the
 * reply.
 */
package net.talrolor.panic.button.place;

import java.util.List;

/** A Places nearby search reply. */
public class PlacesList {
    public String status;
    public List<Place> results;

    @Override
    public String toString() {
        return status + " " + results;
    }
}

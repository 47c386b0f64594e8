/*
 * Holds one crime record, with every value kept as a string exactly as the reply sends it, plus
 * get/set pairs. Coordinates, date and time stay text, so a caller that needs numbers must parse
 * lat and lng itself. witnessed and privacy can be set but have no getter. toString gives a
 * one-line summary.
 */
package net.talrolor.panic.button.beanclass;

/** One crime from get_crimes.php; the field names are the reply's keys, for Gson. */
public class Data {
    /**
     * Mixed snake_case and camelCase follow the reply's keys. Renaming a field changes which key
     * fills it.
     */
    private String crime_id;
    private String dbName;
    private String type;
    private String description;
    private String date;
    private String time;
    private String lat;
    private String lng;
    private String actual;
    private String witnessed;
    private String privacy;
    private String photo;

    public String getCrime_id() {
        return crime_id;
    }

    public void setCrime_id(String crime_id) {
        this.crime_id = crime_id;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getActual() {
        return actual;
    }

    public void setActual(String actual) {
        this.actual = actual;
    }

    public void setWitnessed(String witnessed) {
        this.witnessed = witnessed;
    }

    public void setPrivacy(String privacy) {
        this.privacy = privacy;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    @Override
    public String toString() {
        // Unset fields print as the word null. For example, type "Theft" with nothing else set
        // gives "Theft at null,null on null null".
        return type + " at " + lat + "," + lng + " on " + date + " " + time;
    }
}

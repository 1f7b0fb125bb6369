/*
 * Holds one appointment slot as a date string and an heures string, both set by the constructor.
 */
package model;

public class Rendezvous  {


    String date;
    String heures;

    public Rendezvous(String date, String heures) {
        this.date = date;
        this.heures = heures;
    }

    public String getDate() {
        return date;
    }

    public String getHeures() {
        return heures;
    }
}

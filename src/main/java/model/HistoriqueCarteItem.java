/*
 * Holds one card-history record as five strings set by the constructor and read through getters by
 * HistoriqueCarteAdapter to fill a row.
 */
package model;

public class HistoriqueCarteItem {



    String reference;
    String date;
    String type;
    String compte;
    String etat;

    /**
     * All arguments are strings, so callers must keep the order reference, date, type, compte,
     * etat; a swap still compiles.
     */
    public HistoriqueCarteItem(String reference, String date, String type, String compte, String etat) {
        this.reference = reference;
        this.date = date;
        this.type = type;
        this.compte = compte;
        this.etat = etat;
    }

    public String getReference() {
        return reference;
    }

    public String getDate() {
        return date;
    }

    public String getType() {
        return type;
    }

    public String getCompte() {
        return compte;
    }

    public String getEtat() {
        return etat;
    }
}

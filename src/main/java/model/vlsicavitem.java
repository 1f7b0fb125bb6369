/*
 * Pairs a valeur string with a date string, both set by the constructor and read through getters.
 */
package model;

public class vlsicavitem {

    public vlsicavitem(String valeur, String date) {
        this.valeur = valeur;
        this.date = date;
    }

    public String getValeur() {
        return valeur;
    }

    public String getDate() {
        return date;
    }

    String valeur;
    String date;
}

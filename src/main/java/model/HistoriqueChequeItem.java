/*
 * Holds one chequebook-history record as four strings given to the constructor and read by
 * HistoriqueChequeAdapter to fill a row.
 */
package model;

public class HistoriqueChequeItem {

    String reference;
    String etat;
    String date;
    String bureau;

    /**
     * All parameters are strings, so callers must keep the reference, etat, date, bureau order.
     */
    public HistoriqueChequeItem(String reference, String etat, String date, String bureau, String number) {
        this.reference = reference;
        this.etat = etat;
        this.date = date;
        this.bureau = bureau;

    }

    public String getReference() {
        return reference;
    }



    public String getEtat() {
        return etat;
    }

    public String getDate() {
        return date;
    }

    public String getBureau() {
        return bureau;
    }




}

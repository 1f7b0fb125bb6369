/*
 * Holds seven strings for one row of SuiviCompteAdapter, which reads each one through its getter
 * and blanks it when it is empty or the text null.
 */
package model;

public class suivi_compte_item {

    String datedemande;
    String type;
    String daterdv;

    public String getDatedemande() {
        return datedemande;
    }

    public String getType() {
        return type;
    }

    public String getDaterdv() {
        return daterdv;
    }

    public String getMoyencontact() {
        return moyencontact;
    }

    public String getPseudo() {
        return pseudo;
    }

    public String getBureau() {
        return bureau;
    }

    public String getStatus() {
        return status;
    }

    /**
     * The order is datedemande, type, daterdv, moyencontact, pseudo, bureau, status; all seven
     * must be non-null because the adapter calls matches on each.
     */
    public suivi_compte_item(String datedemande, String type, String daterdv, String moyencontact, String pseudo, String bureau, String status) {
        this.datedemande = datedemande;
        this.type = type;

        this.daterdv = daterdv;
        this.moyencontact = moyencontact;
        this.pseudo = pseudo;
        this.bureau = bureau;
        this.status = status;
    }

    String moyencontact;
    String pseudo;
    String bureau;
    String status;
}

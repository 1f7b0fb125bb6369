/*
 * Holds one card statement line as libelle, detail, date, heure, montant, autorisation and devise
 * strings, set once by the constructor and read through getters.
 */
package model;

public class ItemExtraitCarte {
    public String getDetail() {
        return detail;
    }

    public String getHeure() {
        return heure;
    }

    String libelle;
    String detail;
    String date;
    String heure;
    String montant;
    String autorisation;
    String devise;

    /**
     * Callers pass eight strings with etat first, then the seven values in field order.
     */
    public ItemExtraitCarte(String etat, String libelle, String detail, String date, String heure, String montant, String autorisation, String devise) {
        this.libelle = libelle;
        this.detail = detail;
        this.date = date;
        this.heure = heure;
        this.montant = montant;
        this.autorisation = autorisation;
        this.devise = devise;
    }

    public String getLibelle() {
        return libelle;
    }

    public String getDate() {
        return date;
    }

    public String getMontant() {
        return montant;
    }

    public String getAutorisation() {
        return autorisation;
    }

    public String getDevise() {
        return devise;
    }
}

/*
 * Holds one account statement line as strings, filled once by the constructor and read through
 * getters. The constructor takes libelle before date, and reference after montant, an order that
 * differs from the field order. Callers must therefore match arguments to the parameter list, not
 * to the field layout.
 */
package model;

public class ExtraitItem {
    String date;
    String libelle;
    String reference;
    String montant;
    String type;
    String sequence;
    String code;
    String valeur;
    String benificaire;
    String devise;

    public String getDevise() {
        return devise;
    }

    public String getSequence() {
        return sequence;
    }

    public String getCode() {
        return code;
    }

    public String getValeur() {
        return valeur;
    }

    public String getBenificaire() {
        return benificaire;
    }

    // The first argument is accepted but not stored.
    public ExtraitItem(String today, String libelle, String date, String montant, String reference, String type, String sequence, String code, String valeur, String benificaire, String devise) {
        this.libelle = libelle;
        this.date = date;
        this.montant = montant;
        this.reference = reference;
        this.type = type;
        this.sequence = sequence;
        this.code = code;
        this.valeur = valeur;
        this.benificaire = benificaire;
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

    public String getReference() {
        return reference;
    }

    public String getType() {
        return type;
    }
}

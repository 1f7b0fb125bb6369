/*
 * Holds one transfer-history record as strings supplied to a fifteen-parameter constructor and
 * read through getters by HistoriqueVirementAdapter, both to fill a row and to build the arguments
 * of the transfer recap screen.
 */
package model;

public class HistoriqueVirementItem {

    /**
     * Getters are split around the constructor; each returns its field as given, with no
     * formatting or null check.
     */
    String nomBenificaire;
    String montant;
    String devise;
    String date;
    String etat;
    /**
     * ribbenificaire and ibanbenificaire are kept apart and passed under separate bundle keys,
     * rib_benificaire and iban_benificaire.
     */
    String ribbenificaire;
    String ibanbenificaire;
    String bic;
    String bank;
    /**
     * id is shown as the row's reference and idClient as its rib in HistoriqueVirementAdapter.
     */
    String id;
    String idClient;
    String motif;



    public String getMotif() {
        return motif;
    }

    public String getIdClient() {
        return idClient;
    }

    public String getRibbenificaire() {
        return ribbenificaire;
    }

    public String getIbanbenificaire() {
        return ibanbenificaire;
    }

    public String getBic() {
        return bic;
    }

    public String getBank() {
        return bank;
    }

    /**
     * ribdebit, reference and typetransaction are accepted but not stored. All fifteen parameters
     * are Strings, so swapping two still compiles and silently mislabels fields.
     */
    public HistoriqueVirementItem(String nomBenificaire, String montant, String devise, String date, String etat, String ribdebit, String ribbenificaire, String ibanbenificaire, String bic, String bank, String reference, String typetransaction, String id, String idClient, String motif) {
        this.nomBenificaire = nomBenificaire;
        this.montant = montant;
        this.devise = devise;
        this.date = date;
        this.etat = etat;
        this.ribbenificaire = ribbenificaire;
        this.ibanbenificaire = ibanbenificaire;
        this.bic = bic;
        this.bank = bank;
        this.id = id;
        this.idClient = idClient;
        this.motif = motif;
    }

    public String getNomBenificaire() {
        return nomBenificaire;
    }

    public String getMontant() {
        return montant;
    }

    public String getDevise() {
        return devise;
    }

    public String getDate() {
        return date;
    }

    public String getEtat() {
        return etat;
    }



    public String getId() {
        return id;
    }
}

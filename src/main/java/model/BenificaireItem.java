/*
 * Holds one beneficiary as read by BenificaireAdapter: label, bank, BIC, RIB, IBAN, and a type
 * string where NATIONAL selects the RIB display and any other value the IBAN and BIC one, plus a
 * mutable select flag.
 */
package model;

public class BenificaireItem {
    String  libelle, bank, bic, rib,iban,type;

    public String getLibelle() {
        return libelle;
    }

    public String getBank() {
        return bank;
    }

    public String getBic() {
        return bic;
    }

    public String getRib() {
        return rib;
    }

    public String getType() {
        return type;
    }

    public Boolean getSelect() {
        return select;
    }

    public void setSelect(Boolean select) {
        this.select = select;
    }

    Boolean select;
    public String getIban() {
        return iban;
    }

    public BenificaireItem(String libelle, String bank, String bic, String rib, String iban, String etat, String type , Boolean select) {
        this.libelle = libelle;
        this.bank = bank;
        this.bic = bic;
        this.rib = rib;
        this.iban = iban;
        this.type=type;

        this.select = select;
    }
}

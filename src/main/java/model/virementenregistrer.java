/*
 * Holds one record made of twelve strings, idtemplate through devise, plus a Boolean select flag.
 * The strings are set once by the constructor, and only select has a setter, so list code can
 * toggle it while the rest stays fixed.
 */
package model;

public class virementenregistrer {

    String idtemplate;
    String idclient;
    String ribdebit;
    String nombenificaire;
    String ribbenifecaire;
    String ibanbenificaire;
    String bic;

    public Boolean getSelect() {
        return select;
    }

    /**
     * Changes only this object; the row shows the new state after the adapter binds it again.
     */
    public void setSelect(Boolean select) {
        this.select = select;
    }

    /**
     * A boxed Boolean that may hold null, but VirementEnregistrerAdapter unboxes it and needs true
     * or false.
     */
    Boolean select;

    public String getIdtemplate() {

        return idtemplate;
    }

    public String getIdclient() {
        return idclient;
    }

    public String getRibdebit() {
        return ribdebit;
    }

    public String getNombenificaire() {
        return nombenificaire;
    }

    public String getRibbenifecaire() {
        return ribbenifecaire;
    }

    public String getIbanbenificaire() {
        return ibanbenificaire;
    }

    public String getBic() {
        return bic;
    }

    public String getBanque() {
        return banque;
    }

    public String getMotif() {
        return motif;
    }

    public String getReference() {
        return reference;
    }

    public String getMontant() {
        return montant;
    }

    public String getDevise() {
        return devise;
    }

    String banque;
    String motif;
    String reference;
    String montant;
    String devise;

    /**
     * Twelve Strings and then the Boolean, all taken by position; swapping neighboring strings
     * such as ribbenifecaire and ibanbenificaire still compiles, so callers must keep this order.
     */
    public virementenregistrer(String idtemplate, String idclient, String ribdebit, String nombenificaire, String ribbenifecaire, String ibanbenificaire, String bic, String banque, String motif, String reference, String montant, String devise, Boolean select) {
        this.idtemplate = idtemplate;
        this.idclient = idclient;
        this.ribdebit = ribdebit;
        this.nombenificaire = nombenificaire;
        this.ribbenifecaire = ribbenifecaire;
        this.ibanbenificaire = ibanbenificaire;
        this.bic = bic;
        this.banque = banque;
        this.motif = motif;
        this.reference = reference;
        this.montant = montant;
        this.devise = devise;
        this.select = select;
    }
}

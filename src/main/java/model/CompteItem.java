/*
 * Carries one account's display strings, set only by the constructor. CompteAdapter branches on
 * nomCompte ("CC", "TA" or other), compares num and solde with the literal "null", and passes
 * nature, num, code and devise into fragment arguments.
 */
package model;

public class CompteItem {
    String nature;
    String nomCompte;
    String num;
    String code;
    String solde;
    String devise;
    String autre;

    public String getDevise() {
        return devise;
    }

    public String getNature() {
        return nature;
    }

    public String getCode() {
        return code;
    }

    public String getAutre() {
        return autre;
    }

    // The first and fifth arguments are accepted but not stored.
    public CompteItem(String titre, String nomCompte, String nature, String num, String tipe, String code, String solde, String devise, String autre) {
        this.nomCompte = nomCompte;
        this.nature = nature;
        this.num = num;
        this.code = code;
        this.solde = solde;
        this.devise = devise;
        this.autre = autre;
    }

    public String getNomCompte() {
        return nomCompte;
    }

    public String getNum() {
        return num;
    }

    public String getSolde() {
        return solde;
    }


}

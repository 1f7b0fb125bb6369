/*
 * Holds num, solde, devise and autre strings for one entry, read through getters.
 */
package model;

public class sicavitem {
    String num;
    String solde;
    String devise;
    String autre;

    public String getDevise() {
        return devise;
    }

    /**
     * Of the nine positional arguments, num is the fourth and solde, devise and autre are the last
     * three; the fields receive only those four.
     */
    public sicavitem(String codeAbonne, String rib, String intitule, String num, String idclient, String rib1, String solde, String devise, String autre) {
        this.num = num;
        this.solde = solde;
        this.devise = devise;
        this.autre = autre;
    }

    public String getNum() {
        return num;
    }

    public String getAutre() {
        return autre;
    }

    public String getSolde() {
        return solde;
    }
}

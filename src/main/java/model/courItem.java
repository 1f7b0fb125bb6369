/*
 * Holds four display strings for one row of courChangeAdapter, set once by the constructor and
 * read through getters.
 */
package model;

public class courItem {

    String devise;
    String unite;


    public String getDevise() {
        return devise;
    }

    public String getUnite() {
        return unite;
    }

    public String getVente() {
        return vente;
    }

    public String getAchat() {
        return achat;
    }

    String vente;
    String achat;

    /**
     * The argument order is devise, unite, vente, achat, and there are no setters to change the
     * values afterwards.
     */
    public courItem(String devise, String unite, String vente, String achat) {
        this.devise = devise;
        this.unite = unite;
        this.vente = vente;
        this.achat = achat;
    }

}

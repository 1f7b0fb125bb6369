/*
 * Holds eighteen strings for one entry, all set once by the constructor and read through getters,
 * with no setters and no logic. Amounts such as solde, plafond and reste are kept as text.
 */
package model;

public class itemCarte {
    String title;
    String num;
    String description;
    String tituleur;
    /**
     * Capitalized unlike the other fields; the constructor assigns it without this because its
     * parameter rib differs in case.
     */
    String Rib;

    public String getIdcl() {
        return idcl;
    }

    String idcl;
    String plafond1;
    String plafond2;
    String plafond3;
    String etat;

    /**
     * plafond1 to plafond3 and reste1 to reste3 are strings, so any arithmetic on them needs
     * parsing by the caller.
     */
    public String getPlafond1() {
        return plafond1;
    }

    public String getPlafond2() {
        return plafond2;
    }

    public String getPlafond3() {
        return plafond3;
    }

    public String getEtat() {
        return etat;
    }

    public String getDate() {
        return date;
    }

    public String getReste1() {
        return reste1;
    }

    public String getReste2() {
        return reste2;
    }

    public String getReste3() {
        return reste3;
    }

    String date;
    String reste1;
    String reste2;
    String reste3;

    public String getTitle() {
        return title;
    }

    public String getNum() {
        return num;
    }

    public String getDescription() {
        return description;
    }

    public String getTituleur() {
        return tituleur;
    }

    public String getRib() {
        return Rib;
    }

    public String getType() {
        return type;
    }

    public String getSolde() {
        return solde;
    }

    public String getDevise() {
        return devise;
    }

    public String getImage() {
        return image;
    }

    String type;
    String solde;
    String devise;
    String image;

    /**
     * All eighteen arguments are Strings taken by position, and their order differs from the field
     * layout: after plafond3 come type, solde, devise and image, then date, reste1 to reste3, and
     * etat last. Swapping two of them still compiles, so callers must follow this order exactly.
     */
    public itemCarte(String title, String num, String description, String tituleur, String rib, String idcl, String plafond1, String plafond2, String plafond3, String type, String solde, String devise, String image, String date, String reste1, String reste2, String reste3, String etat) {
        this.title = title;
        this.num = num;
        this.description = description;
        this.tituleur = tituleur;
        Rib = rib;
        this.idcl = idcl;
        this.plafond1 = plafond1;
        this.plafond2 = plafond2;
        this.plafond3 = plafond3;
        this.type = type;
        this.solde = solde;
        this.devise = devise;
        this.image = image;
        this.date = date;
        this.reste1 = reste1;
        this.reste2 = reste2;
        this.reste3 = reste3;
        this.etat = etat;
    }
}

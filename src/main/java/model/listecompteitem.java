/*
 * Holds num, rib and devise for one entry; converting it to a string gives only the rib.
 */
package model;

public class listecompteitem {
    String num;
    String rib;
    String devise;

    public listecompteitem(String num, String rib, String devise) {
        this.num = num;
        this.rib = rib;
        this.devise = devise;
    }

    public String getNum() {
        return num;
    }

    public String getRib() {
        return rib;
    }

    public String getDevise() {
        return devise;
    }

    @Override
    public String toString() {
        return rib ;
    }
}

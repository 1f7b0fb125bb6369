/*
 * Holds one subscription entry: an id, a title, a state string and a mutable select flag that
 * AbonmentAdapter reads to check the row's box.
 */
package model;

public class AbonmentItem {
    String  id, title, etat;
    public Boolean getSelect() {
        return select;
    }

    public void setSelect(Boolean select) {
        this.select = select;
    }

    Boolean select;
    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getEtat() {
        return etat;
    }

    public AbonmentItem(String id,String title, String etat, Boolean select) {
        this.id=id;
        this.title = title;
   this.etat=etat;
        this.select = select;
    }
}

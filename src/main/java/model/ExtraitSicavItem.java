/*
 * Holds one SICAV order as strings set only by the constructor and read by ExtraitSicavAdapter.
 * The constructor takes ordernature before orderactionamount, the reverse of the field order, so
 * swapping those two arguments puts each value in the other's row field.
 */
package model;

public class ExtraitSicavItem {
    String code;
    String nbraction;
    String ordervlamount;
    String orderactionamount;
    String ordernature;
    String orderdate;

    public String getCode() {
        return code;
    }

    public String getNbraction() {
        return nbraction;
    }

    public String getOrdervlamount() {
        return ordervlamount;
    }

    public String getOrdernature() {
        return ordernature;
    }

    public String getOrderactionamount() {
        return orderactionamount;
    }

    public String getOrderdate() {
        return orderdate;
    }

    public ExtraitSicavItem(String code, String nbraction, String ordervlamount, String ordernature, String orderactionamount, String orderdate) {
        this.code = code;
        this.nbraction = nbraction;
        this.ordervlamount = ordervlamount;
        this.ordernature = ordernature;
        this.orderactionamount = orderactionamount;
        this.orderdate = orderdate;
    }
}

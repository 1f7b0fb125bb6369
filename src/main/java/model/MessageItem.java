/*
 * Holds one message exchange as strings: the user's objet, message and date, the reply text with
 * its author and date, and an etatMessage. All are set by the constructor and read by
 * MessageAdapter.
 */
package model;

public class MessageItem {

    String id;
    String code;
    String objet;
    String message;
    String date;
    String responseMessage;
    String responderMessage;
    String responsedateMessage;

    public String getResponseMessage() {
        return responseMessage;
    }

    public String getResponderMessage() {
        return responderMessage;
    }

    public String getResponsedateMessage() {
        return responsedateMessage;
    }

    public String getEtatMessage() {
        return etatMessage;
    }

    String etatMessage;

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getObjet() {
        return objet;
    }

    public String getMessage() {
        return message;
    }

    public String getDate() {
        return date;
    }

    /**
     * MessageAdapter calls matches on message and responseMessage, so null in either throws when
     * the row is drawn; absent parts are represented by empty strings.
     */
    public MessageItem(String id, String code, String objet, String message, String date, String responseMessage, String responderMessage, String responsedateMessage, String etatMessage) {
        this.id = id;
        this.code = code;
        this.objet = objet;
        this.message = message;
        this.date = date;
        this.responseMessage = responseMessage;
        this.responderMessage = responderMessage;
        this.responsedateMessage = responsedateMessage;
        this.etatMessage = etatMessage;
    }




}

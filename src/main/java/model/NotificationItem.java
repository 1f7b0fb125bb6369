/*
 * Plain holder for one notification: the constructor stores six strings, and getters expose title,
 * description, date and time.
 */
package model;

/**
 * One notification of the subscriber, as NotificationFragment lists it.
 */
public class NotificationItem {
    private String idcl;
    private String code;
    private String title;
    private String description;
    private String date;
    private String time;

    /**
     * Arguments are kept as given, null included; nothing is checked or formatted.
     */
    public NotificationItem(String idcl, String code, String title, String description, String date, String time) {
        this.idcl = idcl;
        this.code = code;
        this.title = title;
        this.description = description;
        this.date = date;
        this.time = time;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }
}

package model;

/**
 * A spinner entry: an id and the title the spinner shows.
 */
public class Places {
    private String id;
    private String title;

    public Places(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return title;
    }
}

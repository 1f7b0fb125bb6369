// Stand-in for iOSDialogs4Android (not served by any registry here): only the members this app calls,
// written for this project.
package com.varunjohn1990.iosdialogs4android;

/**
 * One option of an IOSDialog: an id for the listener, the text shown, whether the text is bold,
 * and a type (2 sets the button apart from the options above it, as for "cancel").
 */
public class IOSDialogButton {

    private final int id;
    private final String text;
    private final boolean bold;
    private final int type;

    public IOSDialogButton(int id, String text, boolean bold, int type) {
        this.id = id;
        this.text = text;
        this.bold = bold;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public boolean isBold() {
        return bold;
    }

    public int getType() {
        return type;
    }
}

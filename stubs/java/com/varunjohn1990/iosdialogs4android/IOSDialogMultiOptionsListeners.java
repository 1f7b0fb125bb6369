// Stand-in for iOSDialogs4Android (not served by any registry here): only the members this app calls,
// written for this project.
package com.varunjohn1990.iosdialogs4android;

/**
 * Told which option of an IOSDialog was tapped.
 */
public interface IOSDialogMultiOptionsListeners {

    void onClick(IOSDialog iosDialog, IOSDialogButton iosDialogButton);
}

/*
 * Carries an office name; isShow keeps its default of false.
 */
package io.tornebex.tornebex.bus;

public class ShowWelcomeDialogEvent {

    public boolean isShow;
    public String officeName;

    public ShowWelcomeDialogEvent(String _officeName) {
        officeName = _officeName;

    }
}

/*
 * Receives status and error messages as strings for display.
 */
package app.movement.ui;

public interface MessageView {
    void showStatus(String message);

    void showError(String message);
}

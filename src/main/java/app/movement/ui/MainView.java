package app.movement.ui;

import android.app.Activity;

import com.soltevex.teamleader.ui.ScreenDestination;

/**
 * What the main screen offers to presenters.
 */
public interface MainView {
    void setDrawerLocked(boolean locked);

    Activity getHostActivity();

    void showChoiceDialog(String title, String[] entries, String currentLang);

    void refreshMenu();

    void setTitle2(String title);

    void showMessage(String message);

    void hideKeyboard();

    void showInfo(String title, String message);

    void setLoading(boolean loading);

    /**
     * addToBackstack decides whether Back returns to the current page.
     */
    void openPage(ScreenDestination destination, boolean addToBackstack);
}

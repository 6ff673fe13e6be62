/*
 * Lists what other code can ask of the main screen: toolbar visibility, loading state, page
 * navigation by ScreenDestination, back stack, opening videos, links or page sets, and info
 * messages.
 */
package app.movement.ui;

import android.app.Activity;

import com.soltevex.teamleader.ui.ScreenDestination;

public interface MainView {
    void setActionBarShown(boolean shown);

    Activity getHostActivity();

    void showPages(String title, String[] urls, String shareUrl);

    void popBackStack();

    void openVideo(String url);

    void openUrl(String url);

    void navigateBack();

    void showInfo(String title, String message);

    void setLoading(boolean loading);

    void openPage(ScreenDestination destination, boolean addToBackstack);
}

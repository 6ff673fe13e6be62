/*
 * Sign-in screen that collects email and password and hands them unchanged to
 * SignInPresenter.signIn, either from the button or from the done action on the password field.
 * The presenter drives the view back through showForm, showProgress, onError and
 * onPasswordResetSent. Messages appear in a dialog only while the activity is alive. The presenter
 * is created and started in onActivityCreated and stopped in onDestroyView.
 */
package com.soltevex.teamleader.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import app.api.ApiService;
import app.nav.KeyboardUtils;

import com.soltevex.teamleader.R;

import java.util.Locale;

public class SignInFragment extends Fragment implements SignInPresenter.SignInView {

    private SignInPresenter presenter;
    private EditText emailInput;
    private EditText passwordInput;
    private View formView;
    private View progressView;

    private void onEditorAction(EditText textView) {
        submit();
    }

    private void onSubmitClick(View view) {
        submit();
    }

    private void onForgotClick(View view) {
        requestPasswordReset();
    }

    private void requestPasswordReset() {
        KeyboardUtils.hideKeyboard(emailInput);
        // Passes the forgot-password page and the terms address for the current resources to the
        // presenter.
        presenter.openPage(
                getString(R.string.forgot_password_uri),
                ApiService.getTermsUrl(getResources()));
    }

    private void submit() {
        // Hides the keyboard first; the field text is passed as typed, with no trimming or
        // validation here.
        KeyboardUtils.hideKeyboard(emailInput);
        String email = emailInput.getText().toString();
        String password = passwordInput.getText().toString();
        presenter.signIn(email, password);
    }

    private void showError(String message) {
        // Shown as a child dialog tagged error; the reset confirmation also comes through here, so
        // it carries the error title too.
        new ConfirmDialogFragment.Builder()
            .setTitle(getString(R.string.error_title))
            .setMessage(message)
            .setPositiveText(getString(R.string.ok))
            .show(getChildFragmentManager(), "error");
    }

    @Override
    public void onError(String message) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            showError(message);
        }
    }

    @Override
    public void showForm(boolean visible) {
        formView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showProgress(boolean visible) {
        progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPasswordResetSent() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            showError(getString(R.string.reset_sent));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            KeyboardUtils.hideActivityKeyboard(getActivity());
            // Requires the host activity to be a MainActivity, which supplies the session
            // controller.
            presenter = new SignInPresenter(this, ((MainActivity) getActivity()).getSessionController());
            presenter.start();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_login, container, false);

        View welcomeText = layout.findViewById(R.id.header);
        // Screen readers hear the app name and the welcome text joined by one space, and the
        // header is marked as an accessibility heading.
        welcomeText.setContentDescription(String.format(Locale.US, "%s %s",
                getString(R.string.app_name), getString(R.string.welcome)));
        ViewCompat.setAccessibilityHeading(welcomeText, true);

        progressView = layout.findViewById(R.id.login_progress);
        formView = layout.findViewById(R.id.login_form);

        emailInput = layout.findViewById(R.id.email);
        passwordInput = layout.findViewById(R.id.password);
        // Done on the password field submits just like the sign-in button.
        KeyboardUtils.setOnDoneAction(passwordInput, textView -> onEditorAction(textView));

        layout.findViewById(R.id.sign_in_button).setOnClickListener(view ->
            onSubmitClick(view));
        layout.findViewById(R.id.forgot_button).setOnClickListener(view ->
            onForgotClick(view));

        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.stop();
    }
}

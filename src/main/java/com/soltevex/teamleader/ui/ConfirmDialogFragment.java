/*
 * Shows an alert dialog whose title, message and button labels come from a Parcelable Builder, and
 * reports which button was pressed to a listener. Builder.toFragment stores the Builder in the
 * fragment's arguments under the key Builder.class.toString(). onCreate reads it back from there,
 * so the texts survive fragment recreation, and onCreateDialog asks it to build the AlertDialog.
 * onAttach picks the listener and onDetach drops it, and the two click handlers forward to it only
 * while it is set.
 */
package com.soltevex.teamleader.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class ConfirmDialogFragment extends DialogFragment {

    /**
     * Read from the arguments in onCreate; onCreateDialog relies on it being non-null.
     */
    private Builder builder;
    /**
     * Chosen in onAttach, and the parent fragment wins over the activity when both implement the
     * interface. It stays null if neither does, and a click then reaches no listener.
     */
    private ConfirmDialogListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that our parent gives us a callback.
        Fragment targetFragment = getParentFragment();

        if (targetFragment != null && targetFragment instanceof ConfirmDialogListener) {
            listener = (ConfirmDialogListener)targetFragment;
        } else if (activity instanceof ConfirmDialogListener) {
            listener = (ConfirmDialogListener)activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The key must match the one toFragment uses; a fragment created without toFragment has no
        // Builder under it and fails here.
        builder = getArguments().getParcelable(Builder.class.toString());

        if (builder == null) {
            throw new IllegalStateException("builder is missing");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both handlers pass this fragment rather than the DialogInterface, so the listener
        // receives the fragment itself.
        return builder.create(getActivity(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onPositiveClick(ConfirmDialogFragment.this);
                        }
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onNegativeClick(ConfirmDialogFragment.this);
                        }
                    }
                });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a click arriving after detach does not reach the old parent.
        listener = null;
    }

    /**
     * Implemented by the parent fragment or the host activity to receive the button result.
     */
    public interface ConfirmDialogListener {

        void onPositiveClick(ConfirmDialogFragment dialog);

        void onNegativeClick(ConfirmDialogFragment dialog);

    }

    /**
     * Holds the four texts and is itself the Parcelable stored in the fragment arguments.
     * Configure it with the setters, then call toFragment or show.
     */
    public static class Builder implements Parcelable {
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;

        public Builder() {}

        public ConfirmDialogFragment toFragment() {
            ConfirmDialogFragment fragment = new ConfirmDialogFragment();
            Bundle args = new Bundle();
            args.putParcelable(Builder.class.toString(), this);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * A null or empty text leaves its part out. For example, with no negativeText the dialog
         * has no negative button, and negativeClickListener is unused.
         */
        public AlertDialog create(
                Context context,
                DialogInterface.OnClickListener positiveClickListener,
                DialogInterface.OnClickListener negativeClickListener
        ) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

            if (!TextUtils.isEmpty(title)) {
                dialogBuilder.setTitle(title);
            }

            if (!TextUtils.isEmpty(message)) {
                dialogBuilder.setMessage(message);
            }

            if (!TextUtils.isEmpty(positiveText)) {
                dialogBuilder.setPositiveButton(positiveText, positiveClickListener);
            }

            if (!TextUtils.isEmpty(negativeText)) {
                dialogBuilder.setNegativeButton(negativeText, negativeClickListener);
            }

            return dialogBuilder.create();
        }

        public Builder setMessage(String message) {
            this.message = message;

            return this;
        }

        public Builder setNegativeText(String negativeText) {
            this.negativeText = negativeText;

            return this;
        }

        public Builder setPositiveText(String positiveText) {
            this.positiveText = positiveText;

            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;

            return this;
        }

        public void show(FragmentManager fragmentManager, String tag) {
            toFragment().show(fragmentManager, tag);
        }

        /**
         * Reads the four strings in the same order that writeToParcel writes them; changing one
         * order without the other swaps the texts.
         */
        public Builder(Parcel source) {
            this.title = source.readString();
            this.message = source.readString();
            this.positiveText = source.readString();
            this.negativeText = source.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.title);
            dest.writeString(this.message);
            dest.writeString(this.positiveText);
            dest.writeString(this.negativeText);
        }

        /**
         * Required by Parcelable so that getParcelable in onCreate can rebuild a Builder through
         * the Parcel constructor.
         */
        public static final Parcelable.Creator<Builder> CREATOR =
                new Parcelable.Creator<Builder>() {
                    @Override
                    public Builder createFromParcel(Parcel source) {
                        return new Builder(source);
                    }

                    @Override
                    public Builder[] newArray(int size) {
                        return new Builder[size];
                    }
                };
    }
}

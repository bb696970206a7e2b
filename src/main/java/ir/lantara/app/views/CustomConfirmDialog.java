/*
 * Shows a message in a dialog built from a custom layout with a positive and a negative button,
 * and a click on either runs that button's constructor listener and then closes the dialog. The
 * listeners live only in fields, and onCreate checks them before onCreateDialog wires them up.
 */
package ir.lantara.app.views;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ir.lantara.app.R;

public class CustomConfirmDialog extends DialogFragment {

    /**
     * These are set once at construction and stay null when the system builds the fragment through
     * the no-argument constructor.
     */
    private final String message;
    private final View.OnClickListener confirmListener;
    private final View.OnClickListener cancelListener;

    /**
     * For the system, which re-creates the fragment after a rotation or a restored process; the
     * message and listeners are gone then, so the dialog closes.
     */
    public CustomConfirmDialog() {
        this(null, null, null);
    }

    public CustomConfirmDialog(String message, View.OnClickListener confirmListener, View.OnClickListener cancelListener) {
        this.message = message;
        this.confirmListener = confirmListener;
        this.cancelListener = cancelListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the confirm listener is checked, since its absence marks such a re-created
        // instance.
        if (confirmListener == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.custom_confirm_dialog, null);

        TextView messageText = view.findViewById(R.id.dialog_message);
        final Button positiveButton = view.findViewById(R.id.btn_positive);
        final Button negativeButton = view.findViewById(R.id.btn_negative);
        messageText.setText(message);
        // The listener runs first and dismiss follows, and the negative button keeps the same
        // order.
        positiveButton.setOnClickListener(v -> {
            confirmListener.onClick(v);
            dismiss();
        });
        negativeButton.setOnClickListener(v -> {
            cancelListener.onClick(v);
            dismiss();
        });
        // The layout brings its own buttons, so the builder sets none of its own.
        builder.setView(view);
        return builder.create();
    }
}

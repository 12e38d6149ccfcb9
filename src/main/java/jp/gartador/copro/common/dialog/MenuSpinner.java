package jp.gartador.copro.common.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Spinner;

/**
 * A Spinner whose click lists its items in a dialog titled set_title, and which also reports
 * picking the item that is already selected (setOnItemSelectedEvenIfUnchangedListener).
 */
public class MenuSpinner extends Spinner {

    private String title;
    private boolean cancelable = false;
    private AdapterView.OnItemSelectedListener evenIfUnchangedListener;

    public MenuSpinner(Context context) {
        super(context);
    }

    public void set_title(String title) {
        this.title = title;
    }

    public void set_cancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setOnItemSelectedEvenIfUnchangedListener(AdapterView.OnItemSelectedListener listener) {
        this.evenIfUnchangedListener = listener;
    }

    @Override
    public boolean performClick() {
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setAdapter((ListAdapter) getAdapter(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setSelection(which);
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.setCancelable(cancelable);
        dialog.show();
        return true;
    }

    @Override
    public void setSelection(int position) {
        boolean unchanged = position == getSelectedItemPosition();
        super.setSelection(position);
        if (unchanged && evenIfUnchangedListener != null) {
            evenIfUnchangedListener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}

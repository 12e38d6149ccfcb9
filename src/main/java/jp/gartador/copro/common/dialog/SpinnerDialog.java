/*
 * Shows the items of a caller-supplied Spinner as a list inside an AlertDialog, and a tap selects
 * that item on the spinner and closes the dialog. setSpinner must be called before the dialog is
 * created. The fragment's arguments must be set, and their "title" entry becomes the dialog
 * message.
 */
package jp.gartador.copro.common.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import jp.gartador.copro.R;
import jp.gartador.copro.fragment.SnsDialogFragment;

public class SpinnerDialog extends DialogFragment {
    Resources resources;

    private Spinner spinner;

    /**
     * The spinner is held only in this field and is not saved with the fragment state.
     */
    public void setSpinner(Spinner spinner) {
        this.spinner = spinner;
    }

    private String TAG_NAME = "SpinnerDialogFragment";

    private SnsDialogFragment.ShareListener listener = null;

    private String title = null;

    /**
     * onCreate always reassigns title from the arguments, so a value set here before onCreate is
     * replaced.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        resources = getActivity().getResources();
        Bundle args = getArguments();
        // getArguments must not be null here; a missing "title" key yields null and no message.
        title = args.getString("title");
        if (savedInstanceState != null) {
            // The spinner it picks for is not restored, so a re-created dialog closes.
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // アラートダイアログのビルダークラス
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // インフレータ取得
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // ビュー設定
        View layout = inflater.inflate(R.layout.fragment_custom_spinner_dialog,null);

        final ListView listView = (ListView)layout.findViewById(R.id.listView1);

        // The list uses the spinner's own adapter object, so list positions match spinner
        // positions one to one.
        listView.setAdapter((ListAdapter) spinner.getAdapter());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                spinner.setSelection(position);
                dismiss();
            }
        });

        alertDialogBuilder.setView(layout);
        // The title is shown as the dialog's message text, not in its title bar.
        alertDialogBuilder.setMessage(title);

        // ダイアログ生成
        AlertDialog alertDialog = alertDialogBuilder.create();
        return alertDialog;
    }
}

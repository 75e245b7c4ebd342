/*
 * Gives fragments shortcuts for toasts and for a one-button alert dialog whose OK button uses the
 * primary color.
 */
package br.fgv.fgv.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.Toast;

import br.fgv.fgv.R;

public abstract class BaseFragment extends Fragment {

  /**
   * Uses getActivity() as the context, so both overloads must be called while the fragment is
   * attached.
   */
  protected void showToast(@StringRes int resId, int duration) {
    Toast.makeText(getActivity(), resId, duration).show();
  }

  protected void showToast(String text, int duration) {
    Toast.makeText(getActivity(), text, duration).show();
  }

  /**
   * titulo and message are string resource ids; the title id goes to the builder directly, while
   * the message is resolved with getString first.
   */
  protected void showDialog(int titulo,
          int message,
          Context contexto) {

    AlertDialog.Builder builder = new AlertDialog.Builder(contexto, R.style.Theme_AppCompat_Light_Dialog_Alert);

    builder.setTitle(titulo);
    builder.setMessage(getString(message));
    builder.setPositiveButton("OK",
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
              }
            });

    AlertDialog alert = builder.create();
    alert.show();

    // The button is fetched after show() because AlertDialog only creates its buttons then.
    Button okBtn = alert.getButton(AlertDialog.BUTTON_POSITIVE);
    okBtn.setTextColor(getResources().getColor(R.color.primary));
  }
}

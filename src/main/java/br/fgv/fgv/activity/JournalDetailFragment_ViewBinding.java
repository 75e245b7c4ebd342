/*
 * ButterKnife binding for JournalDetailFragment. The constructor looks up the six required text
 * views in the inflated view and assigns them to the fragment's fields. unbind sets them back to
 * null so the fragment holds no views once its view is gone.
 */
package br.fgv.fgv.activity;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import br.fgv.fgv.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class JournalDetailFragment_ViewBinding implements Unbinder {
  private JournalDetailFragment target;

  @UiThread
  public JournalDetailFragment_ViewBinding(JournalDetailFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if an id is missing from the layout or the view has another
    // type, naming the field in the message.
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.journal_detail_title, "field 'mTitle'", TextView.class);
    target.mAuthors = Utils.findRequiredViewAsType(source, R.id.journal_detail_author, "field 'mAuthors'", TextView.class);
    target.mSummaryTitle = Utils.findRequiredViewAsType(source, R.id.journal_detail_summary_title, "field 'mSummaryTitle'", TextView.class);
    target.mSummary = Utils.findRequiredViewAsType(source, R.id.journal_detail_summary, "field 'mSummary'", TextView.class);
    target.mDescriptionTitle = Utils.findRequiredViewAsType(source, R.id.journal_detail_description_title, "field 'mDescriptionTitle'", TextView.class);
    target.mDescription = Utils.findRequiredViewAsType(source, R.id.journal_detail_description, "field 'mDescription'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    JournalDetailFragment target = this.target;
    // A second unbind throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mAuthors = null;
    target.mSummaryTitle = null;
    target.mSummary = null;
    target.mDescriptionTitle = null;
    target.mDescription = null;
  }
}

/*
 * Sets JournalSectionFragment's mRecycler from the section_recycler view in the given layout, and
 * clears that field again on unbind. The lookup fails with an error naming the field if the view
 * is missing or is of another type.
 */
package br.fgv.fgv.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import br.fgv.fgv.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class JournalSectionFragment_ViewBinding implements Unbinder {
  private JournalSectionFragment target;

  @UiThread
  public JournalSectionFragment_ViewBinding(JournalSectionFragment target, View source) {
    this.target = target;

    target.mRecycler = Utils.findRequiredViewAsType(source, R.id.section_recycler, "field 'mRecycler'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    JournalSectionFragment target = this.target;
    // A second unbind throws, because the target reference was cleared by the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecycler = null;
  }
}

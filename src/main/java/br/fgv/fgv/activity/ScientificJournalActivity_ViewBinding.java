/*
 * Binds the optional journal_container FrameLayout into a ScientificJournalActivity on top of the
 * parent binding, and clears it on unbind. findOptionalViewAsType returns null instead of throwing
 * when the layout lacks that id, which lets the activity tell its layouts apart.
 */
package br.fgv.fgv.activity;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.UiThread;

import br.fgv.fgv.R;

import butterknife.internal.Utils;

public class ScientificJournalActivity_ViewBinding extends BaseActivity_ViewBinding {
  private ScientificJournalActivity target;

  @UiThread
  public ScientificJournalActivity_ViewBinding(ScientificJournalActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ScientificJournalActivity_ViewBinding(ScientificJournalActivity target, View source) {
    super(target, source);

    this.target = target;

    target.mContainer = Utils.findOptionalViewAsType(source, R.id.journal_container, "field 'mContainer'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    ScientificJournalActivity target = this.target;
    // Clearing target first makes a second unbind throw. The parent's unbind runs only after this
    // class's field is cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mContainer = null;

    super.unbind();
  }
}

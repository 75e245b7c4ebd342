/*
 * Binds the product detail screen's views into a ProductDetailActivity's fields and connects four
 * of them to its click handlers, on top of whatever the parent binding sets up. The constructor
 * finds each id under a root view, checks its type and stores it on the activity. unbind undoes
 * this: it clears those fields, removes the four click listeners, then hands off to the parent.
 * The activity's layout must already be in place before construction. unbind may run only once,
 * because a second call finds the target cleared and throws.
 */
package br.fgv.fgv.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.UiThread;

import br.fgv.fgv.R;
import br.fgv.fgv.view.FGVButton;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ProductDetailActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Activity whose fields get filled. unbind sets it to null, which is how a second unbind is
   * detected.
   */
  private ProductDetailActivity target;

  /**
   * Holds the action button so unbind can remove its click listener. The next three fields keep
   * the delete button, the update text and the cancel image for the same reason.
   */
  private View view7f09010d;

  private View view7f09010e;

  private View view7f09010f;

  private View view7f090118;

  /**
   * Searches the window's decor view, so the activity's content view must already be set or the
   * required lookups fail.
   */
  @UiThread
  public ProductDetailActivity_ViewBinding(ProductDetailActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ProductDetailActivity_ViewBinding(final ProductDetailActivity target, View source) {
    // The parent binding runs first, so its fields are bound before the detail-specific ones
    // below.
    super(target, source);

    this.target = target;

    View view;
    // findRequiredView throws when the id is missing under source, and castView throws when the
    // view has another type. The quoted field text names the field in either error.
    view = Utils.findRequiredView(source, R.id.product_detail_parent_header, "field 'mHeader'");
    target.mHeader = Utils.castView(view, R.id.product_detail_parent_header, "field 'mHeader'", ViewGroup.class);
    view = Utils.findRequiredView(source, R.id.product_detail_pb_content, "field 'mProgressContent'");
    target.mProgressContent = Utils.castView(view, R.id.product_detail_pb_content, "field 'mProgressContent'", ViewGroup.class);
    view = Utils.findRequiredView(source, R.id.product_ll_content, "field 'mContent'");
    target.mContent = Utils.castView(view, R.id.product_ll_content, "field 'mContent'", ViewGroup.class);
    view = Utils.findRequiredView(source, R.id.loading_progress_wheel, "field 'mLoading'");
    target.mLoading = Utils.castView(view, R.id.loading_progress_wheel, "field 'mLoading'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.error_ll_error, "field 'mErrorLayout'");
    target.mErrorLayout = Utils.castView(view, R.id.error_ll_error, "field 'mErrorLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.error_tv_text, "field 'mError'");
    target.mError = Utils.castView(view, R.id.error_tv_text, "field 'mError'", TextView.class);
    view = Utils.findRequiredView(source, R.id.product_detail_iv_image, "field 'mImage'");
    target.mImage = Utils.castView(view, R.id.product_detail_iv_image, "field 'mImage'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.product_detail_iv_image_discontinued, "field 'mImageDiscontinued'");
    target.mImageDiscontinued = Utils.castView(view, R.id.product_detail_iv_image_discontinued, "field 'mImageDiscontinued'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.product_detail_tv_name, "field 'mName'");
    target.mName = Utils.castView(view, R.id.product_detail_tv_name, "field 'mName'", TextView.class);
    view = Utils.findRequiredView(source, R.id.product_detail_tv_description, "field 'mDescription'");
    target.mDescription = Utils.castView(view, R.id.product_detail_tv_description, "field 'mDescription'", TextView.class);
    view = Utils.findRequiredView(source, R.id.product_detail_pb_progress, "field 'mProgress'");
    target.mProgress = Utils.castView(view, R.id.product_detail_pb_progress, "field 'mProgress'", ProgressBar.class);
    // The description names both a field and a method because this view is stored and also gets a
    // click handler.
    view = Utils.findRequiredView(source, R.id.product_detail_btn_action, "field 'mAction' and method 'onActionClick'");
    target.mAction = Utils.castView(view, R.id.product_detail_btn_action, "field 'mAction'", FGVButton.class);
    // Kept so unbind can later detach this listener.
    view7f09010d = view;
    // The debouncing listener drops a click that follows another in quick succession, so a fast
    // double tap reaches onActionClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActionClick();
      }
    });
    // Delete uses the same pattern: stored, kept for unbind, and given a debounced handler that
    // calls onDeleteClick.
    view = Utils.findRequiredView(source, R.id.product_detail_btn_delete, "field 'mDelete' and method 'onDeleteClick'");
    target.mDelete = Utils.castView(view, R.id.product_detail_btn_delete, "field 'mDelete'", FGVButton.class);
    view7f09010e = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeleteClick();
      }
    });
    // The cancel control is an ImageView rather than a button. It still gets the same debounced
    // wiring, to cancelDownload.
    view = Utils.findRequiredView(source, R.id.product_detail_pb_cancel, "field 'mCancel' and method 'cancelDownload'");
    target.mCancel = Utils.castView(view, R.id.product_detail_pb_cancel, "field 'mCancel'", ImageView.class);
    view7f090118 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancelDownload();
      }
    });
    // Update is bound as a plain TextView, but it is clickable through the same debounced listener
    // calling onUpdateClick.
    view = Utils.findRequiredView(source, R.id.product_detail_btn_update, "field 'mUpdate' and method 'onUpdateClick'");
    target.mUpdate = Utils.castView(view, R.id.product_detail_btn_update, "field 'mUpdate'", TextView.class);
    view7f09010f = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUpdateClick();
      }
    });
    // From here on the views are only stored; none of them gets a listener, so unbind needs
    // nothing beyond nulling their fields.
    view = Utils.findRequiredView(source, R.id.product_detail_lbl_screens, "field 'mScreenLabel'");
    target.mScreenLabel = Utils.castView(view, R.id.product_detail_lbl_screens, "field 'mScreenLabel'", TextView.class);
    view = Utils.findRequiredView(source, R.id.product_detail_rv_gallery, "field 'mGallery'");
    target.mGallery = Utils.castView(view, R.id.product_detail_rv_gallery, "field 'mGallery'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.product_detail_tv_information, "field 'mTitleInformation'");
    target.mTitleInformation = Utils.castView(view, R.id.product_detail_tv_information, "field 'mTitleInformation'", TextView.class);
    // Each metadata row is bound as a pair: the LinearLayout that wraps the row and the TextView
    // holding its value. There are nine such rows: edition, version, size, publisher, publication
    // date, pages, category, language and authors.
    view = Utils.findRequiredView(source, R.id.product_detail_edition_parent, "field 'mParentEdition'");
    target.mParentEdition = Utils.castView(view, R.id.product_detail_edition_parent, "field 'mParentEdition'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.product_detail_tv_edition, "field 'mEdition'");
    target.mEdition = Utils.castView(view, R.id.product_detail_tv_edition, "field 'mEdition'", TextView.class);
    view = Utils.findRequiredView(source, R.id.product_detail_version_parent, "field 'mParentVersion'");
    target.mParentVersion = Utils.castView(view, R.id.product_detail_version_parent, "field 'mParentVersion'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.product_detail_tv_version, "field 'mVersion'");
    target.mVersion = Utils.castView(view, R.id.product_detail_tv_version, "field 'mVersion'", TextView.class);
    view = Utils.findRequiredView(source, R.id.product_detail_size_parent, "field 'mParentSize'");
    target.mParentSize = Utils.castView(view, R.id.product_detail_size_parent, "field 'mParentSize'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.product_detail_tv_size, "field 'mSize'");
    target.mSize = Utils.castView(view, R.id.product_detail_tv_size, "field 'mSize'", TextView.class);
    view = Utils.findRequiredView(source, R.id.product_detail_publisher_parent, "field 'mParentPublisher'");
    target.mParentPublisher = Utils.castView(view, R.id.product_detail_publisher_parent, "field 'mParentPublisher'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.product_detail_tv_publisher, "field 'mPublisher'");
    target.mPublisher = Utils.castView(view, R.id.product_detail_tv_publisher, "field 'mPublisher'", TextView.class);
    view = Utils.findRequiredView(source, R.id.product_detail_publication_date_parent, "field 'mParentPublicationDate'");
    target.mParentPublicationDate = Utils.castView(view, R.id.product_detail_publication_date_parent, "field 'mParentPublicationDate'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.product_detail_tv_publication_date, "field 'mPublicationDate'");
    target.mPublicationDate = Utils.castView(view, R.id.product_detail_tv_publication_date, "field 'mPublicationDate'", TextView.class);
    view = Utils.findRequiredView(source, R.id.product_detail_pages_parent, "field 'mParentPages'");
    target.mParentPages = Utils.castView(view, R.id.product_detail_pages_parent, "field 'mParentPages'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.product_detail_tv_pages, "field 'mPages'");
    target.mPages = Utils.castView(view, R.id.product_detail_tv_pages, "field 'mPages'", TextView.class);
    view = Utils.findRequiredView(source, R.id.product_detail_category_parent, "field 'mParentCategory'");
    target.mParentCategory = Utils.castView(view, R.id.product_detail_category_parent, "field 'mParentCategory'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.product_detail_tv_category, "field 'mCategory'");
    target.mCategory = Utils.castView(view, R.id.product_detail_tv_category, "field 'mCategory'", TextView.class);
    view = Utils.findRequiredView(source, R.id.product_detail_language_parent, "field 'mParentLanguage'");
    target.mParentLanguage = Utils.castView(view, R.id.product_detail_language_parent, "field 'mParentLanguage'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.product_detail_tv_language, "field 'mLanguage'");
    target.mLanguage = Utils.castView(view, R.id.product_detail_tv_language, "field 'mLanguage'", TextView.class);
    view = Utils.findRequiredView(source, R.id.product_detail_authors_parent, "field 'mParentAuthors'");
    target.mParentAuthors = Utils.castView(view, R.id.product_detail_authors_parent, "field 'mParentAuthors'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.product_detail_tv_authors, "field 'mAuthors'");
    target.mAuthors = Utils.castView(view, R.id.product_detail_tv_authors, "field 'mAuthors'", TextView.class);
  }

  /**
   * Clears target first, so any repeated call throws instead of touching the activity again. It
   * then nulls every bound field so the activity stops holding these views. Next it removes the
   * four click listeners so the views stop referencing the activity. The parent's unbind runs
   * last.
   */
  @Override
  public void unbind() {
    ProductDetailActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mHeader = null;
    target.mProgressContent = null;
    target.mContent = null;
    target.mLoading = null;
    target.mErrorLayout = null;
    target.mError = null;
    target.mImage = null;
    target.mImageDiscontinued = null;
    target.mName = null;
    target.mDescription = null;
    target.mProgress = null;
    target.mAction = null;
    target.mDelete = null;
    target.mCancel = null;
    target.mUpdate = null;
    target.mScreenLabel = null;
    target.mGallery = null;
    target.mTitleInformation = null;
    target.mParentEdition = null;
    target.mEdition = null;
    target.mParentVersion = null;
    target.mVersion = null;
    target.mParentSize = null;
    target.mSize = null;
    target.mParentPublisher = null;
    target.mPublisher = null;
    target.mParentPublicationDate = null;
    target.mPublicationDate = null;
    target.mParentPages = null;
    target.mPages = null;
    target.mParentCategory = null;
    target.mCategory = null;
    target.mParentLanguage = null;
    target.mLanguage = null;
    target.mParentAuthors = null;
    target.mAuthors = null;

    // Listeners are removed through the retained view fields, because the matching activity fields
    // were already nulled above.
    view7f09010d.setOnClickListener(null);
    view7f09010d = null;
    view7f09010e.setOnClickListener(null);
    view7f09010e = null;
    view7f090118.setOnClickListener(null);
    view7f090118 = null;
    view7f09010f.setOnClickListener(null);
    view7f09010f = null;

    super.unbind();
  }
}

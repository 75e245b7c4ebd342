/*
 * Binds EndpointConfigActivity's four view fields and routes clicks on the change button to
 * onChangeEndPointClick. unbind clears the fields, removes the click listener, and then lets the
 * superclass unbind.
 */
package br.fgv.fgv.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.UiThread;

import br.fgv.fgv.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class EndpointConfigActivity_ViewBinding extends BaseActivity_ViewBinding {
  private EndpointConfigActivity target;

  /**
   * Kept so that unbind can detach the listener from the button.
   */
  private View changeButtonView;

  @UiThread
  public EndpointConfigActivity_ViewBinding(EndpointConfigActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public EndpointConfigActivity_ViewBinding(final EndpointConfigActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.mDeviceId = Utils.findRequiredViewAsType(source, R.id.endpoint_tv_device_id, "field 'mDeviceId'", TextView.class);
    target.mCurrentEndpoint = Utils.findRequiredViewAsType(source, R.id.endpoint_tv_current, "field 'mCurrentEndpoint'", TextView.class);
    target.mDebugOption = Utils.findRequiredViewAsType(source, R.id.endpoint_sw_debug, "field 'mDebugOption'", Switch.class);
    target.mNewEndpoint = Utils.findRequiredViewAsType(source, R.id.endpoint_et_new, "field 'mNewEndpoint'", EditText.class);
    // Only the view is needed here, not a typed field; the string names the method in the error
    // raised when the id is missing.
    view = Utils.findRequiredView(source, R.id.endpoint_btn_change, "method 'onChangeEndPointClick'");
    changeButtonView = view;
    // DebouncingOnClickListener drops clicks that arrive before its posted re-enable has run, so a
    // quick double tap starts only one endpoint check.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onChangeEndPointClick();
      }
    });
  }

  @Override
  public void unbind() {
    EndpointConfigActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDeviceId = null;
    target.mCurrentEndpoint = null;
    target.mDebugOption = null;
    target.mNewEndpoint = null;

    // Removing the listener stops a late click from reaching an activity whose bindings are
    // already cleared.
    changeButtonView.setOnClickListener(null);
    changeButtonView = null;

    super.unbind();
  }
}

package br.fgv.fgv.activity;

import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import br.fgv.fgv.R;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A base Activity that all AppActivities in
 * this application should extend.
 */
public abstract class BaseActivity extends AppCompatActivity {

  @Nullable
  @BindView(R.id.toolbar)
  protected Toolbar mToolbar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must be set before ButterKnife.bind, because binding looks the views up in it.
    setContentView(getContentView());

    ButterKnife.bind(this);

    // The toolbar is optional: layouts without R.id.toolbar leave mToolbar null, and no action bar
    // is installed.
    if (mToolbar != null) {
      setSupportActionBar(mToolbar);
      getSupportActionBar().setDisplayShowTitleEnabled(false);
    }
  }

  @Override
  protected void onDestroy() {
    // Cancels queued Croutons so none is shown after this activity is gone.
    Crouton.cancelAllCroutons();
    super.onDestroy();
  }

  /**
   * Get the layout view id associated with this Activity
   *
   * @return The layout view ID
   */
  @LayoutRes
  protected abstract int getContentView();

  /**
   * Displays a toast with a message for this Activity
   *
   * @param resId The Toast message String resource id
   */
  protected void showToast(@StringRes int resId,
          @ToastLength int duration) {
    Toast.makeText(this, resId, duration).show();
  }

  protected void showTip(@StringRes int msg) {
    // TODO: Implementar dicas de uso
  }

  /**
   * Limits duration arguments to the two Toast constants. Source retention means only lint checks
   * it; it has no effect at runtime.
   */
  @IntDef({ Toast.LENGTH_SHORT, Toast.LENGTH_LONG })
  @Retention(RetentionPolicy.SOURCE)
  public @interface ToastLength {
  }
}

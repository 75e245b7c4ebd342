/*
 * Fills a settings screen with read-only figures: the number of downloaded catalog products, the
 * disk space their download folder takes, the app version name and code, and a device identifier
 * from UuidManager. onCreate lets the base class set up the screen from getContentView. It then
 * wires the toolbar back arrow and writes each value once into its TextView; nothing here
 * refreshes them later.
 */
package br.fgv.fgv.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import br.fgv.fgv.R;
import br.fgv.fgv.util.CatalogDaoUtils;
import br.fgv.fgv.util.Utils;
import br.fgv.fgv.util.UuidManager;

import butterknife.BindView;

import java.io.File;

/**
 * This activity shows settings and information
 * <p/>
 */
public class SettingsActivity extends BaseActivity {

    private static final String TAG = "br.fgv.fgv.activity.SettingsActivity";

    @BindView(R.id.settings_tv_total_downloaded)
    TextView mTotalDownloaded;

    @BindView(R.id.settings_tv_total_space)
    TextView mTotalSpace;

    @BindView(R.id.settings_tv_version_build)
    TextView mVersionBuild;

    @BindView(R.id.settings_tv_device_id)
    TextView mDeviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, because both helpers write to the toolbar and the TextViews.
        setupActionBar();
        setAboutInfo();
    }

    private void setupActionBar() {
        mToolbar.setNavigationIcon(R.drawable.ic_action_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The arrow behaves like the system Back key.
                SettingsActivity.this.onBackPressed();
            }
        });
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_settings;
    }

    private void setAboutInfo() {
        // Shows the size of the downloaded id list, so three downloaded products display as 3.
        mTotalDownloaded.setText(String.valueOf(CatalogDaoUtils.getProductDownloadedIdList(this).size()));
        String downloadLocation = CatalogDaoUtils.getPathToDirectory();
        long downloadSize = Utils.getFolderSize(new File(downloadLocation));
        mTotalSpace.setText(Utils.humanReadableByteCount(downloadSize, true));

        String versionBuild = Utils.getApplicationVersionName(this);
        // Produces text such as "1.2 (15)" from version name 1.2 and version code 15.
        versionBuild += " (" + Utils.getApplicationVersionCode(this) + ")";
        mVersionBuild.setText(versionBuild);

        mDeviceId.setText(UuidManager.getUUID(this));
    }
}

package br.fgv.fgv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import br.fgv.fgv.R;
import br.fgv.fgv.activity.event.OnFilterEvent;
import br.fgv.fgv.activity.event.OnShowcaseMenuEvent;
import br.fgv.fgv.model.MenuItem;
import br.fgv.fgv.util.JSONHelper;
import br.fgv.fgv.util.Utils;
import br.fgv.fgv.webservice.FGVService;

import com.google.gson.JsonElement;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Drawer of the main screen: search by name, order by date or name, the configurable filters of
 * the server (applied and cleared through OnFilterEvent), and the entries that open About,
 * Settings, Endpoint, the tutorial and the coach marks.
 */
public class NavigationDrawerFragment extends Fragment {

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    private EditText mEtName;
    private RadioGroup mRgOrder;
    private RadioButton mRbDate;
    private RadioButton mRbName;
    private View mLblFilters;
    private LinearLayout mLlFilters;
    private List<CheckBox> mFilterBoxes = new ArrayList<>();
    private boolean mLoadingFilters;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        mEtName = (EditText) view.findViewById(R.id.drawer_et_name);
        mRgOrder = (RadioGroup) view.findViewById(R.id.drawer_rg_order);
        mRbDate = (RadioButton) view.findViewById(R.id.drawer_rb_date);
        mRbName = (RadioButton) view.findViewById(R.id.drawer_rb_name);
        mLblFilters = view.findViewById(R.id.drawer_lbl_filters);
        mLlFilters = (LinearLayout) view.findViewById(R.id.drawer_ll_filters);
        mFilterBoxes.clear();

        view.findViewById(R.id.drawer_btn_search).setOnClickListener(v -> applyFilter());
        view.findViewById(R.id.drawer_btn_apply).setOnClickListener(v -> applyFilter());
        view.findViewById(R.id.drawer_btn_clear).setOnClickListener(v -> clearFilter());

        view.findViewById(R.id.drawer_tv_about).setOnClickListener(v -> open(AboutActivity.class));
        view.findViewById(R.id.drawer_tv_settings).setOnClickListener(v -> open(SettingsActivity.class));
        view.findViewById(R.id.drawer_tv_endpoint).setOnClickListener(v -> open(EndpointConfigActivity.class));
        view.findViewById(R.id.drawer_tv_tutorial).setOnClickListener(v -> {
            closeDrawer();
            Intent intent = new Intent(getActivity(), TutorialActivity.class);
            intent.putExtra(TutorialActivity.EXTRA_FORCE_SHOW, true);
            startActivity(intent);
        });
        view.findViewById(R.id.drawer_tv_tips).setOnClickListener(v -> showTips());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asked again on each resume until the server answers (e.g. after the endpoint changed).
        if (mFilterBoxes.isEmpty() && !mLoadingFilters) {
            loadFilters();
        }
    }

    /**
     * @param fragmentId     id of this fragment's view in the activity layout
     * @param isDrawerLocked keeps the drawer open and locked, with no toggle (large landscape)
     * @param toolbar        toolbar that gets the toggle; may be null
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, boolean isDrawerLocked, Toolbar toolbar) {
        View container = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        if (isDrawerLocked) {
            // A layout may also place the menu beside the DrawerLayout, always shown.
            if (container.getParent() == mDrawerLayout) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, container);
            }
        } else {
            mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, toolbar,
                    R.string.drawer_open, R.string.drawer_close);
            mDrawerLayout.addDrawerListener(mDrawerToggle);
            mDrawerLayout.post(() -> mDrawerToggle.syncState());
        }
    }

    private void loadFilters() {
        mLoadingFilters = true;
        FGVService.getInstance(getActivity()).filterList(getActivity(), new Callback<JsonElement>() {
            @Override
            public void success(JsonElement response, Response httpResponse) {
                mLoadingFilters = false;
                if (!isAdded() || !mFilterBoxes.isEmpty() || !Utils.isResponseSuccessful(response)) {
                    return;
                }
                for (MenuItem item : JSONHelper.getMenuItemList(response.getAsJsonObject())) {
                    CheckBox box = new CheckBox(getActivity());
                    box.setText(item.getName());
                    box.setTag(item.getId());
                    mLlFilters.addView(box);
                    mFilterBoxes.add(box);
                }
                mLblFilters.setVisibility(mFilterBoxes.isEmpty() ? View.GONE : View.VISIBLE);
            }

            @Override
            public void failure(RetrofitError error) {
                mLoadingFilters = false;
            }
        });
    }

    private void applyFilter() {
        List<String> filters = new ArrayList<>();
        for (CheckBox box : mFilterBoxes) {
            if (box.isChecked()) {
                filters.add((String) box.getTag());
            }
        }
        String name = mEtName.getText().toString().trim();
        // The list fragment closes the drawer when it handles the event.
        EventBus.getDefault().post(new OnFilterEvent(name, new String[]{},
                filters.toArray(new String[filters.size()]), new Integer[]{},
                mRbDate.isChecked(), mRbName.isChecked()));
        ((MainActivity) getActivity()).selectProductListTab();
    }

    private void clearFilter() {
        mEtName.setText("");
        mRgOrder.clearCheck();
        for (CheckBox box : mFilterBoxes) {
            box.setChecked(false);
        }
        // An all-empty event makes the list drop its filters and load everything again.
        EventBus.getDefault().post(new OnFilterEvent("", new String[]{}, new String[]{},
                new Integer[]{}, false, false));
    }

    private void showTips() {
        closeDrawer();
        // Jumps to the catalogue without the page animation, so the cards are already in place
        // when the overlay reads their positions.
        ViewPager pager = (ViewPager) getActivity().findViewById(R.id.fragment_main_view_pager);
        if (pager != null) {
            pager.setCurrentItem(0, false);
        }
        ((MainActivity) getActivity()).selectProductListTab();
        EventBus.getDefault().post(new OnShowcaseMenuEvent(1));
    }

    private void open(Class<?> activityClass) {
        closeDrawer();
        startActivity(new Intent(getActivity(), activityClass));
    }

    private void closeDrawer() {
        // Does nothing while the drawer is locked open.
        ((MainActivity) getActivity()).closeDrawers();
    }
}

/*
 * Pages through a list of image URLs with one fragment per entry. The pager asks getItem for a
 * position, which builds an ImageFragment carrying that URL in its arguments bundle. The fragment
 * later inflates its layout, binds mImage and has Glide load the URL into it. The adapter holds
 * the caller's list itself, not a copy, so its count follows whatever that list holds.
 */
package br.fgv.fgv.activity.adapter;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import br.fgv.fgv.R;
import br.fgv.fgv.activity.BaseFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class ImagePageAdapter extends FragmentPagerAdapter {

    private ArrayList<String> mList;

    public ImagePageAdapter(FragmentManager supportFragmentManager, ArrayList<String> urls) {
        super(supportFragmentManager);
        mList = urls;
    }

    @Override
    public Fragment getItem(int position) {
        // Builds a new fragment on each call; the URL goes in the arguments bundle so it survives
        // the fragment being re-created by the system.
        return ImageFragment.getInstance(mList.get(position));
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    public static class ImageFragment extends BaseFragment {

        private static final String EXTRA_URL = "url";

        @BindView(R.id.fragment_image_view)
        ImageView mImage;

        /**
         * Factory instead of a constructor argument so the fragment keeps a no-argument
         * constructor and its URL lives in the arguments.
         */
        public static ImageFragment getInstance(String url) {
            ImageFragment fragment = new ImageFragment();
            Bundle bundle = new Bundle();
            bundle.putString(EXTRA_URL, url);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_image, container, false);
            // Must run before the Glide call, since mImage stays null until ButterKnife fills it
            // from rootView.
            ButterKnife.bind(this, rootView);

            // The activity supplies the Glide context; the URL read back here is the one
            // getInstance stored under EXTRA_URL.
            Glide.with(getActivity())
                    .load(getArguments().getString(EXTRA_URL))
                    .into(mImage);

            return rootView;
        }
    }

}

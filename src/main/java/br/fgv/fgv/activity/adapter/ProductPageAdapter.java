package br.fgv.fgv.activity.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import br.fgv.fgv.R;
import br.fgv.fgv.activity.DownloadedListFragment;
import br.fgv.fgv.activity.ProductListFragment;

/**
 * Pages of the main screen: 0 is the catalogue (ProductListFragment), 1 the downloads
 * (DownloadedListFragment).
 */
public class ProductPageAdapter extends FragmentPagerAdapter {

    private Context mContext;
    private SparseArray<Fragment> mFragments = new SparseArray<>();

    public ProductPageAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new ProductListFragment();
        }
        return new DownloadedListFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The fragment manager may hand back an instance restored after recreation, so the live
        // one is taken from here rather than from getItem.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * The live fragment of the page, or null while it is not created.
     */
    public Fragment getFragment(int position) {
        return mFragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 0) {
            return mContext.getString(R.string.tab_catalog);
        }
        return mContext.getString(R.string.tab_downloads);
    }
}

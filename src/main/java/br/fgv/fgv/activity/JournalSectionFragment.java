/*
 * Shows journal sections in a RecyclerView, where each section expands to list its articles, and
 * passes article taps on to the host activity. The section list comes from the arguments set by
 * getInstance, or from saved state when the fragment is recreated. onViewCreated sorts each
 * section's articles by id, wraps the JournalAdapter in an expandable item manager and attaches
 * it. Taps go through mCallback, so onAttach must run before any tap. onSaveInstanceState stores
 * the list and the expansion state. onDestroyView releases the manager, the RecyclerView and the
 * wrapped adapter, then drops the adapter references.
 */
package br.fgv.fgv.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.fgv.fgv.R;
import br.fgv.fgv.activity.adapter.JournalAdapter;
import br.fgv.fgv.model.Article;
import br.fgv.fgv.model.JournalSection;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class JournalSectionFragment extends BaseFragment {

    /**
     * Key under which the expandable manager's saved state is written in onSaveInstanceState and
     * read back in onViewCreated.
     */
    private static final String SAVED_STATE_EXPANDABLE_ITEM_MANAGER = "RecyclerViewExpandableItemManager";
    /**
     * Argument key written by getInstance and read in onViewCreated when there is no usable saved
     * list.
     */
    public static final String EXTRA_SECTION_LIST = "section_list";
    /**
     * Saved-state key for the current list. It is kept apart from the argument key, so a list
     * replaced by updateContent is the one restored after recreation.
     */
    private static final String KEY_SECTION_LIST = "key_section_list";
    private JournalAdapter mAdapter;
    /**
     * Host activity, set by the cast in onAttach; article taps from the adapter are forwarded
     * here.
     */
    private OnArticleSelected mCallback;

    /**
     * Starts empty, then is replaced by the argument list, the saved list, or a copy made in
     * updateContent.
     */
    private ArrayList<JournalSection> mSectionList = new ArrayList<>();

    @BindView(R.id.section_recycler)
    RecyclerView mRecycler;

    private RecyclerView.LayoutManager               mLayoutManager;
    private RecyclerView.Adapter                     mWrappedAdapter;
    private RecyclerViewExpandableItemManager        mRecyclerViewExpandableItemManager;

    /**
     * Stores the list in the fragment arguments rather than a field, so the system can rebuild the
     * fragment with the same list.
     */
    public static JournalSectionFragment getInstance(ArrayList<JournalSection> sectionList) {
        JournalSectionFragment fragment = new JournalSectionFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(EXTRA_SECTION_LIST, sectionList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_journal_section, container, false);
        // Fills mRecycler from the inflated layout; onViewCreated depends on this having run
        // first.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Stays null on first creation, so the manager is built without a previous expansion
        // state.
        Parcelable scrollState = null;
        if (savedInstanceState != null) {
            scrollState = savedInstanceState.getParcelable( SAVED_STATE_EXPANDABLE_ITEM_MANAGER );
        }

        mRecyclerViewExpandableItemManager = new RecyclerViewExpandableItemManager(scrollState);
        if (savedInstanceState != null) {
            // Prefers the saved list so content pushed by updateContent survives rotation; if it
            // is absent or empty, the argument list is used.
            mSectionList = savedInstanceState.getParcelableArrayList(KEY_SECTION_LIST);
            if (mSectionList == null || mSectionList.size() == 0) {
                mSectionList = getArguments().getParcelableArrayList(EXTRA_SECTION_LIST);
            }
        } else if(getArguments() != null) {
            mSectionList = getArguments().getParcelableArrayList(EXTRA_SECTION_LIST);
        }

        // Sorts before the adapter is built. The article lists inside each section are reordered
        // in place.
        orderList(mSectionList);
        mAdapter = new JournalAdapter(mSectionList);
        // The adapter reports taps here, and they are relayed to the host through mCallback.
        mAdapter.setOnArticleSelected(new OnArticleSelected() {
            @Override
            public void onArticleSelected(Article article) {
                mCallback.onArticleSelected(article);
            }
        });
        // The RecyclerView gets the manager's wrapper, not mAdapter, so the manager can map group
        // and child positions for expanding and collapsing.
        mWrappedAdapter = mRecyclerViewExpandableItemManager.createWrappedAdapter(mAdapter);

        mRecycler.setAdapter(mWrappedAdapter);

        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mRecycler.setLayoutManager(mLayoutManager);

        final RefactoredDefaultItemAnimator animator = new RefactoredDefaultItemAnimator();

        mRecycler.setItemAnimator(animator);
        mRecycler.setHasFixedSize(false);

        // The manager is attached last, once the adapter, layout manager and animator are in
        // place.
        mRecyclerViewExpandableItemManager.attachRecyclerView(mRecycler);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // save current state to support screen rotation
        super.onSaveInstanceState(outState);

        // Both checks matter because onDestroyView sets the manager to null, and saving state can
        // happen after that.
        if (mRecyclerViewExpandableItemManager != null) {
            outState.putParcelable(SAVED_STATE_EXPANDABLE_ITEM_MANAGER, mRecyclerViewExpandableItemManager.getSavedState());
        }
        if (mSectionList != null) {
            outState.putParcelableArrayList(KEY_SECTION_LIST, mSectionList);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // An activity that does not implement OnArticleSelected fails here with a message
            // naming it, instead of failing later on the first tap.
            mCallback = (OnArticleSelected) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnArticleSelected");
        }
    }

    /**
     * Ignores null. It needs mAdapter, which exists only between onViewCreated and onDestroyView.
     */
    public void updateContent(List<JournalSection> sectionList) {
        if (sectionList != null) {
            // The copy is shallow: the caller's list object is not touched, but the sections are
            // shared, and orderList sorts their article lists in place.
            mSectionList = new ArrayList<JournalSection>(sectionList);
            orderList(mSectionList);
            mAdapter.update(mSectionList);
        }
    }

    // Sorts the articles of each section by id
    private void orderList(List<JournalSection> sectionList) {
        if (sectionList == null)
            return;

        for (JournalSection section: sectionList) {
            List<Article> list = section.getArticleList();
            if (list == null)
                continue;

            Collections.sort(list, new Comparator<Article>() {

                @Override
                public int compare(Article s1, Article s2) {
                    // Orders articles by ascending id; for example, ids 5, 2, 9 become 2, 5, 9.
                    return Double.compare(s1.getId(), s2.getId());
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        // The manager is released and nulled first, so a later save sees null and skips writing
        // its state.
        if (mRecyclerViewExpandableItemManager != null) {
            mRecyclerViewExpandableItemManager.release();
            mRecyclerViewExpandableItemManager = null;
        }

        if (mRecycler != null) {
            mRecycler.setItemAnimator(null);
            mRecycler.setAdapter(null);
            mRecycler = null;
        }

        if (mWrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(mWrappedAdapter);
            mWrappedAdapter = null;
        }
        mAdapter = null;
        mLayoutManager = null;

        // The base class is called only after every view-bound reference has been cleared.
        super.onDestroyView();
    }

    private boolean supportsViewElevation() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * Callback contract that the host activity must implement; onAttach enforces it.
     */
    public interface OnArticleSelected {
        public void onArticleSelected(Article article);
    }
}

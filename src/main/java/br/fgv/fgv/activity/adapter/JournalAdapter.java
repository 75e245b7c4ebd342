/*
 * Feeds an expandable list where each JournalSection is a group row and its articles are child
 * rows, both drawn with the platform's one-line list item layout. Counts, ids and bindings all
 * read straight from the held section list, so every section's article list must be non-null.
 * Child rows remember the article they last showed and pass it to the registered OnArticleSelected
 * callback when tapped. update swaps in a new list and refreshes every row.
 */
package br.fgv.fgv.activity.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.fgv.fgv.R;
import br.fgv.fgv.activity.JournalSectionFragment;
import br.fgv.fgv.model.Article;
import br.fgv.fgv.model.JournalSection;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;

import java.util.ArrayList;
import java.util.List;

public class JournalAdapter extends
        AbstractExpandableItemAdapter<JournalAdapter.MyGroupViewHolder, JournalAdapter.MyChildViewHolder> {

    /**
     * Starts empty so counts work before any data arrives; the constructor and update only replace
     * it with a non-null list.
     */
    private List<JournalSection> mList = new ArrayList<>();
    private JournalSectionFragment.OnArticleSelected mCallback;

    public JournalAdapter(List<JournalSection> list) {
        if (list != null) {
            mList = list;
        }

        // Stable ids come from the section and article getId values, so ids should not repeat
        // among groups or among one group's children.
        setHasStableIds(true);
    }

    public void update(List<JournalSection> list) {
        if (list != null) {
            mList = list;
            // A null list is ignored and no refresh happens, leaving the old rows on screen.
            notifyDataSetChanged();
        }
    }

    public void setOnArticleSelected(JournalSectionFragment.OnArticleSelected callback) {
        mCallback = callback;
    }

    @Override
    public int getGroupCount() {
        return mList.size();
    }

    @Override
    public int getChildCount(int groupPosition) {
        return mList.get(groupPosition).getArticleList().size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return mList.get(groupPosition).getId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return mList.get(groupPosition).getArticleList().get(childPosition).getId();
    }

    @Override
    public MyGroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false);
        return new MyGroupViewHolder(view);
    }

    @Override
    public MyChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false);
        return new MyChildViewHolder(view);
    }

    @Override
    public void onBindGroupViewHolder(MyGroupViewHolder holder, int groupPosition, int viewType) {
        holder.bind(mList.get(groupPosition));
    }

    @Override
    public void onBindChildViewHolder(MyChildViewHolder holder, int groupPosition, int childPosition, int viewType) {
        holder.bind(mList.get(groupPosition).getArticleList().get(childPosition));
    }

    @Override
    public int getChildItemViewType(int groupPosition, int childPosition) {
        // Zero for every row: one layout serves all children, and the group method below does the
        // same for all groups.
        return 0;
    }

    @Override
    public int getGroupItemViewType(int groupPosition) {
        return 0;
    }

    @Override
    public boolean onCheckCanExpandOrCollapseGroup(MyGroupViewHolder holder, int groupPosition, int x, int y, boolean expand) {
        // Any group may be toggled by a tap anywhere on it; the touch x and y are not checked.
        return true;
    }

    public abstract static class MyBaseViewHolder extends AbstractExpandableItemViewHolder {
        public TextView mTextView;

        public MyBaseViewHolder(View itemView) {
            super(itemView);
            mTextView = (TextView) itemView.findViewById(android.R.id.text1);
        }
    }

    public class MyGroupViewHolder extends MyBaseViewHolder {

        public MyGroupViewHolder(View itemView) {
            super(itemView);
        }

        public void bind(JournalSection journalSection) {
            mTextView.setText(journalSection.getTitle());
            // Groups get the header colour so they stand apart from article rows, which use the
            // same layout.
            mTextView.setBackgroundResource(R.color.menu_header_bg);
        }
    }

    public class MyChildViewHolder extends MyBaseViewHolder implements View.OnClickListener {

        private Article article;

        public MyChildViewHolder(View itemView) {
            super(itemView);
            // The holder is its own click listener, registered once at creation, so which article
            // a click reports depends on the latest bind.
            itemView.setOnClickListener(this);
        }

        public void bind(Article article) {
            mTextView.setText(article.getTitle());
            this.article = article;
        }

        @Override
        public void onClick(View v) {
            // Taps made before a callback is set are dropped.
            if (mCallback != null) {
                mCallback.onArticleSelected(article);
            }
        }
    }
}

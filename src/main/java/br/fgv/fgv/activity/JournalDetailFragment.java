/*
 * Shows one journal article's title, authors, summary and description, and adds a read action that
 * opens the article file in a PDF viewer. The article, journal folder and journal name come from
 * getInstance arguments or, after recreation, from saved state. updateContent, setFolder and
 * setJournalName let the host replace them later. The summary and description sections, each a
 * title plus a body, are hidden whenever the article has no text for them.
 */
package br.fgv.fgv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.fgv.fgv.R;
import br.fgv.fgv.activity.runnable.PlugPdfViewerActivity;
import br.fgv.fgv.model.Article;
import br.fgv.fgv.model.Author;
import br.fgv.fgv.util.CatalogDaoUtils;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.List;

public class JournalDetailFragment extends BaseFragment {

    public static final String EXTRA_ARTICLE = "extra_article";
    public static final String EXTRA_JOURNAL_FOLDER_NAME = "extra_journal_file_name";
    public static final String EXTRA_JOURNAL_NAME = "extra_journal_name";

    private static final String KEY_ARTICLE = "key_article";
    private static final String KEY_JOURNAL_FOLDER_NAME = "key_journal_folder_name";
    public static final String KEY_JOURNAL_NAME = "key_journal_name";

    @BindView(R.id.journal_detail_title)
    TextView mTitle;
    @BindView(R.id.journal_detail_author)
    TextView mAuthors;
    @BindView(R.id.journal_detail_summary_title)
    TextView mSummaryTitle;
    @BindView(R.id.journal_detail_summary)
    TextView mSummary;
    @BindView(R.id.journal_detail_description_title)
    TextView mDescriptionTitle;
    @BindView(R.id.journal_detail_description)
    TextView mDescription;

    private Article mArticle;
    private String mFolder;
    private String mJournalName;

    /**
     * Packs the article and journal details as arguments, which onCreate reads under the EXTRA_
     * keys.
     */
    public static JournalDetailFragment getInstance(Article article, String folder, String journalName) {
        JournalDetailFragment fragment = new JournalDetailFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_ARTICLE, article);
        bundle.putString(EXTRA_JOURNAL_FOLDER_NAME, folder);
        bundle.putString(EXTRA_JOURNAL_NAME, journalName);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over arguments, so values changed through updateContent or the setters
        // survive recreation.
        if (savedInstanceState != null) {
            mArticle = savedInstanceState.getParcelable(KEY_ARTICLE);
            mFolder = savedInstanceState.getString(KEY_JOURNAL_FOLDER_NAME);
            mJournalName = savedInstanceState.getString(KEY_JOURNAL_NAME);
        } else if (getArguments() != null) {
            mArticle = getArguments().getParcelable(EXTRA_ARTICLE);
            mFolder = getArguments().getString(EXTRA_JOURNAL_FOLDER_NAME);
            mJournalName = getArguments().getString(EXTRA_JOURNAL_NAME);
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_journal_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binds the @BindView fields, which both onViewCreated and updateContent need.
        ButterKnife.bind(this, view);

        // With no article, the views keep their layout defaults.
        if (mArticle != null) {
            mTitle.setText(mArticle.getTitle());
            mAuthors.setText(getCommaSeparatedAuthorList(mArticle.getAuthorList()));

            if (TextUtils.isEmpty(mArticle.getSummary())) {
                mSummaryTitle.setVisibility(View.GONE);
                mSummary.setVisibility(View.GONE);
            } else {
                mSummary.setText(mArticle.getSummary());
                mSummaryTitle.setVisibility(View.VISIBLE);
                mSummary.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(mArticle.getDescription())) {
                mDescriptionTitle.setVisibility(View.GONE);
                mDescription.setVisibility(View.GONE);
            } else {
                mDescription.setText(mArticle.getDescription());
                mDescriptionTitle.setVisibility(View.VISIBLE);
                mDescription.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(KEY_ARTICLE, mArticle);
        outState.putString(KEY_JOURNAL_FOLDER_NAME, mFolder);
        outState.putString(KEY_JOURNAL_NAME, mJournalName);
    }

    /**
     * Requires the view to be bound, since it writes to the text views directly; a null article is
     * ignored.
     */
    public void updateContent(Article article) {
        if (article != null) {
            mArticle = article;
            mTitle.setText(mArticle.getTitle());
            mAuthors.setText(getCommaSeparatedAuthorList(mArticle.getAuthorList()));
            mSummary.setText(mArticle.getSummary());
            mDescription.setText(mArticle.getDescription());
            // As in onViewCreated, a section shows only when the article has its text.
            mSummaryTitle.setVisibility(TextUtils.isEmpty(mArticle.getSummary()) ? View.GONE : View.VISIBLE);
            mSummary.setVisibility(mSummaryTitle.getVisibility());
            mDescriptionTitle.setVisibility(TextUtils.isEmpty(mArticle.getDescription()) ? View.GONE : View.VISIBLE);
            mDescription.setVisibility(mDescriptionTitle.getVisibility());
        }
    }

    /**
     * Null values are ignored and the previous folder is kept, as setJournalName does for the
     * name.
     */
    public void setFolder(String folder) {
        if (folder != null) {
            mFolder = folder;
        }
    }

    public void setJournalName(String journalName) {
        if (journalName != null) {
            mJournalName = journalName;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Add the read item to the action bar only if it isn't there yet.
        if (menu.findItem(R.id.menu_item_read) == null) {
            getActivity().getMenuInflater().inflate(R.menu.journal_detail, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mArticle != null && mArticle.getFileName() != null) {
            if (item.getItemId() == R.id.menu_item_read) {
                final Intent intent = new Intent(getActivity(), PlugPdfViewerActivity.class);
                intent.putExtra(PlugPdfViewerActivity.EXTRA_FULL_PATH, CatalogDaoUtils.getPathTo("/Publicacoes/Jornais" + "/" + mFolder + "/" + mArticle.getFileName()));
                intent.putExtra(PlugPdfViewerActivity.EXTRA_NAME, mJournalName);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(intent);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Joins author names with ", " and drops the trailing separator: names X and Y build "X, Y, "
     * and return "X, Y". An empty list returns the empty string.
     */
    private String getCommaSeparatedAuthorList(List<Author> authorList) {
        String commaSeparated = "";

        for (Author author : authorList) {
            commaSeparated += author.getName() + ", ";
        }

        if (commaSeparated.length() > 1) {
            return commaSeparated.substring(0, commaSeparated.length() - 2);
        }

        return commaSeparated;
    }
}

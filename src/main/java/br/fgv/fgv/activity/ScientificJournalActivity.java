/*
 * Shows a scientific journal as a section index plus an article detail, laid out one of three ways
 * depending on the layout and a tablet-portrait resource flag. Without a journal_container view,
 * the two fragments sit side by side. With one, tablet portrait puts only the article in the
 * container and opens the index as a popup from a menu item. Otherwise the index fills the
 * container and choosing an article pushes the detail onto the back stack. mArticleSelected is
 * filled from saved state or the intent, saved on recreation, and used by the read action to open
 * the article's PDF through a FileProvider URI.
 */
package br.fgv.fgv.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import br.fgv.fgv.R;
import br.fgv.fgv.activity.adapter.JournalAdapter;
import br.fgv.fgv.model.Article;
import br.fgv.fgv.model.JournalSection;
import br.fgv.fgv.util.CatalogDaoUtils;

import butterknife.BindView;

import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;

import java.io.File;
import java.util.ArrayList;

public class ScientificJournalActivity extends BaseActivity implements JournalSectionFragment.OnArticleSelected {

    /**
     * Intent extra holding the article to show first, read as a Parcelable.
     */
    public static final String EXTRA_JOURNAL = "extra_journal";

    /**
     * Saved-state key for the current article, so recreation can bring back the user's choice
     * rather than the intent's.
     */
    public static final String KEY_ARTICLE_SELECTED = "article_selected";

    /**
     * Intent extra holding the sections as a Parcelable ArrayList; it feeds both the index
     * fragment and the popup.
     */
    public static final String EXTRA_SECTION_LIST = "section_list";

    public static final String EXTRA_JOURNAL_NAME = "journal_name";

    /**
     * Intent extra naming the folder under /Publicacoes/Jornais/ where the read action looks for
     * the article's PDF.
     */
    public static final String EXTRA_JOURNAL_FOLDER_NAME = "journal_file_name";

    /**
     * The two fragment tags let later code find the current index and article fragments.
     */
    private static final String FRAGMENT_SECTION = "fragment_section";

    private static final String FRAGMENT_ARTICLE = "fragment_article";

    /**
     * Read from a boolean resource, so it follows whichever resource configuration applies to the
     * current screen.
     */
    private boolean isTabletPortrait;

    private ArrayList<JournalSection> mSectionList;

    /**
     * Article currently shown. The read action reads it and onSaveInstanceState stores it.
     */
    private Article mArticleSelected;

    /**
     * Both fields are set only in the side-by-side branch of onCreate. onCreateOptionsMenu adds
     * the read menu only when mArticleFragment is non-null.
     */
    JournalDetailFragment mArticleFragment;
    JournalSectionFragment mSectionFragment;

    private String mFolder, mName;

    /**
     * Present only in layouts with a single container. When it is absent, onCreate takes the
     * side-by-side branch.
     */
    @BindView(R.id.journal_container)
    @Nullable
    FrameLayout mContainer;

    @Override
    protected int getContentView() {
        return R.layout.activity_scientific_journal;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The intent extras below are read before branching because every layout path uses the
        // section list, folder and name.
        super.onCreate(savedInstanceState);
        setupActionBar();

        isTabletPortrait = getResources().getBoolean(R.bool.is_tablet_portrait);
        mSectionList = getIntent().getParcelableArrayListExtra(EXTRA_SECTION_LIST);
        mFolder = getIntent().getStringExtra(EXTRA_JOURNAL_FOLDER_NAME);
        mName = getIntent().getStringExtra(EXTRA_JOURNAL_NAME);
        // Side by side: both fragments are replaced each time, so after recreation new instances
        // take the place of the restored ones. The saved article wins over the intent's.
        if (mContainer == null) {
            if (savedInstanceState != null) {
                mArticleSelected = savedInstanceState.getParcelable(KEY_ARTICLE_SELECTED);
            }

            if (mArticleSelected == null) {
                mArticleSelected = getIntent().getParcelableExtra(EXTRA_JOURNAL);
            }

            mSectionFragment = JournalSectionFragment.getInstance(mSectionList);

            mArticleFragment = JournalDetailFragment.getInstance(mArticleSelected, mFolder, mName);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            ft.replace(R.id.journal_fragment_section, mSectionFragment, FRAGMENT_SECTION);
            ft.replace(R.id.journal_fragment_article, mArticleFragment, FRAGMENT_ARTICLE).commit();
        } else {
            // Tablet portrait: only the article goes in the container, and the index is reached
            // through the popup menu item.
            if (isTabletPortrait) {
                if (savedInstanceState == null) {
                    mArticleSelected = getIntent().getParcelableExtra(EXTRA_JOURNAL);
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.journal_container, JournalDetailFragment.getInstance(mArticleSelected, mFolder, mName), FRAGMENT_ARTICLE).commit();
                } else {
                    // On recreation the article comes only from saved state, with no fallback to
                    // the intent.
                    mArticleSelected = savedInstanceState.getParcelable(KEY_ARTICLE_SELECTED);
                    // Popping immediately rather than scheduling the pop makes it complete before
                    // findFragmentByTag runs below.
                    if (getSupportFragmentManager().getFragments().size() > 2) {
                        getSupportFragmentManager().popBackStackImmediate();
                    }

                    // The existing article fragment is removed and replaced by a copy rebuilt from
                    // its saved state. Its arguments are swapped so it shows the restored article.
                    Fragment old = getSupportFragmentManager().findFragmentByTag(FRAGMENT_ARTICLE);
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.remove(old);

                    Fragment fragment = recreateFragment(old);

                    Bundle args = new Bundle();
                    args.putParcelable(JournalDetailFragment.EXTRA_ARTICLE, mArticleSelected);
                    fragment.setArguments(args);

                    ft.replace(R.id.journal_container, fragment, FRAGMENT_ARTICLE);
                    ft.commit();
                }
            } else {
                // Single container outside tablet portrait: the index is added only on first
                // creation. On recreation the fragment manager restores it, so adding it again
                // would stack a duplicate.
                if (savedInstanceState != null) {
                    mArticleSelected = savedInstanceState.getParcelable(KEY_ARTICLE_SELECTED);
                }

                if (mArticleSelected == null) {
                    mArticleSelected = getIntent().getParcelableExtra(EXTRA_JOURNAL);
                }

                if (savedInstanceState == null) {
                    getSupportFragmentManager().beginTransaction().add(R.id.journal_container, JournalSectionFragment.getInstance(mSectionList), FRAGMENT_SECTION).commit();
                }
            }
        }
    }

    /**
     * Creates a new fragment of f's class and seeds it with f's saved instance state. newInstance
     * needs a public no-argument constructor. Any failure, including a null f, becomes a
     * RuntimeException whose message names the class or "null".
     */
    private Fragment recreateFragment(Fragment f) {
        try {
            Fragment.SavedState savedState = getSupportFragmentManager().saveFragmentInstanceState(f);

            Fragment newInstance = f.getClass().newInstance();
            newInstance.setInitialSavedState(savedState);

            return newInstance;
        } catch (Exception e) {
            throw new RuntimeException("Cannot reinstantiate fragment " + (f == null ? "null" : f.getClass().getName()), e);
        }
    }

    /**
     * Shows the section index as a drop-down anchored to v, with mSectionList in an expandable
     * RecyclerView. Choosing an article goes to this activity's onArticleSelected, the same path
     * the index fragment uses.
     */
    private void createSectionPopup(View v) {
        PopupWindow window = new PopupWindow(this);
        LayoutInflater li = LayoutInflater.from(this);

        View view = li.inflate(R.layout.frame_layout, null);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.popup_section_recycler);

        final RecyclerViewExpandableItemManager expandableItemManager = new RecyclerViewExpandableItemManager(null);

        JournalAdapter adapter = new JournalAdapter(mSectionList);
        adapter.setOnArticleSelected(new JournalSectionFragment.OnArticleSelected() {
            @Override
            public void onArticleSelected(Article article) {
                ScientificJournalActivity.this.onArticleSelected(article);
            }
        });

        // The expandable manager wraps the adapter so section groups can expand and collapse on
        // top of it.
        recyclerView.setAdapter(expandableItemManager.createWrappedAdapter(adapter));

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        RefactoredDefaultItemAnimator animator = new RefactoredDefaultItemAnimator();
        recyclerView.setItemAnimator(animator);
        recyclerView.setHasFixedSize(false);

        expandableItemManager.attachRecyclerView(recyclerView);

        window.setContentView(view);
        window.setOutsideTouchable(true);
        window.showAsDropDown(v);
        // After showing, the popup is re-anchored to v and sized to wrap its content.
        window.update(v, ActionMenuView.LayoutParams.WRAP_CONTENT, ActionMenuView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The read menu appears only when mArticleFragment was created, which happens only in the
        // side-by-side layout.
        if (mArticleFragment != null) {
            getMenuInflater().inflate(R.menu.journal_detail, menu);
        }

        if (mContainer != null && isTabletPortrait) {
            MenuItem itemMenu = menu.add(R.string.menu_index);
            // A custom TextView serves as the action view. Clicks on an action view go to its own
            // listener rather than onOptionsItemSelected, hence the listener below.
            TextView menuText = new TextView(this);
            menuText.setText(getString(R.string.menu_index).toUpperCase());
            menuText.setTextColor(getResources().getColor(R.color.actionbar_menu_text));
            menuText.setPadding(5, 0, 5, 0);
            menuText.setTypeface(null, Typeface.BOLD);
            menuText.setTextSize(12f);

            menuText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createSectionPopup(v);
                }
            });

            itemMenu.setActionView(menuText);
            itemMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns true for every item, so no selection reaches the superclass.
        int id = item.getItemId();
        if (id == R.id.menu_item_read) {

            // Does nothing when no article is selected or the article has no file name.
            if (mArticleSelected != null && mArticleSelected.getFileName() != null) {

                // For folder X and file a.pdf, the path is getPathTo's result for
                // /Publicacoes/Jornais/X/ followed by a.pdf.
                String pathTo = CatalogDaoUtils.getPathTo("/Publicacoes/Jornais/" + mFolder + "/");

                File file = new File(pathTo + mArticleSelected.getFileName());

                Intent target = new Intent(Intent.ACTION_VIEW);
                target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The file is shared through a FileProvider URI whose authority is the package
                // name plus ".provider", and the viewer is granted read permission on it.
                target.setDataAndType(FileProvider.getUriForFile(
                        this,
                        getApplicationContext().getPackageName() + ".provider",
                        file), CatalogDaoUtils.MIME_TYPE_PDF);
                target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // If no activity can view PDFs, the user is offered a store search for one; any
                // other failure is only logged.
                try {
                    startActivity(target);
                } catch (ActivityNotFoundException e) {
                    showNoPdfReaderAvailable(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pdf")));
                } catch (Exception e) {
                    Log.e(TAG, "onOptionsItemSelected: ", e);
                }
            }
        }

        return true;
    }

    private static final String TAG = ScientificJournalActivity.class.getSimpleName();

    /**
     * Lets the user choose whether to launch i, the store search. Button colours are set after
     * show because AlertDialog.getButton returns the buttons only once the dialog has been shown.
     */
    private void showNoPdfReaderAvailable(final Intent i) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);

        builder.setTitle("Leitor não encontrado");

        builder.setMessage("Não foi encontrado um leitor de PDF em seu aparelho.\nDeseja baixar um agora?");

        builder.setPositiveButton("Baixar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // Neither a PDF reader nor a store is on the device.
                    Log.e(TAG, "showNoPdfReaderAvailable: ", e);
                }
            }
        });

        builder.setNegativeButton("Depois", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
        dialog.getButton(Dialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.primary));
        dialog.getButton(Dialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.primary));
    }

    /**
     * Only a non-null article is saved. The restore paths outside tablet portrait then fall back
     * to the intent's article.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mArticleSelected != null) {
            outState.putParcelable(KEY_ARTICLE_SELECTED, mArticleSelected);
        }
    }

    private void setupActionBar() {
        // mToolbar comes from the base activity; the navigation icon just behaves like the back
        // button.
        mToolbar.setNavigationIcon(R.drawable.ic_action_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * If an article fragment is found, it is updated in place with the article, folder and journal
     * name. Otherwise a new detail fragment fades in to replace the container's content and goes
     * on the back stack, so back returns to the index, and the options menu is rebuilt.
     */
    @Override
    public void onArticleSelected(Article item) {
        mArticleSelected = item;

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_ARTICLE);
        if ((fragment != null && fragment instanceof JournalDetailFragment) || isTabletPortrait) {
            JournalDetailFragment detailFragment = (JournalDetailFragment) fragment;
            detailFragment.updateContent(item);
            detailFragment.setFolder(mFolder);
            detailFragment.setJournalName(mName);
        } else {
            getSupportFragmentManager().beginTransaction().setCustomAnimations(
                    android.R.anim.fade_in,
                    android.R.anim.fade_out,
                    android.R.anim.fade_in,
                    android.R.anim.fade_out)
                    .replace(
                            R.id.journal_container,
                            JournalDetailFragment.getInstance(item, mFolder, mName),
                            FRAGMENT_ARTICLE).addToBackStack(null).commit();
            invalidateOptionsMenu();
        }
    }
}

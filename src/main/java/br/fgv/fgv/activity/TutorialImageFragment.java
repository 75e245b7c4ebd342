/*
 * Shows one tutorial image. The drawable resource id travels in the fragment arguments from
 * newInstance and is read in onCreate. It is applied to the inflated ImageView in
 * onActivityCreated, once the view exists.
 */
package br.fgv.fgv.activity;

import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import br.fgv.fgv.R;

public class TutorialImageFragment extends Fragment {

    private static final String EXTRA_IMAGE = "extra_image";
    private ImageView ivImage;
    private int mImage;

    public static TutorialImageFragment newInstance(@DrawableRes int image) {
        TutorialImageFragment f = new TutorialImageFragment();
        // Supply img input as an argument.
        Bundle args = new Bundle();
        // Arguments are restored with the fragment, so the image survives recreation where a
        // constructor field would not.
        args.putInt(EXTRA_IMAGE, image);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, the id becomes -1.
        mImage = getArguments() != null ? getArguments().getInt(EXTRA_IMAGE) : -1;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tutorial_image, container, false);
        // The layout's root must itself be an ImageView, or this cast fails.
        ivImage = (ImageView) v;

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ivImage.setImageResource(mImage);
    }
}

/*
 * Shows a horizontal strip of product images loaded from the service endpoint, with a placeholder
 * chosen by the product type given at construction. Each position binds the URL of one Image, and
 * a null entry clears the cell. setLinkList swaps the whole list and redraws.
 */
package br.fgv.fgv.activity.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import br.fgv.fgv.BuildConfig;
import br.fgv.fgv.R;
import br.fgv.fgv.activity.enumerated.ProductType;
import br.fgv.fgv.model.Image;
import br.fgv.fgv.webservice.FGVService;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

public class GalleryAdapter extends RecyclerView.Adapter {

    /**
     * Starts empty, so the one-argument constructor gives a count of zero.
     */
    ArrayList<Image> mLinkList = new ArrayList<>();
    /**
     * Chooses the placeholder set for every image; the same type applies to all positions.
     */
    ProductType mType;

    public GalleryAdapter(ProductType type) {
        mType = type;
    }

    public GalleryAdapter(@NonNull ArrayList<Image> mLinkList, ProductType type) {
        // The given list is kept without copying.
        this.mLinkList = mLinkList;
        mType = type;
    }

    public void setLinkList(ArrayList<Image> mLinkList) {
        this.mLinkList = mLinkList;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each cell is a bare ImageView that fills the parent's height and takes its width from
        // the image, which suits a horizontal list.
        ImageView imageView = new ImageView(parent.getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return new ImageHolder(parent.getContext(), imageView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Null entries are not bound; a reused cell drops the image it showed before.
        if(mLinkList.get(position) != null) {
            ((ImageHolder)holder).bind(mLinkList.get(position).getUrl(), mType);
        } else {
            Glide.with(holder.itemView).clear(holder.itemView);
        }
    }

    @Override
    public int getItemCount() {
        return mLinkList.size();
    }

    /**
     * Holds the context that builds each Glide request and reads the endpoint preference on every
     * bind.
     */
    static class ImageHolder extends RecyclerView.ViewHolder {

        private Context context;
        private ImageView image;

        public ImageHolder(Context context, ImageView view) {
            super(view);
            this.context = context;
            image = view;
        }

        public void bind(String imageUrl, ProductType type) {
            // Get endpoint from shared preferences.
            String endPoint = context.getSharedPreferences(FGVService.PREFS_ENDPOINT, Context.MODE_PRIVATE).getString(FGVService.PREFS_KEY_ENDPOINT, BuildConfig.URL_ENDPOINT);

            // Applications and publications each use their own large placeholder, shown while
            // loading and on failure. Images are scaled with fitCenter to fit inside the view. For
            // any other type nothing is loaded.
            switch (type) {
                case APPLICATION:
                    Glide.with(context)
                        .load(endPoint + imageUrl)
                        .error(R.drawable.img_application_large)
                        .placeholder(R.drawable.img_application_large)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .fitCenter()
                        .into(image);
                    break;
                case PUBLICATION:
                    Glide.with(context)
                        .load(endPoint + imageUrl)
                        .error(R.drawable.img_publication_large)
                        .placeholder(R.drawable.img_publication_large)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .fitCenter()
                        .into(image);
                    break;
            }
        }
    }
}

/*
 * Shows the device's media images in one horizontal row that snaps to a single item, and reports
 * the color profile of the image in view to a ProfileSelectionListener. MediaStoreLoader delivers
 * the items through the activity's loader manager, and onLoadFinished swaps in a new adapter with
 * a Glide preloader. When scrolling comes to rest, a ProfileLoadTask starts for the fully visible
 * position. After a load or a resume, applyCurrentProfile returns to the static lastPosition saved
 * on pause and hands that image's profile to IccProfileDialog and the listener, which must already
 * be set.
 */
package com.fendador.mobiledisplaycalibration.fragments;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.SnapHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.fendador.mobiledisplaycalibration.R;
import com.fendador.mobiledisplaycalibration.dialogs.IccProfileDialog;
import com.fendador.mobiledisplaycalibration.listeners.ProfileSelectionListener;
import com.fendador.mobiledisplaycalibration.profilehelper.ColorProfile;
import com.fendador.mobiledisplaycalibration.tasks.ProfileLoadTask;
import com.fendador.mobiledisplaycalibration.ui.GlideUtils;
import com.fendador.mobiledisplaycalibration.ui.ImageRequestManager;
import com.fendador.mobiledisplaycalibration.ui.MediaAdapter;
import com.fendador.mobiledisplaycalibration.ui.MediaItem;
import com.fendador.mobiledisplaycalibration.ui.MediaStoreLoader;

import java.util.ArrayList;
import java.util.List;

public class MediaListFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<MediaItem>> {

    private RecyclerView recyclerView;
    /**
     * One span in a horizontal grid makes a single row, and the same value is passed to the
     * preloader as its preload count.
     */
    private final int spanCount = 1;
    private MediaAdapter adapter;
    /**
     * Static, so it outlives the fragment and is shared by every instance; onPause writes it and
     * resetPosition sets it to 0.
     */
    private static int lastPosition = 0;
    private final int noSelection = -1;
    private SnapHelper snapHelper;
    private ProfileSelectionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.recycler_view, container, false);

        recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        // GridLayoutManager extends LinearLayoutManager, which is what lets the later casts to
        // LinearLayoutManager succeed.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);

        // Change animations are switched off on the next line so that notifyItemChanged redraws an
        // item in place without a cross-fade.
        recyclerView.setHasFixedSize(false);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // When scrolling has stopped, load the color profile of the image now in view
                if(newState == RecyclerView.SCROLL_STATE_IDLE) {

                    // Figure out the current center!
                    LinearLayoutManager manager = (LinearLayoutManager) MediaListFragment.this.recyclerView.getLayoutManager();

                    // This says which cell index is fully on screen and is the one to be displayed
                    int fullyVisibleIndex = manager.findFirstCompletelyVisibleItemPosition();

                    // When no item is fully on screen, as with an empty list, nothing is loaded.
                    if(fullyVisibleIndex == noSelection) {
                        return;
                    }

                    ProfileLoadTask task = new ProfileLoadTask(MediaListFragment.this.getContext(), listener, adapter, fullyVisibleIndex);
                    task.execute();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // An empty placeholder adapter lets the list lay out before the loader delivers;
        // onLoadFinished replaces it.
        ArrayList<MediaItem> emptyDataSet = new ArrayList<>();
        adapter = new MediaAdapter(getContext(), emptyDataSet);
        recyclerView.setAdapter(adapter);

        // restartLoader discards any earlier result and runs the loader afresh each time the view
        // is created.
        getActivity().getSupportLoaderManager().restartLoader(R.id.loader_id_media_store_data, null, this);
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Before the first load the adapter is empty, so there is no image at lastPosition to
        // apply.
        if(adapter!= null &&  adapter.getItemCount() != 0) {
            applyCurrentProfile();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        lastPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
    }

    @Override
    public android.support.v4.content.Loader<List<MediaItem>> onCreateLoader(int id, Bundle args) {
        return new MediaStoreLoader(getActivity());
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<List<MediaItem>> loader, List<MediaItem> data) {
        // Each load builds a new adapter, and the preloader uses that adapter to fetch images
        // ahead of the visible position.
        ImageRequestManager requestManager = GlideUtils.with(this);
        adapter = new MediaAdapter(getContext(), data);

        com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader preloader = new com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader<>(requestManager, adapter, new ViewPreloadSizeProvider<>(), spanCount);
        recyclerView.addOnScrollListener(preloader);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        if (hasItems()) {
            applyCurrentProfile();
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        this.getActivity().getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    private void applyCurrentProfile() {
        // Runs on the main thread 100 ms after the call, once the caller's own work, such as
        // setting a new adapter, has finished.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.getLayoutManager().scrollToPosition(lastPosition);

                // Reapply the profile for the current image. This does not reset it.
                ColorProfile profile = new ColorProfile(getContext(), adapter.getImagePath(lastPosition));
                // The image counts as carrying its own profile when profile data was found or the
                // profile name is non-empty.
                boolean embedded = false;
                if(profile.embeddedProfileData != null || !profile.embeddedProfileName.equals("")) {
                    embedded = true;
                }

                IccProfileDialog.setProfile(profile);
                listener.onProfileSelected(profile, embedded);
            }
        }, 100);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<List<MediaItem>> loader) {}

    public void setProfileSelectionListener(ProfileSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * No scroll happens here: the adapter is told that the fully visible item changed, or item 0
     * when none is fully visible, so that item is redrawn.
     */
    public void scrollToFirstVisible() {
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int currentPos = manager.findFirstCompletelyVisibleItemPosition();
        if(currentPos == noSelection) {
            currentPos = 0;
        }
        adapter.notifyItemChanged(currentPos);
    }

    /**
     * Falls back to lastPosition when no item is fully visible, and returns null before any items
     * have loaded.
     */
    public String getCurrentPhotoPath() {
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int currentPos = manager.findFirstCompletelyVisibleItemPosition();
        if(currentPos == noSelection) {
            currentPos = lastPosition;
        }
        return hasItems() ? adapter.getImagePath(currentPos) : null;
    }

    // Tells whether the adapter has been filled with items. They arrive on the main thread, which calls this, so it must not wait for them
    private boolean hasItems() {
        return adapter != null && adapter.getItemCount() != 0;
    }

    /**
     * Static, so it can be called without a fragment at hand; the next applyCurrentProfile then
     * shows item 0.
     */
    public static void resetPosition() {
        lastPosition = 0;
    }
}

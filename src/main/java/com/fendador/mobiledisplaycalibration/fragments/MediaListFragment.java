package com.fendador.mobiledisplaycalibration.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.a.h;
import android.support.v4.a.v;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.al;
import android.support.v7.widget.ar;
import android.support.v7.widget.as;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.a.a.j.j;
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

public class MediaListFragment extends h implements v.a<List<MediaItem>> {

    private RecyclerView recyclerView;
    private final int spanCount = 1;
    private MediaAdapter adapter;
    private static int lastPosition = 0;
    private final int noSelection = -1;
    private as snapHelper;
    private ProfileSelectionListener listener;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.recycler_view, container, false);

        recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        GridLayoutManager layoutManager = new GridLayoutManager(e(), spanCount);
        layoutManager.b(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        snapHelper = new al();
        snapHelper.a(recyclerView);

        recyclerView.setHasFixedSize(false);
        ((ar) recyclerView.getItemAnimator()).a(false);

        recyclerView.setOnScrollListener(new RecyclerView.m() {
            @Override
            public void a(RecyclerView recyclerView, int newState) {
                super.a(recyclerView, newState);

                // When scrolling has stopped, load the color profile of the image now in view
                if(newState == RecyclerView.SCROLL_STATE_IDLE) {

                    // Figure out the current center!
                    LinearLayoutManager manager = (LinearLayoutManager) MediaListFragment.this.recyclerView.getLayoutManager();

                    // This says which cell index is fully on screen and is the one to be displayed
                    int fullyVisibleIndex = manager.m();

                    if(fullyVisibleIndex == noSelection) {
                        return;
                    }

                    ProfileLoadTask task = new ProfileLoadTask(MediaListFragment.this.d(), listener, adapter, fullyVisibleIndex);
                    task.execute();
                }
            }

            @Override
            public void a(RecyclerView recyclerView, int dx, int dy) {
                super.a(recyclerView, dx, dy);
            }
        });

        ArrayList<MediaItem> emptyDataSet = new ArrayList<>();
        adapter = new MediaAdapter(d(), emptyDataSet);
        recyclerView.setAdapter(adapter);

        e().f().a(R.id.loader_id_media_store_data, null, this);
        return root;
    }

    @Override
    public void j(Bundle savedInstanceState) {

    }

    @Override
    public void o() {
        super.o();
        if(adapter!= null &&  adapter.a() != 0) {
            applyCurrentProfile();
        }
    }

    @Override
    public void p() {
        super.p();
        lastPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).l();
    }

    @Override
    public android.support.v4.b.c<List<MediaItem>> a(int id, Bundle args) {
        return new MediaStoreLoader(e());
    }

    @Override
    public void a(android.support.v4.b.c<List<MediaItem>> loader, List<MediaItem> data) {
        ImageRequestManager requestManager = GlideUtils.with(this);
        adapter = new MediaAdapter(d(), data);

        com.a.a.c.a.b preloader = new com.a.a.c.a.b<>(requestManager, adapter, new j<>(), spanCount);
        recyclerView.a(preloader);
        recyclerView.setAdapter(adapter);
        adapter.d();
    }

    @Override
    public void f(Bundle state) {
        super.f(state);
        this.e().getWindow().setFormat(1);
    }

    private void applyCurrentProfile() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.getLayoutManager().e(lastPosition);

                // Reapply the profile for the current image. This does not reset it.
                ColorProfile profile = new ColorProfile(d(), adapter.getImagePath(lastPosition));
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
    public void a(android.support.v4.b.c<List<MediaItem>> loader) {}

    public void setProfileSelectionListener(ProfileSelectionListener listener) {
        this.listener = listener;
    }

    public void scrollToFirstVisible() {
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int currentPos = manager.m();
        if(currentPos == noSelection) {
            currentPos = 0;
        }
        waitForAdapter();
        adapter.a_(currentPos);
    }

    public String getCurrentPhotoPath() {
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int currentPos = manager.m();
        if(currentPos == noSelection) {
            currentPos = lastPosition;
        }
        waitForAdapter();
        return adapter.getImagePath(currentPos);
    }

    // Blocks until the adapter has been filled with items
    private void waitForAdapter() {
        while(adapter == null || adapter.a() == 0) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static void resetPosition() {
        lastPosition = 0;
    }
}

/*
 * Displays one photo as a zoomable page, picked by an index into
 * CalibratedPhotographScreen.imagePaths. newInstance stores the index in the arguments and
 * onCreate reads it back. onCreateView links the ImageTouchView to the host screen, and
 * onActivityCreated asks the screen to load the image. Drags pan the photo only while it is zoomed
 * in.
 */
package com.fendador.mobiledisplaycalibration.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fendador.mobiledisplaycalibration.CalibratedPhotographScreen;
import com.fendador.mobiledisplaycalibration.R;
import com.fendador.mobiledisplaycalibration.imagetouchviews.ImageTouchView;

/**
 * This holds a single photo and pans it on scroll events
 * while it is zoomed in
 */

public class PhotoDetailFragment extends Fragment implements View.OnTouchListener {
    private ImageTouchView photoView;
    private int imageIndex;
    private String imagePath;
    private GestureDetector gestureDetector;

    /**
     * Static, so one value is shared by all pages; newInstance sets it and each onCreateView
     * overwrites it.
     */
    private static CalibratedPhotographScreen screen;

    private FrameLayout detailLayout;

    public boolean touchEnabled = false;

    public static PhotoDetailFragment newInstance(CalibratedPhotographScreen screen, int imageIndex) {
        PhotoDetailFragment pdf = new PhotoDetailFragment();
        PhotoDetailFragment.screen = screen;

        Bundle args = new Bundle();
        // Arguments survive the fragment being recreated, so onCreate can read the index back.
        args.putInt("resId", imageIndex);

        pdf.setArguments(args);

        return pdf;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.photo_detail_fragment, container, false);
        screen = (CalibratedPhotographScreen) getActivity(); // the screen that holds the page now, also when the system made the page again

        photoView = (ImageTouchView) root.findViewById(R.id.photoIndividualPhoto);
        photoView.setOnImageMatrixChanged(screen);
        photoView.setScaleEnabled(true);
        photoView.setScaleType(ImageView.ScaleType.MATRIX);
        photoView.setOnTouchListener(this);

        screen.addRecentView(photoView);

        detailLayout = ((FrameLayout) root.findViewById(R.id.photoDetailFrameLayout));
        gestureDetector = new GestureDetector(new PanGestureListener());

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null) {
            imageIndex = getArguments().getInt("resId");
        } else {
            imageIndex = -1;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The image is loaded only when the host is CalibratedPhotographScreen, whose static
        // imagePaths supplies the path.
        if(CalibratedPhotographScreen.class.isInstance(getActivity())) {
            imagePath = CalibratedPhotographScreen.imagePaths[imageIndex];
            ((CalibratedPhotographScreen) getActivity()).loadImageInto(imagePath, photoView, detailLayout);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private class PanGestureListener extends GestureDetector.SimpleOnGestureListener  {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dX, float dY) {

            // GestureDetector gives dX and dY as the previous position minus the current one, so
            // negating them moves the image with the finger. For example, a 10 px drag to the
            // right gives dX = -10 and calls panBy(10, ...).
            if(photoView.getScale() > 1.0f) {
                photoView.panBy(-dX, -dY);
            }


            // The base method returns false, so onTouch reports the event as not consumed.
            return super.onScroll(e1, e2, dX, dY);
        }
    }
}

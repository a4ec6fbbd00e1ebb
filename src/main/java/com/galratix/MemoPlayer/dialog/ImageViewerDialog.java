/*
 * Shows a full-screen, dimmed, untitled dialog that pages through drawable images whose ids come
 * as an integer list argument. Each id becomes an ImagePageFragment held by ImagePagerAdapter in
 * the ViewPager. Each page waits until its container has a real size, then adds an ImageView
 * scaled to fit while keeping the image's aspect ratio. The left and right labels and a tap on the
 * image step between pages, and stepping past the first or last page this way dismisses the
 * dialog. A row of dots marking the current page is rebuilt on each scroll state change, and
 * dismissal is reported to a set listener or else to the target fragment.
 */
package com.galratix.MemoPlayer.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galratix.MemoPlayer.R;

import java.util.ArrayList;
import java.util.List;

public class ImageViewerDialog extends DialogFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Receives onDismissed; if it is unset when the dialog closes, the target fragment is cast and
     * stored here instead.
     */
    private ImageViewerListener listener;

    private View rootView;
    private ViewPager viewPager;
    /**
     * Back/close and next/close labels; onPageSelected sets their text and onClick handles their
     * taps.
     */
    private TextView leftButton, rightButton;

    public interface ImageViewerListener {
        public void onDismissed();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments must hold an integer list under imageIdArray; one page is built per id, in
        // order, so an empty list gives a pager with no pages.
        ArrayList<Integer> imageIdArray = getArguments().getIntegerArrayList("imageIdArray");

        // The layout must contain the viewpager, text_left, text_right and ll_indicator_holder ids
        // looked up here and in updateIndicator.
        rootView = inflater.inflate(R.layout.util_dialog_viewpager_manual, container);
        List<Fragment> pages = new ArrayList<>();
        for (int i=0; i<imageIdArray.size(); i++) {
            pages.add(createPage(imageIdArray.get(i)));
        }
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        ImagePagerAdapter adapter = new ImagePagerAdapter(getChildFragmentManager(), pages);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);

        leftButton = (TextView) rootView.findViewById(R.id.text_left);
        leftButton.setOnClickListener(this);
        rightButton = (TextView) rootView.findViewById(R.id.text_right);
        rightButton.setOnClickListener(this);

        // Draws the dots once for the starting item, because no scroll state change has happened
        // yet.
        updateIndicator(viewPager.getCurrentItem());

        // タイトル非表示
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // 背景非表示
        getDialog().getWindow().setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.color.nothing, null));
        // The window is stretched to the full screen in both directions.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // 背景の透過率（暗さ）
        if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
            // Darkens what lies behind to 80 percent, but only on ICE_CREAM_SANDWICH or later.
            getDialog().getWindow().setDimAmount(0.8f);
        }
        return rootView;
    }

    /**
     * Lets page fragments reach the pager through the host activity, so a tap on an image can
     * change the page.
     */
    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Wraps one drawable id in a new page fragment through its arguments bundle, the only input
     * ImagePageFragment reads.
     */
    private Fragment createPage(int imageId) {
        Fragment fragment = new ImagePageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("imageId", imageId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * One page: an empty RelativeLayout whose image loadImageTask adds later, once the layout has
     * a real width and height.
     */
    public static class ImagePageFragment extends Fragment {

        /**
         * Is -1 when the arguments lack imageId; onResume then never schedules loadImageTask.
         */
        private int imageId;
        private RelativeLayout container;
        private ImageView imageView;
        /**
         * Bound to the looper of the thread that creates the fragment, here the UI thread, because
         * pages are built in onCreateView.
         */
        private Handler handler = new Handler();
        /**
         * Runs after layout, so the container's size is known when the fitted size is computed.
         */
        private Runnable loadImageTask = new Runnable() {
            public void run() {
                if (ImagePageFragment.this.container == null) {
                    return; //safe
                }
                // The host activity must implement ImageViewerHost. A tap moves to the next page,
                // or dismisses on the last one, just like the right label.
                ImagePageFragment.this.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageViewerDialog dialog = ((ImageViewerHost) getActivity()).getViewer();
                        if (dialog != null) {
                            ViewPager viewPager = dialog.getViewPager();
                            if (viewPager.getCurrentItem() != viewPager.getAdapter().getCount() - 1) {
                                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                            } else {
                                dialog.dismiss();
                            }
                        }
                    }
                });
                int width = ImagePageFragment.this.container.getWidth();
                int height = ImagePageFragment.this.container.getHeight();
                double widthD = width;
                double heightD = height;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds set, only outWidth and outHeight are filled, so the raw
                // size is read without decoding the bitmap.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(ImagePageFragment.this.getResources(), ImagePageFragment.this.imageId, options);
                double rawWidthD = options.outWidth;
                double rawHeightD = options.outHeight;
                double rawScaleD = rawWidthD / rawHeightD;
                // 常に画像が縦横比を保ったままViewに収まるように調整
                if (widthD/heightD < rawScaleD) {
                    // The container is relatively narrower than the image, so full width is kept
                    // and height shrinks. Example: container 1080x1920, image 2000x1000, rawScale
                    // 2.0; 0.5625 < 2.0, so height = 1080 / 2.0 = 540.
                    height = (int) (widthD / rawScaleD);
                } else {
                    // Otherwise full height is kept. Example: container 1080x600, image 1000x1000;
                    // 1.8 >= 1.0, so width = 600 * 1.0 = 600.
                    width = (int) (heightD * rawScaleD);
                }
                ImagePageFragment.this.imageView = new ImageView(getActivity());
                ImagePageFragment.this.imageView.setImageResource(ImagePageFragment.this.imageId);
                // MATCH_PARENT is overwritten with the fitted width and height just below, and the
                // two centering rules place the image in the middle.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                ImagePageFragment.this.imageView.setLayoutParams(layoutParams);
                ImagePageFragment.this.imageView.getLayoutParams().width = width;
                ImagePageFragment.this.imageView.getLayoutParams().height = height;
                ImagePageFragment.this.container.addView(ImagePageFragment.this.imageView);
            }
        };

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            imageId = getArguments().getInt("imageId", -1);
            // The parameter shadows the field; this assigns both, so the field holds the page
            // layout that onResume and loadImageTask read.
            container = this.container = new RelativeLayout(getActivity()); //コンテナ
            return container;
        }

        public void onResume() {
            super.onResume();

            if (imageId != -1) {
                // The container is already laid out and visible, so the task is posted at once.
                // Removing it first keeps at most one pending copy.
                if (this.container.getWidth() != 0  && this.container.getHeight() != 0 && this.container.isShown()) { //すぐに表示されてるよだった場合……
                    handler.removeCallbacks(loadImageTask);
                    handler.postDelayed(loadImageTask, 0);
                } else {
                    // The container is not measured yet, so this waits for the first pre-draw,
                    // when the size is set. It then schedules the task and unhooks itself, so it
                    // fires only once.
                    container.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            //コンテナ生成待ちということになる。
                            handler.removeCallbacks(loadImageTask);
                            handler.postDelayed(loadImageTask, 0);
                            if (ImagePageFragment.this.container == null) {
                                // Returning true lets the draw go ahead in both branches.
                                return true;
                            }
                            ImagePageFragment.this.container.getViewTreeObserver().removeOnPreDrawListener(this);
                            return true;
                        }
                    });
                }
            }
        }

        public void onPause() {
            super.onPause();
            // Drops a pending load, so it does not run while the page is paused.
            handler.removeCallbacks(loadImageTask);
        }
    }

    /**
     * Serves the prebuilt fragment list: getItem returns the stored instances instead of creating
     * new ones, and the count is the list size.
     */
    private class ImagePagerAdapter extends FragmentPagerAdapter {

        List<Fragment> fragments;

        ImagePagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
            super(fragmentManager);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * Left empty; the OnPageChangeListener interface requires it.
     */
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    public void onPageSelected(int position) {
        // At the first page the left label reads close, and at the last page the right one does;
        // with a single page both read close.
        if (position == 0) {
            leftButton.setText(getString(R.string.view_indicator_close));
        } else {
            leftButton.setText(getString(R.string.view_indicator_back));
        }
        if (position == viewPager.getAdapter().getCount() - 1) {
            rightButton.setText(getString(R.string.view_indicator_close));
        } else {
            rightButton.setText(getString(R.string.view_indicator_next));
        }
    }

    public void onPageScrollStateChanged(int state) {
        // Rebuilds the dots for the current item on each scroll state change.
        if (viewPager != null) {
            updateIndicator(viewPager.getCurrentItem());
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 各種イベント
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void onClick(View v) {
        // Left steps back, or dismisses on the first page; right steps forward, or dismisses on
        // the last. This matches the labels set in onPageSelected.
        switch (v.getId()) {
            case R.id.text_left:
                if (viewPager.getCurrentItem() != 0) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                } else {
                    dismiss();
                }
                break;
            case R.id.text_right:
                if (viewPager.getCurrentItem() != viewPager.getAdapter().getCount() - 1) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                } else {
                    dismiss();
                }
                break;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 各種実装
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void updateIndicator(int current) {
        // Clears and refills the dot row. Its width is 30 pixels per page, so 4 pages give 120,
        // shared by the equally weighted dots.
        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.ll_indicator_holder);
        linearLayout.removeAllViews();
        linearLayout.getLayoutParams().width = viewPager.getAdapter().getCount() * 30;
        fillIndicators(getActivity(), linearLayout, current, viewPager.getAdapter().getCount());
    }

    public void fillIndicators(Context context, LinearLayout linearLayout, int index, int length) {
        for (int i=0; i<length; i++) {
            ImageView icon = new ImageView(context);
            // Zero width with weight 1 gives each dot an equal share; the width is overwritten
            // below, and the weight still spreads any room left over.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            icon.setLayoutParams(layoutParams);
            // インデックスでアイコンを変更
            if (i == index) {
                // The current page gets a 20 by 20 pixel dot and the others 7 by 7, all drawn from
                // the same drawable.
                try {
                    //選択状態
                    icon.getLayoutParams().width = 20;
                    icon.getLayoutParams().height = 20;
                    icon.setImageResource(R.drawable.indicator);
                } catch (Exception e) {

                }
            } else {
                icon.getLayoutParams().width = 7;
                icon.getLayoutParams().height = 7;
                icon.setImageResource(R.drawable.indicator);
            }
            linearLayout.addView(icon);
        }
        linearLayout.invalidate();
    }

    public void setListener(ImageViewerListener listener) {
        // A listener set here takes precedence over the target fragment in onDismiss.
        this.listener = listener;
    }

    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Notifies the set listener. Otherwise it casts the target fragment, which must then
        // implement ImageViewerListener, and keeps it for later calls. With neither, nothing is
        // called.
        if (listener != null) {
            listener.onDismissed();
        } else {
            listener = ((ImageViewerListener) getTargetFragment());
            if (listener != null) {
                listener.onDismissed();
            }
        }
    }
}

/*
 * Presents four tutorial pages in a ViewPager with a scrolling dot indicator. It uses the same two
 * modes as the terms screen: in first-run mode, closing the last page records the tutorial as seen
 * and opens RequirementHandler, and view-only mode shows a back button. An inner PagerAdapter
 * builds each page from an image, title and text holder. Every page uses the step layout except
 * the last, which uses the end layout with its close button.
 */
package com.jalvevan.poisharing.official;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;

import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator;

public class TutorialActivity extends AppCompatActivity {

    // false when opened with a "direction" extra: view-only mode with a back button
    boolean direction = true;

    View backBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // As on the terms screen, the presence of the extra alone selects view-only mode.
        if(getIntent() != null && getIntent().hasExtra("direction"))
            direction = false;

        initialViews();
    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }

    private void finishActivity(){
        finish();
        overridePendingTransition( 0, 0);
    }

    private void initialViews(){
        backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishActivity();
            }
        });

        if(!direction)
            backBtn.setVisibility(View.VISIBLE);
        else
            backBtn.setVisibility(View.GONE);

        final ViewPager viewPager = findViewById(R.id.pager);
        // The array order is the page order. The adapter treats the last entry as the end page, so
        // appending a page moves the end layout to the new last entry.
        TutorialObject[] tutorials = new TutorialObject[]{new TutorialObject(R.drawable.image_tutorial_01, getString(R.string.tutorial_title_1), getString(R.string.tutorial_content_1)),
                new TutorialObject(R.drawable.image_tutorial_02, getString(R.string.tutorial_title_2), getString(R.string.tutorial_content_2)),
                new TutorialObject(R.drawable.image_tutorial_03, getString(R.string.tutorial_title_3), getString(R.string.tutorial_content_3)),
                new TutorialObject(R.drawable.image_tutorial_04, getString(R.string.tutorial_title_4), getString(R.string.tutorial_content_4))};

        viewPager.setAdapter(new TutorialAdapter(tutorials));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        ScrollingPagerIndicator scrollingPagerIndicator = findViewById(R.id.indicator);
        // Binds the dot indicator to the pager so it follows the current page.
        scrollingPagerIndicator.attachToPager(viewPager);
    }

    /**
     * Holds the data for one page; an imgRes of -1 means the page has no image.
     */
    class TutorialObject{
        int imgRes;
        String title;
        String description;

        TutorialObject(int imgRes, String title, String description){
            this.imgRes = imgRes;
            this.title = title;
            this.description = description;
        }
    }

    /**
     * Keys each page by its own root view: instantiateItem adds that view and returns it,
     * isViewFromObject compares by identity, and destroyItem removes the same view when the pager
     * drops the page.
     */
    class TutorialAdapter extends PagerAdapter {
        LayoutInflater layoutInflater;
        TutorialObject[] tutorials;

        TutorialAdapter(TutorialObject[] tutorials){
            this.tutorials = tutorials;
            layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return tutorials.length;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view == o;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            final TutorialObject to = tutorials[position];
            // Inflated with no parent; the addView call below sets match-parent size, so each page
            // fills the pager.
            View view = layoutInflater.inflate(R.layout.tutorial_pager_view, null);
            View stepBoard = view.findViewById(R.id.stepBoard);
            View endBoard = view.findViewById(R.id.endBoard);

            ImageView imageView = view.findViewById(R.id.image);
            TextView titleTextView = view.findViewById(R.id.title);
            TextView descriptionTextView = view.findViewById(R.id.description);

            ImageView endImageView = view.findViewById(R.id.endImage);
            TextView endTitleTextView = view.findViewById(R.id.endTitle);
            TextView endDescriptionTextView = view.findViewById(R.id.endDescription);

            View endCloseBtn = view.findViewById(R.id.endCloseBtn);

            // Only the final position uses the end board. With four entries that is position 3,
            // and positions 0 to 2 use the step board.
            if (position == (tutorials.length - 1)){
                stepBoard.setVisibility(View.GONE);
                endBoard.setVisibility(View.VISIBLE);

                // INVISIBLE rather than GONE keeps the image's space, so the title and text stay
                // in place when a page has no image. The step board below follows the same rule.
                if(to.imgRes == -1)
                    endImageView.setVisibility(View.INVISIBLE);
                else {
                    Picasso.with(TutorialActivity.this).load(to.imgRes).into(endImageView);
                    endImageView.setVisibility(View.VISIBLE);
                }

                endTitleTextView.setText(to.title);
                endDescriptionTextView.setText(to.description);

                endCloseBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // In first-run mode the flag is saved and RequirementHandler is started
                        // before finishing; in view-only mode the button only closes the screen.
                        if(direction){
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor sharedPreferenceEditor = sharedPreferences.edit();
                            sharedPreferenceEditor.putBoolean("tutorial", true);
                            sharedPreferenceEditor.apply();

                            startActivity(new Intent(TutorialActivity.this, RequirementHandler.class));

                        }
                        finishActivity();
                    }
                });

                // A long press in first-run mode opens ScanActivity directly, without saving the
                // tutorial flag or finishing, so this screen stays in the back stack. Returning
                // true consumes the press, so the click handler does not also run.
                if(direction){
                    endCloseBtn.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            startActivity(new Intent(TutorialActivity.this, ScanActivity.class));
                            return true;
                        }
                    });
                }
            }
            else{
                stepBoard.setVisibility(View.VISIBLE);
                endBoard.setVisibility(View.GONE);

                if(to.imgRes == -1)
                    imageView.setVisibility(View.INVISIBLE);
                else {
                    Picasso.with(TutorialActivity.this).load(to.imgRes).into(imageView);
                    imageView.setVisibility(View.VISIBLE);
                }

                titleTextView.setText(to.title);
                descriptionTextView.setText(to.description);
            }
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return view;
        }
    }
}

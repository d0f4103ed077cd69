/*
 * Follows the first-run path through the splash, tutorial, requirement handler and terms screens,
 * with the tutorial and terms preferences set per test to choose a branch. Timing is driven by the
 * main looper's virtual clock, and each screen's successor is checked from the shadow's started
 * intents; the variants opened from the about screen are started with direction false.
 */
package com.jalvevan.poisharing.official;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The first-run flow: splash, tutorial, requirement handler and terms.
 */
public class FlowTest extends AppTest {

    @Test
    public void launchKeepsTheSharedTextAndOpensTheTutorialAfterTheSplash() {
        // A text share kept by the splash must become BleUtils.geoIntent for the screens after it.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://maps.example/?q=1,2");
        SplashActivity splash = start(SplashActivity.class, share);

        assertSame(share, BleUtils.geoIntent);
        assertTrue(BleUtils.startFromRoot);
        // The splash must send the FINISH_MAP broadcast when it starts.
        assertTrue(broadcasts().contains("FINISH_MAP"));
        // Nothing may start at 1400 ms, yet 100 ms later the tutorial has started, so the splash
        // delay lies between 1400 and 1500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        next(splash, TutorialActivity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void launchAfterTheTutorialOpensTheRequirementHandlerAndDropsOtherIntents() {
        prefer("tutorial", true);
        // A leftover intent must be cleared when the launch is not a text share; here the action
        // is VIEW, not SEND.
        BleUtils.geoIntent = new Intent(Intent.ACTION_SEND);
        SplashActivity splash = start(SplashActivity.class, new Intent(Intent.ACTION_VIEW).setType("text/plain"));
        assertNull(BleUtils.geoIntent);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        next(splash, RequirementHandler.class);
    }

    @Test
    public void backOnTheSplashOpensNothingAfterIt() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // Back followed by tearing the activity down must cancel the pending timer, so 1.5 s later
        // nothing has started.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    /** The page that the tutorial's pager shows as its last one. */
    static View endPage(TutorialActivity tutorial) {
        // The pager keeps only a few pages as children, so after jumping to the last one without
        // animation the page is found by its visible endBoard rather than by position.
        ViewPager pager = tutorial.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(3, false);
        idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.findViewById(R.id.endBoard).getVisibility() == View.VISIBLE)
                return page;
        }
        throw new AssertionError("no end page");
    }

    @Test
    public void tutorialPagesEndWithACloseThatRecordsItAndMovesOn() {
        TutorialActivity tutorial = start(TutorialActivity.class, null);
        assertEquals(View.GONE, tutorial.findViewById(R.id.backBtn).getVisibility());
        ViewPager pager = tutorial.findViewById(R.id.pager);
        View first = pager.getChildAt(0);
        assertEquals(View.GONE, first.findViewById(R.id.endBoard).getVisibility());
        assertEquals(tutorial.getString(R.string.tutorial_title_1), text(first, R.id.title));
        // The image loads off the main thread, so the test waits for its drawable.
        waitFor(3, () -> ((ImageView) first.findViewById(R.id.image)).getDrawable() != null);
        // A positive width shows the indicator was laid out.
        assertTrue(tutorial.findViewById(R.id.indicator).getWidth() > 0);

        View end = endPage(tutorial);
        assertEquals(tutorial.getString(R.string.tutorial_title_4), text(end, R.id.endTitle));
        assertEquals(tutorial.getString(R.string.tutorial_content_4), text(end, R.id.endDescription));
        // A long press on close opens the scan screen and leaves the tutorial open.
        end.findViewById(R.id.endCloseBtn).performLongClick();
        next(tutorial, ScanActivity.class);
        assertFalse(tutorial.isFinishing());

        end.findViewById(R.id.endCloseBtn).performClick();
        // The plain click records the tutorial as seen.
        assertEquals("true", preference("tutorial"));
        next(tutorial, RequirementHandler.class);
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void tutorialFromAboutOnlyCloses() {
        Intent intent = new Intent(app, TutorialActivity.class).putExtra("direction", false);
        TutorialActivity tutorial = start(TutorialActivity.class, intent);
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.backBtn).getVisibility());

        View close = endPage(tutorial).findViewById(R.id.endCloseBtn);
        // Opened from about, the long press is not handled at all.
        assertFalse(close.performLongClick());
        close.performClick();
        assertNull(shadowOf(tutorial).getNextStartedActivity());
        // The text null means the preference was never written.
        assertEquals("null", preference("tutorial"));
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void requirementHandlerOpensTheTermsUntilAgreedThenTheMap() {
        RequirementHandler handler = start(RequirementHandler.class, null);
        next(handler, TermsActivity.class);
        assertTrue(handler.isFinishing());

        prefer("terms", true);
        handler = start(RequirementHandler.class, null);
        // The map screen is checked by class name only, without starting it.
        assertEquals(MapsActivity.class.getName(), shadowOf(handler).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void agreeingToTheTermsRecordsItAndGoesOn() {
        TermsActivity terms = start(TermsActivity.class, null);
        assertEquals(View.GONE, terms.findViewById(R.id.backBtn).getVisibility());
        terms.findViewById(R.id.agreeBtn).performClick();
        assertEquals("true", preference("terms"));
        // The first agreement leads to the tutorial while it has not been seen; once it has,
        // agreeing leads to the requirement handler.
        next(terms, TutorialActivity.class);
        assertTrue(terms.isFinishing());

        prefer("tutorial", true);
        terms = start(TermsActivity.class, null);
        terms.findViewById(R.id.agreeBtn).performClick();
        next(terms, RequirementHandler.class);
    }

    @Test
    public void termsFromAboutShowOnlyTheBackButton() {
        Intent intent = new Intent(app, TermsActivity.class).putExtra("direction", false);
        TermsActivity terms = start(TermsActivity.class, intent);
        assertEquals(View.VISIBLE, terms.findViewById(R.id.backBtn).getVisibility());
        // Opened from about, the agree area is hidden, so the terms can be read but not accepted
        // again.
        assertEquals(View.GONE, terms.findViewById(R.id.agreeFrame).getVisibility());
        terms.findViewById(R.id.backBtn).performClick();
        assertTrue(terms.isFinishing());
    }
}

/*
 * Runs small UI and audio helpers under Robolectric and checks their results. Focus changes are
 * fed straight to the listener that AudioFocusManager registered, and Blinker is timed by
 * advancing the main looper's clock. AspectRatioImageView's measured sizes are traced from a
 * 200x100 drawable, first alone and then capped by a reference view. The app's Glide setup is read
 * back by reflection.
 */
package com.mivorio.dev720744.app832398;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmallHelpersTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void audioFocusChangesBecomeCallbacks() {
        final List<String> calls = new ArrayList<>();
        // Each call is recorded as text, so the order and the duck flag can be checked in one
        // string.
        AudioFocusManager manager = new AudioFocusManager(context, new AudioFocusCallback() {
            @Override
            public void onAudioFocusGain() {
                calls.add("gain");
            }

            @Override
            public void onAudioFocusLoss(boolean allowDuck) {
                calls.add("loss " + allowDuck);
            }
        });
        assertTrue(manager.requestFocus(AudioManager.AUDIOFOCUS_GAIN));
        // The shadow keeps the last focus request, so this is the listener requestFocus
        // registered, and calling it plays the system's part.
        AudioManager.OnAudioFocusChangeListener listener =
                shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A transient loss that allows ducking is expected as "loss true", and a full loss as
        // "loss false".
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("[loss true, loss false, gain]", calls.toString());
    }

    @Test
    public void blinkerTicksEveryIntervalUntilStopped() {
        final int[] ticks = {0};
        Blinker blinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });
        blinker.start();
        // A second start must not add a second ticker: 1600 ms of looper time is expected to give
        // 3 ticks, not 6.
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(3, ticks[0]);
        blinker.stop();
        // After stop, 2000 more ms add no ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3, ticks[0]);
    }

    @Test
    public void setDimensionRatioGivesTheChildItsRatio() {
        ConstraintLayout parent = new ConstraintLayout(context);
        View child = new View(context);
        child.setId(View.generateViewId());
        parent.addView(child, new ConstraintLayout.LayoutParams(0, 0));
        // A null ratio leaves dimensionRatio null, and a string is stored as given.
        ViewUtils.setDimensionRatio(child, null);
        assertNull(((ConstraintLayout.LayoutParams) child.getLayoutParams()).dimensionRatio);
        ViewUtils.setDimensionRatio(child, "16:9");
        assertEquals("16:9", ((ConstraintLayout.LayoutParams) child.getLayoutParams()).dimensionRatio);
    }

    @Test
    public void aspectRatioImageViewSizesFromItsDrawable() {
        AspectRatioImageView fixWidth = new AspectRatioImageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.ariv_fix, "width").build());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        fixWidth.setImageDrawable(drawable);
        // With width fixed at an exact 300 and a 200x100 drawable, the height is 300*100/200 =
        // 150.
        fixWidth.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(150, fixWidth.getMeasuredHeight());

        AspectRatioImageView fitBoth = new AspectRatioImageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.ariv_fix, "width|height").build());
        fitBoth.setImageDrawable(drawable);
        // Both sides are capped: 600 wide and 100 high. The height cap binds, so the height is 100
        // and the width is 100*200/100 = 200.
        fitBoth.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
        assertEquals(200, fitBoth.getMeasuredWidth());
        assertEquals(100, fitBoth.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewKeepsItsAspectUnderItsReferenceCap() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        FrameLayout reference = new FrameLayout(context);
        // The reference is found by this id, and its 400x400 layout params give the size the
        // ratios apply to.
        reference.setId(R.id.action_bar);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView fixWidth = new AspectRatioImageView(context, Robolectric.buildAttributeSet().addAttribute(R.attr.ariv_fix, "width")
                .addAttribute(R.attr.ariv_referenceView, "@id/action_bar").addAttribute(R.attr.ariv_widthRatio, "0.5").build());
        fixWidth.setImageDrawable(drawable);
        reference.addView(fixWidth);
        fixWidth.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(200, fixWidth.getMeasuredWidth());
        assertEquals(100, fixWidth.getMeasuredHeight());

        AspectRatioImageView fixHeight = new AspectRatioImageView(context, Robolectric.buildAttributeSet().addAttribute(R.attr.ariv_fix, "height")
                .addAttribute(R.attr.ariv_referenceView, "@id/action_bar").addAttribute(R.attr.ariv_heightRatio, "0.25").build());
        fixHeight.setImageDrawable(drawable);
        reference.addView(fixHeight);
        fixHeight.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        assertEquals(200, fixHeight.getMeasuredWidth());
        assertEquals(100, fixHeight.getMeasuredHeight());

        // In a window whose views lack the reference id, the search ends at the window's root.
        reference.removeView(fixWidth);
        reference.setId(View.NO_ID);
        // Without a reference cap, the measure falls back to the plain fixed-width result,
        // 300*100/200 = 150.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(fixWidth);
        fixWidth.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(150, fixWidth.getMeasuredHeight());
    }

    @Test
    public void glideAppliesGlideConfiguration() throws Exception {
        // getDecodeFormat is not public, so reflection reads the format that the app's Glide
        // configuration is expected to set.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(context)));
    }
}

/*
 * Checks how AspectRatioImageView sizes itself around a 200 by 100 image under different
 * ratio_flags values, and how a width_ratio tied to an ancestor's id limits its width. Each view
 * is measured with AT_MOST limits, so the view picks its own size within them.
 */
package com.selvavel.baqarah;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** AspectRatioImageView measures by its attributes. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private static AspectRatioImageView view(String flags, String widthRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.ratio_flags, flags);
        // The ratio attributes are added only when a ratio is given, and ratio_view always names
        // the recycler id, which the last test gives to the parent.
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.width_ratio, widthRatio).addAttribute(R.attr.ratio_view, "@id/recycler");
        }
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), set);
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        return view;
    }

    private static int[] measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void widthKeepsTheImagesRatio() {
        // The image is 2:1, so a 300-wide space gives 300 × 100 / 200 = 150 high.
        int[] size = measure(view("width", null), 300, 1000);
        assertEquals(150, size[1]);
    }

    @Test
    public void heightAndBothFitTheSpace() {
        // A 200-high space gives 200 × 2 = 400 wide. For "both" in 300 by 100, the height is the
        // tighter side: 100 high needs 200 wide, which fits within 300.
        assertEquals(400, measure(view("height", null), 1000, 200)[0]);
        int[] both = measure(view("both", null), 300, 100);
        assertEquals(200, both[0]);
        assertEquals(100, both[1]);
    }

    @Test
    public void theRatioViewCapsTheWidth() {
        FrameLayout ratioView = new FrameLayout(RuntimeEnvironment.getApplication());
        ratioView.setId(R.id.recycler);
        ratioView.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = view("width", "0.5");
        // The parent is never measured; it carries the id and a 400-pixel layout width, so 400 ×
        // 0.5 = 200 wide gives 200 / 2 = 100 high, under the 300 limit.
        ratioView.addView(view);
        int[] size = measure(view, 300, 1000);
        assertEquals("half of 400 wide, so 100 high", 100, size[1]);
    }
}

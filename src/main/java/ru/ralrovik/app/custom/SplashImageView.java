/*
 * Picks one of four bundled splash bitmaps whose nominal size best matches the view's measured
 * size and draws it scaled to the view's width. initImages fills a static list shared by every
 * instance and must run before the first measure. onMeasure scores each entry with
 * getWeighToOtherSize and keeps the best one and its bitmap. draw then places that bitmap in a
 * rectangle at the top-left corner, scaled to the view's width.
 */
package ru.ralrovik.app.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import ru.ralrovik.app.R;

public class SplashImageView extends ImageView {
    /**
     * Static, so all views share one list; it stays null until initImages runs.
     */
    private static ArrayList<ImageSetEntity> images = null;
    private float width = 0.0f;
    private float height = 0.0f;
    private ImageSetEntity selectedImage = null;
    private Bitmap splashImage = null;
    private final Paint paint = new Paint();

    public SplashImageView(Context context) {
        super(context);
    }

    public SplashImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplashImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only the first call builds the list; later calls keep the list and the context it was built
     * with.
     */
    public static void initImages(Context context) {
        if (images == null) {
            images = new ArrayList<>(4);
            images.add(new ImageSetEntity(context, R.drawable.ic_zastavka_ralrovik_200x320, 200f, 320f));
            images.add(new ImageSetEntity(context, R.drawable.ic_zastavka_ralrovik_320x480, 320, 480));
            images.add(new ImageSetEntity(context, R.drawable.ic_zastavka_ralrovik_480x800, 480, 800));
            images.add(new ImageSetEntity(context, R.drawable.ic_zastavka_ralrovik_720x1280_jpg, 720, 1280));
        }
    }

    /**
     * Returns the entry with the highest score. The strict comparison keeps the earlier entry on
     * ties, and the result is null when every score is 0, for example when w or h is 0.
     */
    private ImageSetEntity getImageThatCloserToTheGivenSize(final float w, final float h) {
        ImageSetEntity imageSetEntity = null;
        float weigh = 0.0f; // 0 <= weigh <= 1
        for (ImageSetEntity image : images) {
            float iw = image.getWeighToOtherSize(w, h);
            if (weigh < iw) {
                weigh = iw;
                imageSetEntity = image;
            }
        }
        return imageSetEntity;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Takes the spec sizes and ignores the measure mode.
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);

        ImageSetEntity imageSetEntity = getImageThatCloserToTheGivenSize(width, height);
        // The bitmap is fetched only when the chosen entry changes, so repeated measures at one
        // size cost nothing.
        if (imageSetEntity != null && imageSetEntity != selectedImage) {
            selectedImage = imageSetEntity;
            try {
                // The bitmap is held weakly and may already be collected; it is then decoded again.
                splashImage = selectedImage.getBitmap();
                if (splashImage == null) {
                    splashImage = BitmapFactory.decodeResource(getContext().getResources(), selectedImage.getResID());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (splashImage != null) {
            // The rectangle is recomputed on each draw from the stored measure; null means nothing
            // is drawn.
            Rect dst = selectedImage.getPreferredScaledRect(width, height);
            if (dst != null) {
                canvas.drawBitmap(splashImage, null, dst, null);
            }
        }
    }

    private static class ImageSetEntity {

        private int resID = 0;
        private float width = 0.0f;
        private float height = 0.0f;
        private WeakReference<Bitmap> bitmap = null;

        public ImageSetEntity(Context context, int resID, float width, float height) {
            this.resID = resID;
            this.width = width;
            this.height = height;
            loadBitMap(context);
        }

        public void loadBitMap(Context context) {
            // Decoding happens in the constructor, so initImages decodes all four images up front;
            // the weak reference lets the GC reclaim them, and the view decodes its image again.
            bitmap = new WeakReference<>(BitmapFactory.decodeResource(context.getResources(), resID));
        }

        public Bitmap getBitmap() {
            return bitmap.get();
        }

        /**
         * The height follows the image's aspect ratio at width w, not h. For example, 480x800 at
         * w=480 gives ar 0.6, nh 800 and Rect(0,0,479,799). A zero image height or zero h yields
         * null.
         */
        public Rect getPreferredScaledRect(float w, float h) {
            Rect rect = null;
            if (height != 0.0f && h != 0.0f) {
                float ar = width / height;
                float nh = w / ar;
                rect = new Rect(0, 0, (int) w - 1, (int) nh - 1);
            }
            return rect;
        }

        /**
         * The score is the product of the two axis ratios. For a 600x1000 view, 480x800 scores
         * 0.8*0.8=0.64 and 720x1280 scores 0.833*0.781≈0.651, so the larger image wins.
         */
        public float getWeighToOtherSize(final float w, final float h) {
            float wrat = getWeigh(this.width, w);
            float hrat = getWeigh(this.height, h);
            return wrat * hrat;
        }

        /**
         * Folds the ratio into 0..1 whichever value is bigger, so 480 vs 600 and 600 vs 480 both
         * give 0.8. A zero on either side gives 0.
         */
        private float getWeigh(float have, float expected) {
            float ratio = 0.0f;
            if (expected != 0.0f && have != 0.0f) {
                ratio = have / expected;
                if (ratio > 1.0f) {
                    ratio = 1.0f / ratio;
                }
            }
            return ratio;
        }

        public int getResID() {
            return resID;
        }

        public float getWidth() {
            return width;
        }

        public float getHeight() {
            return height;
        }
    }
}

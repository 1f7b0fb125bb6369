package tn.poste.myposte;

import android.graphics.Bitmap;
import android.util.Log;

public class ImageResizer {

    public static Bitmap reduceBitmapSize(Bitmap bitmapIn, int MAX_PIXEL) {
        // currentHeight holds the height and currentWidth the width; they are passed back in that
        // order, so orientation is kept.
        int currentHeight = bitmapIn.getHeight();
        int currentWidth = bitmapIn.getWidth();
        int currentPixels = currentHeight * currentWidth;
        int targetMaxPixels = MAX_PIXEL ;
        // For example, 4000x3000 with MAX_PIXEL 3,000,000 gives ratio 4 and factor 2, so the
        // output is 2000x1500.
        double ratio = (double)currentPixels / (double)targetMaxPixels;
        // An image already within the limit is returned as the same object.
        if (ratio <= 1.0) return bitmapIn;
        double scaleFactor = Math.sqrt(ratio);
        Log.d("mylog","Ratio: "+scaleFactor);
        Bitmap bitmapOut = Bitmap.createScaledBitmap(bitmapIn,
                (int)Math.round((double)currentWidth / scaleFactor),
                (int)Math.round((double)currentHeight / scaleFactor),
                true);
        return bitmapOut;
    }
}

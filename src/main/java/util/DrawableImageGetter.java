/*
 * Resolves an <img> source in HTML text to a drawable resource of the app and scales it to fit the
 * screen width less a 30-pixel margin. It returns null when no resource matches. It relies on
 * ArabicTextUtil.init having set the context.
 */
package util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.Display;
import android.view.WindowManager;

final class DrawableImageGetter implements Html.ImageGetter
{
    @Override
    public Drawable getDrawable(String source)
    {
        int id;

        Resources resources = ArabicTextUtil.context.getResources();

        Drawable d = null;

        if(resources != null)
        {
            int lastDot = source.lastIndexOf('.');
            // Only the last extension is dropped: "icon.png" looks up "icon", "a.b.png" looks up
            // "a.b", and a source with no dot is used as it is.
            String imageReference = lastDot >= 0 ? source.substring(0, lastDot) : source;
            id = resources.getIdentifier(imageReference, "drawable", ArabicTextUtil.context.getPackageName());

            // getIdentifier returns 0 for an unknown name, and the method then returns null.
            if(id > 0)
            {
                d = resources.getDrawable(id);
                int maxWidth = 30; // horizontal margin subtracted from the screen width
                WindowManager wm = (WindowManager) ArabicTextUtil.context.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay(); maxWidth = display.getWidth() - maxWidth;
                if(maxWidth > d.getIntrinsicWidth())
                {
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                }
                else
                {
                    // Keeps the aspect ratio. For example, on a 720-pixel screen maxWidth is 690,
                    // so a 1000x500 image becomes 690x345.
                    int newHeight = (int)(((float)maxWidth/d.getIntrinsicWidth()) * d.getIntrinsicHeight());
                    d.setBounds(0, 0, maxWidth, newHeight);
                }
            }
        }

        return d;
    }
}

/*
 * Holds one feed entry: a title, a description, an image URL and a link. The parser in the same
 * package sets the fields directly. getBitmap loads the image lazily from imageUrl and caches it
 * on the record, and the adapter calls it when it binds a row.
 */
package com.talleto.appfeeds;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * One game of the feed: its title, description, image link and link.
 */
public class AppFeedsRecord
{
    /**
     * Package-private so AppFeedsParser can set the fields directly; they stay null when the feed
     * leaves their element out.
     */
    String title;
    String description;
    String imageUrl;
    String url;

    private Bitmap bitmap;

    public String getUrl ()
    {
        return url;
    }

    /**
     * Fetches the image on the first call and keeps it; null when there is none or it can't be had.
     */
    public synchronized Bitmap getBitmap ()
    {
        // A bitmap is only cached once it is non-null, so a failed download, or data that decodes
        // to null, is tried again on the next call.
        if (bitmap == null && imageUrl != null)
        {
            // Because the method is synchronized, two callers on one record can't download the
            // image twice; the second one waits and then gets the cached result.
            try
            {
                InputStream in = new URL (imageUrl).openStream ();
                try
                {
                    bitmap = BitmapFactory.decodeStream (in);
                }
                finally
                {
                    // The stream is closed in finally, so it is released even when decoding
                    // throws.
                    in.close ();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace ();
            }
        }
        return bitmap;
    }
}

/*
 * Checks the share menu: it saves a window screenshot as share.png in the external files directory
 * and offers target platforms in a dialog list whose entries depend on the locale.
 */
package com.lanratec.smartsports;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest extends AppTest {

    /**
     * The names of the share dialog's list entries, in list order.
     */
    private List<String> platforms() {
        ListView list = ((AlertDialog) dialog()).getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(list.getAdapter().getItem(i).toString());
        }
        return names;
    }

    @Test
    public void shareSendsTheScreenshot() {
        connect();
        menu(R.id.action_share);
        File image = new File(activity.getExternalFilesDir(null), "share.png");
        Bitmap bitmap = BitmapFactory.decodeFile(image.getPath());
        View decor = activity.getWindow().getDecorView();
        assertEquals(decor.getWidth(), bitmap.getWidth());
        // The top-left and bottom-left pixels differ, so the image holds drawn content rather than
        // one flat colour.
        assertNotEquals(bitmap.getPixel(1, 1), bitmap.getPixel(1, bitmap.getHeight() - 1));
        assertEquals(9, platforms().size());
        int wechat = platforms().indexOf("Wechat");
        ((AlertDialog) dialog()).getListView().performItemClick(null, wechat, wechat);
        idle(500);
        assertEquals("Shared to Wechat: My workout - Look at my workout today! (with image)",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void koreanMenuHidesSixPlatforms() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.KOREA);
        try {
            connect();
            menu(R.id.action_share);
        } finally {
            // The locale is restored before the assertion, but the dialog was built under Korean,
            // where three of the nine platforms show.
            Locale.setDefault(locale);
        }
        assertEquals("[Facebook, Twitter, Email]", platforms().toString());
    }
}

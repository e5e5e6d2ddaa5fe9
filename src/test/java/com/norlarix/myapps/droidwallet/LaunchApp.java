/*
 * Starts the app's tab screen once under Robolectric with native graphics, prints the tab titles
 * and each overview row it has laid out, and draws the whole window into target/launch.png; it
 * asserts nothing and serves as a look at the start screen.
 */
package com.norlarix.myapps.droidwallet;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Starts the app in Robolectric: mvn -B test -Dtest=LaunchApp. Prints the screen and writes target/launch.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        AppTestSupport.resetStatics();
        TabsActivity tabs = AppTestSupport.launch().get();
        ViewPager pager = tabs.findViewById(R.id.pager);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) titles.append(pager.getAdapter().getPageTitle(i)).append(' ');
        System.out.println("Tabs: " + titles.toString().trim());
        RecyclerView list = tabs.findViewById(R.id.overview_list);
        // The null check lets the run carry on and still write the picture if the overview list is
        // not in the layout.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(((TextView) row.findViewById(R.id.title)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.amount)).getText());
        }
        View root = tabs.getWindow().getDecorView();
        // Sized to the decor view as laid out; the NATIVE graphics mode makes draw put real pixels
        // into the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream throws if the target
        // folder is not there.
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/launch.png");
    }
}

/*
 * Subclass of DrawerLayout that adds no behaviour; its three constructors pass straight to the
 * parent, so it can be built in code or inflated from XML, with or without a default style.
 */
package video.format.converter.adapter;

import android.content.Context;
import android.util.AttributeSet;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The drawer of main.xml (R.id.drawer_layout); a plain DrawerLayout.
 */
public class MyDrawerLayout extends DrawerLayout
{
    public MyDrawerLayout(Context context) {
        super(context);
    }

    public MyDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

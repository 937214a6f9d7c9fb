package sp13.jhxu.amateur.com.sp13;

import android.app.Activity;
import android.widget.ViewFlipper;

/**
 * Switches the pages of the flipper in activity_main. obj_init must run before the other calls,
 * since they use the flipper it binds.
 */
public class view_flip {

    private ViewFlipper vf_pages;

    public void obj_init(Activity activity){
        vf_pages = activity.findViewById(R.id.view_flipper);
    }

    /**
     * Starts on the first page, the single image page.
     */
    public void obj_act(Activity activity){
        vf_pages.setDisplayedChild(0);
    }

    public void flip_left(Activity activity){
        vf_pages.showPrevious();
    }

    public void flip_right(Activity activity){
        vf_pages.showNext();
    }
}

/*
 * Turns horizontal flings into view flips through view_flip. obj_init must run first, because it
 * sets up view_flip and stores the activity that each flip uses.
 */
package sp13.jhxu.amateur.com.sp13;

import android.app.Activity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class classGestureDetector extends GestureDetector.SimpleOnGestureListener {

    private Activity t_activity;
    private view_flip mview_flip = new view_flip();
    private final static String TAG = "JH";


    @Override  
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {  
        Log.d(TAG, "onFling");  
        // Only horizontal travel past 120 pixels counts. For example, moving from x=100 to x=250
        // is +150 and flips left, while a 100-pixel move flips nothing.
        if((e2.getX()-e1.getX()) >(120)){
            flip_left(t_activity);
        }else if((e2.getX()-e1.getX()) <(-120)){
            flip_right(t_activity);
        }
        return super.onFling(e1, e2, velocityX, velocityY);
    }


    public void obj_init(Activity activity){
        mview_flip.obj_init(activity);
        mview_flip.obj_act(activity);
        t_activity = activity;
    }

    public void flip_left(Activity activity){
        mview_flip.flip_left(activity);
    }

    public void flip_right(Activity activity){
        mview_flip.flip_right(activity);
    }

}

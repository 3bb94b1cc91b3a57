/*
 * Loads the logo_anim animation resource with AnimationUtils and returns it unstarted, leaving the
 * caller to attach it.
 */
package www.promobile.stabilizer.animation;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import www.promobile.stabilizer.R;

public class LogoAnimation {
    public static Animation loadLogoAnimation(Context context) {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.logo_anim);
        return animation;
    }
}

/*
 * Picks one of four entrance animations from the current time in milliseconds modulo 4: fade in,
 * slide from the right, slide from the left, or rise from the bottom.
 */
package cn.melrinex.android.util;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class AnimUtil {
    public static Animation getAnimation(Context context) {
        Animation anim;
        long l = System.currentTimeMillis();
        // Only the last two decimal digits decide the case, e.g. a time ending in 06 gives 2, the
        // left slide.
        switch ((int) (l % 4)) {
        case 0:
            anim = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
            break;
        case 1:
            anim = AnimationUtils.makeInAnimation(context, false);
            break;
        case 2:
            anim = AnimationUtils.makeInAnimation(context, true);
            break;
        default:
            anim = AnimationUtils.makeInChildBottomAnimation(context);
            break;
        }
        return anim;
    }
}

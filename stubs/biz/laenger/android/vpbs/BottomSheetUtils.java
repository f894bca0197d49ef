// Stand-in for vpbs (biz.laenger.android.vpbs.BottomSheetUtils): ties a ViewPager to the
// ViewPagerBottomSheetBehavior of the bottom sheet that holds it, so the sheet follows the current
// page's scrolling. The stand-in behaviour does no scrolling of its own, so there is nothing to tie.
package biz.laenger.android.vpbs;

import android.support.v4.view.ViewPager;

public final class BottomSheetUtils {

    public static void setupViewPager(ViewPager viewPager) {
    }
}

// Stand-in for vpbs (biz.laenger.android.vpbs.ViewPagerBottomSheetBehavior): a bottom-sheet behaviour
// that scrolls with the current page of a ViewPager. The app names it only as a type; no view uses it.
package biz.laenger.android.vpbs;

import android.support.design.widget.CoordinatorLayout;
import android.view.View;

public class ViewPagerBottomSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {
}

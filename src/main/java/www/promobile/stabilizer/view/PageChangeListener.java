/*
 * Adds nothing to ViewPager.OnPageChangeListener; implementers supply all its callbacks.
 */
package www.promobile.stabilizer.view;

import android.support.v4.view.ViewPager;

public interface PageChangeListener extends ViewPager.OnPageChangeListener
{

}

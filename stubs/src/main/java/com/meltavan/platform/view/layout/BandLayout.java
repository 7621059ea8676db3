// Stand-in for the platform's BandLayout: widgets in lines (see Inline); holds its settings and widgets.
package com.meltavan.platform.view.layout;

import com.meltavan.platform.view.Layout;

public class BandLayout extends Layout {
}

// Stand-in for the platform's PositionLayout: widgets at set places; holds its settings and widgets.
package com.meltavan.platform.view.layout;

import com.meltavan.platform.view.Layout;

public class PositionLayout extends Layout {
}

// Stand-in for the expandable-layout library's ExpandableLinearLayout (not served): a LinearLayout
// that collapses to no height and expands to its content's.
package com.github.aakira.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ExpandableLinearLayout extends LinearLayout {
    private boolean expanded;

    public ExpandableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        expanded = true;
        initLayout();
    }

    public void collapse() {
        expanded = false;
        initLayout();
    }

    /** Lays the content out again, at its new size, in the current state. */
    public void initLayout() {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) return;
        params.height = expanded ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
        setLayoutParams(params);
    }
}

/*
 * Toolbar subclass that adds no behaviour; its three constructors pass the context, attributes and
 * style straight to the support Toolbar, which lets it be inflated from XML.
 */
package ru.ralrovik.app.toolbar;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

public class NewsToolBar extends Toolbar {

    public NewsToolBar(Context context) {
        super(context);
    }

    public NewsToolBar(Context context, AttributeSet att) {
        super(context, att);
    }

    public NewsToolBar(Context context, AttributeSet att, int style) {
        super(context, att, style);
    }
}

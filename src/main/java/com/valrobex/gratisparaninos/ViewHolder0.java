/*
 * Wraps a grid element view; the constructor takes the view but stores nothing from it.
 */
package com.valrobex.gratisparaninos;

import android.view.View;
import android.widget.FrameLayout;

/*******************
 * Holder pattern implementation for grid element
 ******************/
class ViewHolder0 {


    private static FrameLayout card;

    ViewHolder0(View v) {

    }


}

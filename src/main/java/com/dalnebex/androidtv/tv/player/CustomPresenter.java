/*
 * Subclasses the Leanback row header presenter and adds no behaviour of its own.
 */
package com.dalnebex.androidtv.tv.player;

import androidx.leanback.widget.RowHeaderPresenter;

public class CustomPresenter extends RowHeaderPresenter {
}

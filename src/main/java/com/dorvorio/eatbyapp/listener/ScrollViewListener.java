/*
 * Callback that gets an ObservableScrollView with its new and old left and top scroll positions.
 */
package com.dorvorio.eatbyapp.listener;

import com.dorvorio.eatbyapp.view.ObservableScrollView;

public interface ScrollViewListener {
	void onScrollChanged(ObservableScrollView scrollView, int l, int t, int oldl, int oldt);
}

/*
 * Event holding one Fragment reference, set in the constructor; the counterpart of
 * FragmentAttachedEvent.
 */
package ru.ralrovik.app.events;

import android.support.v4.app.Fragment;

public class FragmentDetachedEvent {

	Fragment fragment = null;

	public FragmentDetachedEvent(Fragment fragment) {
		this.fragment = fragment;
	}

	public Fragment getFragment() {
		return fragment;
	}
}

/*
 * Event holding one Fragment reference, set in the constructor and exposed read-only.
 */
package ru.ralrovik.app.events;

import android.support.v4.app.Fragment;

public class FragmentAttachedEvent {

	Fragment fragment = null;
	public FragmentAttachedEvent(Fragment fragment) {
		this.fragment = fragment;
	}
	public Fragment getFragment(){
		return fragment;
	}
}

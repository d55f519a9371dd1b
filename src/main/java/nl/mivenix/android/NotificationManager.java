/*
 * Shows notifications by putting one NotificationFragment into a container view whose id the
 * constructor takes. set() fills the fragment's arguments with the notification fields plus that
 * container id, and show() swaps the fragment in with custom animations and a fade; set() has to
 * come before show() for the fragment to get its data.
 */
package nl.mivenix.android;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import nl.mivenix.R;
import nl.mivenix.activities.NotificationFragment;

public class NotificationManager {
	private FragmentManager fragmentManager;
	private FragmentTransaction fragmentTransaction;
	private NotificationFragment fragment;
	private int viewgroup;
	
	public NotificationManager(Activity ctx,int teplaatsen)
	{
		fragmentManager=ctx.getFragmentManager();
		fragment=new NotificationFragment();
		viewgroup=teplaatsen;
	}
	
	/**
	 * One fragment instance is reused. text is stored as "title". Setting
	 * arguments on it again after show() has added it can throw IllegalStateException.
	 */
	public NotificationManager set(int type,String userId,String matchId,String caption,String text)
	{
		Bundle bundle=new Bundle();
		bundle.putString("userId", userId);
		bundle.putString("matchId", matchId);
		bundle.putString("caption", caption);
		bundle.putString("title", text);
		bundle.putInt("type", type);
		bundle.putInt("viewgroup", viewgroup);
		
		fragment.setArguments(bundle);
		return this;
	}
	
	
	public void show()
	{
		fragmentTransaction=fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.animator.top,R.animator.down);
        // replace removes whatever fragment sits in the container and adds this one; commit()
        // schedules the transaction rather than running it at once.
        fragmentTransaction.replace(viewgroup, fragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.commit();
	}
	
	
}

/*
 * Supplies the four pages of a swipeable pager. Each getItem call builds a new fragment and hands
 * it part of the settings given to the constructor through its argument Bundle. Because the base
 * class can destroy and rebuild pages, those arguments carry all the state a page starts with.
 * Page titles come from string resources looked up through the stored activity.
 */
package com.galratix.MemoPlayer;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class MemoPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {

	/**
	 * Every field is assigned in the constructor, so these initial values never reach a
	 * constructed adapter.
	 */
	boolean flagReviewMemo = true;
	boolean flagWordMemo = true;
	boolean flagVideo = true;
	boolean flagReviewMemoAudio = true;
	boolean flagWordMemoAudio = true;
	boolean flagAudio = true;
	boolean flagReviewMemoStream = true;
	boolean flagWordMemoStream = true;
	int streamFlag = 1;
	private int flagChoosePlayerVideo;
	private int flagChoosePlayerAudio;
	boolean isPremium = false;
	String txStudyState = "";
	/**
	 * Used only to look up page title strings.
	 */
	Activity activity;

	/**
	 * Values are stored as they are. A field changed later affects only fragments created after
	 * the change.
	 */
	public MemoPagerAdapter(FragmentManager fm, boolean flagReviewMemo, boolean flagWordMemo, boolean flagVideo,
			boolean flagReviewMemoAudio, boolean flagWordMemoAudio, boolean flagAudio,
			boolean flagReviewMemoStream, boolean flagWordMemoStream, int iFlagStream, String strTxStudyState, int iFlagChoosePlayerVideo, int iFlagChoosePlayerAudio, Activity activity, boolean premium) {
		super(fm);
		this.flagReviewMemo = flagReviewMemo;
		this.flagWordMemo = flagWordMemo;
		this.flagVideo = flagVideo;
		this.flagReviewMemoAudio = flagReviewMemoAudio;
		this.flagWordMemoAudio = flagWordMemoAudio;
		this.flagAudio = flagAudio;
		this.flagReviewMemoStream = flagReviewMemoStream;
		this.flagWordMemoStream = flagWordMemoStream;
		this.streamFlag = iFlagStream;
		this.flagChoosePlayerVideo = iFlagChoosePlayerVideo;
		this.flagChoosePlayerAudio = iFlagChoosePlayerAudio;
		this.txStudyState = strTxStudyState;
		this.activity = activity;
		this.isPremium = premium;
	}

	@Override
	public Fragment getItem(int position) {

		Bundle bundle;
		MainMenuFragment mMainMenuFragment;
		PlayerChoiceFragment mPlayerChoiceFragment;
		MascotFragment mMascotFragment;
		StreamHintFragment mStreamHintFragment;

		// Position 0 gets the video flags and 1 the player choice, study state and premium
		// settings. Position 2 gets the audio flags, and 3 (and any other index) the stream
		// settings.
		switch(position){
			case 0:
				mMainMenuFragment = new MainMenuFragment();
				bundle = new Bundle();
				bundle.putBoolean("flagReviewMemo", flagReviewMemo);
				bundle.putBoolean("flagWordMemo", flagWordMemo);
				bundle.putBoolean("flagVideo", flagVideo);
				mMainMenuFragment.setArguments(bundle);
				return mMainMenuFragment;
			case 1:
				mPlayerChoiceFragment = new PlayerChoiceFragment();
				bundle = new Bundle();
				// Each Bundle key here is the name the receiving fragment must read, so renaming
				// one side breaks the hand-off.
				bundle.putInt("iFlagChoosePlayerVideo", flagChoosePlayerVideo);
				bundle.putInt("iFlagChoosePlayerAudio", flagChoosePlayerAudio);
				bundle.putString("strTxStudyState", txStudyState);
				bundle.putBoolean("isPremium", isPremium);
				mPlayerChoiceFragment.setArguments(bundle);
				return mPlayerChoiceFragment;
			case 2:
				mMascotFragment = new MascotFragment();
				bundle = new Bundle();
				bundle.putBoolean("flagReviewMemoAudio", flagReviewMemoAudio);
				bundle.putBoolean("flagWordMemoAudio", flagWordMemoAudio);
				bundle.putBoolean("flagAudio", flagAudio);
				mMascotFragment.setArguments(bundle);
				return mMascotFragment;
			default:
				mStreamHintFragment = new StreamHintFragment();
				bundle = new Bundle();
				bundle.putBoolean("flagReviewMemoStream", flagReviewMemoStream);
				bundle.putBoolean("flagWordMemoStream", flagWordMemoStream);
				bundle.putInt("iFlagStream", streamFlag);
				mStreamHintFragment.setArguments(bundle);
				return mStreamHintFragment;
		}
	}

	@Override
	public int getCount() {
		// Must agree with the cases in getItem and getPageTitle, which cover positions 0 to 3.
		return 4;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		if (position == 0)
			return activity.getString(R.string.view_MyFragmentStatePagerAdapter_pageTitleVideo);
		if (position == 1)
			return activity.getString(R.string.view_MyFragmentStatePagerAdapter_pageTitleStatus);
		if (position == 2)
			return activity.getString(R.string.view_MyFragmentStatePagerAdapter_pageTitleAudio);
		if (position == 3)
			return activity.getString(R.string.view_MyFragmentStatePagerAdapter_pageTitleStream);
		// Any position outside 0 to 3 gets an empty title.
		return "";
	}
}

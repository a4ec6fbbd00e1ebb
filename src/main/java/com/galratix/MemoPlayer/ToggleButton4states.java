/*
 * A Button that steps through states 0 to 3 on each click and wraps back to 0. It shows a
 * different background image for each state. The image is chosen in onCreateDrawableState, so it
 * changes whenever the view rebuilds its drawable state, including after setState.
 */
package com.galratix.MemoPlayer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

public class ToggleButton4states extends Button {

	int state;

	
	public ToggleButton4states(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		state=0;
		setBackgroundColor(Color.rgb(255,255,255));
	}

	public ToggleButton4states(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		state=0;
		setBackgroundColor(Color.rgb(255,255,255));
	}

	public ToggleButton4states(Context context)
	{
		super(context);
		state=0;
		setBackgroundColor(Color.rgb(255,255,255));
	}

	@Override
    protected int[] onCreateDrawableState(int extraSpace) 
	{
        // The background is picked from state; any other value leaves the current background
        // unchanged.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 3);
        if( state == 0 )   setBackgroundResource(R.drawable.comp40_100x100repeatall);
        else if( state == 1 )   setBackgroundResource(R.drawable.comp40_100x100repeat1);
        else if( state == 2 )   setBackgroundResource(R.drawable.comp40_100x100repeat1pause);
        else if( state == 3 )   setBackgroundResource(R.drawable.comp40_100x100repeatno);
        return drawableState;
    }
	
	@Override
	public boolean performClick()
	{
		// The state advances before super.performClick, so click listeners calling getState see
		// the new value.
		advanceState();
		return super.performClick();
	}
	
	private void advanceState()
	{
		state++;
		// For example, clicking at state 3 sets 4, which is reset to 0.
		if( state > 3 ) state = 0;
	}
	
	public int getState()
	{
		return state;
	}

	/**
	 * Takes any int with no range check; only 0 to 3 have a background image. The drawable state
	 * is rebuilt at once, so a shown button takes the state's image.
	 */
	public void setState(int v)
	{
		state = v;
		refreshDrawableState();
	}
}

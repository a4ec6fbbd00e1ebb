package com.galratix.MemoPlayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

/**
 * Chooses the chart GraphDrawActivity draws: the mode is the tag of the pressed button, the days
 * the tag of the checked radio button, and the check box adds the running total on a second y axis.
 */
public class GraphActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_graph);
	}

	/**
	 * Called from the layout's buttons; each button's tag is the mode string.
	 */
	public void bClick_graph(View view)
	{
		RadioGroup rgDays = (RadioGroup) this.findViewById( R.id.rgGraphDays );
		CheckBox cbTotal = (CheckBox) this.findViewById( R.id.cbGraphTotal );

		Intent intent = new Intent( this, GraphDrawActivity.class );
		intent.putExtra( "mode", (String) view.getTag() );
		// A radio button must be checked and its tag must be an integer string, or this throws.
		intent.putExtra( "xdays", Integer.parseInt( (String) this.findViewById( rgDays.getCheckedRadioButtonId() ).getTag() ) );
		intent.putExtra( "flagDoubleYaxis", cbTotal.isChecked() );
		startActivity( intent );
	}
}

package jp.gr.java_conf.t_mz.stationmap;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * Shows the credits: map data, libraries and the station list.
 */
public class CreditActivity extends ActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credit);
	}
}

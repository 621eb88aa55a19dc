/*
 * Shows the preferences from R.xml.preferences, hosting them in a PreferenceFragment on API level
 * 11 and above and directly in the activity on older versions. On newer versions the fragment's
 * onCreate calls back into initPreference, and the overridden addPreferencesFromResource routes
 * the resource to that fragment.
 */
package jp.gr.java_conf.t_mz.stationmap;

import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

public class SettingActivity extends PreferenceActivity {

    SettingFragment mFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // mFragment must be assigned before the transaction commits, so that the fragment's
            // callback finds it non-null and loads into the fragment.
            mFragment = new SettingFragment();
            getFragmentManager().beginTransaction().replace(android.R.id.content, mFragment).commit();
        } else {
            initPreference();
        }
    }

    private void initPreference() {
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void addPreferencesFromResource(int preferencesResId) {
        // On old versions mFragment stays null and the activity loads the preferences itself.
        if (mFragment != null) {
            mFragment.addPreferencesFromResource(preferencesResId);
        } else {
            super.addPreferencesFromResource(preferencesResId);
        }
    }

    public static class SettingFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ((SettingActivity) getActivity()).initPreference();
        }
    }

}

package pk.norlavex.playit;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The autoPlay and downloadOverBoth switches, kept in the default shared preferences where Player
 * reads them; both are on until turned off.
 */
public class Settings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}

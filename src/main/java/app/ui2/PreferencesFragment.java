package app.ui2;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import com.zenvira.smartio.App;

import app.transfer.SmartioConfig;

/**
 * Fragment class to provide access to {@link SharedPreferences}.
 *
 */

public class PreferencesFragment extends Fragment {

    /**
     * @return the app's {@link SharedPreferences}.
     */
    public static SharedPreferences getPreferences() {
        // Every caller gets the same private preferences file named by SmartioConfig.PREFERENCES_NAME.
        return App.getInstance().getSharedPreferences(SmartioConfig.PREFERENCES_NAME,
                Context.MODE_PRIVATE);
    }
}

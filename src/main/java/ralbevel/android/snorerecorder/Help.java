/*
 * Shows a static help page from the help layout; it keeps no state and handles no input.
 */
package ralbevel.android.snorerecorder;

import android.app.Activity;
import android.os.Bundle;

/** Shows how to set the level, the times and the recording length, and where recordings are kept. */
public class Help extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
    }
}

// Stand-in for the game engine's loader activity, which is not served. It only keeps the running
// activity in m_Activity, as the launcher's code expects; it loads no engine and no game.
package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.os.Bundle;

public class LoaderActivity extends Activity {

    public static LoaderActivity m_Activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_Activity = this;
    }
}

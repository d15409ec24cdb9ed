/*
 * Shared superclass of the add-point step fragments; it adds nothing beyond Fragment's own
 * onCreate.
 */
package app.addpoint;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public abstract class BaseAddPointFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}

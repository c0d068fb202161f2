package com.galmerio.kfs.client.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Purpose: Base class of fragments in the app
 *
 */
public abstract class BaseFragment extends Fragment  {

    /**
     * Adds nothing to the parent; kept as the common override point for fragments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}

package com.torratix.ecr.fragments;

import androidx.fragment.app.Fragment;

/**
 * Declares the layout that a BaseViewStubFragment inflates into its stub. Written in Java, as
 * the screens both override and call getViewStubLayoutResource() and read it as the property
 * viewStubLayoutResource.
 */
public abstract class ViewStubLayoutFragment extends Fragment {

    /**
     * The layout inflated into the fragment's view stub.
     */
    protected abstract int getViewStubLayoutResource();
}

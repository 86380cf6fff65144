package com.lanratec.smartsports.fragment;

import android.support.v4.app.Fragment;

/**
 * The base class of the app's fragments.
 */
public class FirstBaseFragment extends Fragment {
}

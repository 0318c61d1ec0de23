// Stand-in for com.google.android.gms.common.ErrorDialogFragment (Play services): a plain android.app.DialogFragment.
package com.google.android.gms.common;

import android.app.DialogFragment;

public class ErrorDialogFragment extends DialogFragment {
}

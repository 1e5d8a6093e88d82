/*
 * Stand-in for the android-styled-dialogs library's ISimpleDialogListener (not served by any
 * registry this build reaches): the button callbacks the app's activities implement.
 */
package eu.inmite.android.lib.dialogs;

public interface ISimpleDialogListener {

	void onPositiveButtonClicked(int requestCode);

	void onNegativeButtonClicked(int requestCode);
}

/*
 * Stand-in for the android-styled-dialogs library's ISimpleDialogCancelListener (not served by any
 * registry this build reaches): the cancel callback the app's activities implement.
 */
package eu.inmite.android.lib.dialogs;

public interface ISimpleDialogCancelListener {

	void onCancelled(int requestCode);
}

/*
 * Button callback for the no-storage warning dialog; it stores the fragment, and its positive
 * handler does nothing.
 */
package us.lanlelin.backup;

import com.afollestad.materialdialogs.MaterialDialog;

final class NoStorageCallback extends MaterialDialog.ButtonCallback
{

  final BackupFragment fragment;

  NoStorageCallback(BackupFragment fragment)
  {
    super();
    this.fragment = fragment;
  }

  @Override
  public void onPositive(MaterialDialog dialog)
  {
  }
}

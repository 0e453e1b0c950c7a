package us.lanlelin.backup;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * OK button handler for the no-storage dialog, which takes no action.
 */
final class NoStorageCallback extends MaterialDialog.ButtonCallback
{

  final BackupFragment packagename;

  NoStorageCallback(BackupFragment packagename1)
  {
    super();
    packagename = packagename1;
  }

  @Override
  public void onPositive(MaterialDialog dialog)
  {
  }
}

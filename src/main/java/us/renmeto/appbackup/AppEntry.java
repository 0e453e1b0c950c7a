/*
 * Mutable holder for one app row, either an installed package or a backup apk, with plain getters
 * and setters and no checks. AppBackup sets sizeBytes to the raw byte count, sizeText to its
 * formatted form, and date to the timestamp formatted as MM-dd-yyyy. selected and backedUp are the
 * flags its list code toggles. Equality is object identity because equals is not overridden.
 */
package us.renmeto.appbackup;

public final class AppEntry {
	private String label;
	private String packageName;
	private String versionName;
	private int versionCode;
	private String description;
	/**
	 * First the installed or backup file, then rewritten to the target backup path by selectApp or
	 * startBackup.
	 */
	private String apkPath;
	private String sizeText;
	/**
	 * Stored as a double, though AppBackup sets it from a long file length.
	 */
	private double sizeBytes;
	private String date;
	private long timestamp;
	private boolean selected;
	private boolean backedUp;

	public final String getLabel() {
		return label;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final String getPackageName() {
		return packageName;
	}

	public final void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public final String getVersionName() {
		return versionName;
	}

	public final void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public final int getVersionCode() {
		return versionCode;
	}

	public final void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public final  void setDescription(String description) {
		this.description = description;
	}

	public final String getApkPath() {
		return apkPath;
	}

	public final void setApkPath(String apkPath) {
		this.apkPath = apkPath;
	}

	public final String getSizeText() {
		return sizeText;
	}

	public final void setSizeText(String sizeText) {
		this.sizeText = sizeText;
	}

	public final double getSizeBytes() {
		return sizeBytes;
	}

	public final void setSizeBytes(double sizeBytes) {
		this.sizeBytes = sizeBytes;
	}

	public final String getDate() {
		return date;
	}

	public final void setDate(String date) {
		this.date = date;
	}

	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public final long getTimestamp() {
		return timestamp;
	}

	public final boolean isSelected() {
		return selected;
	}

	public final void setSelected(boolean selected) {
		this.selected = selected;
	}

	public final boolean isBackedUp() {
		return backedUp;
	}

	public final void setBackedUp(boolean backedUp) {
		this.backedUp = backedUp;
	}

}

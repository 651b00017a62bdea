/*
 * Holds a version's id, name and description. The old version name is not a constructor argument,
 * so it stays null until setOldVersionName is called.
 */
package com.elvonia.we.data;

public class WeVersion
{
	public int  versionId;
	public String versionName;
	public String versionDescribe;
	public String oldVersionName;
	public WeVersion(int versionId, String versionName, String versionDescribe){
		this.versionId = versionId;
		this.versionName = versionName;
		this.versionDescribe = versionDescribe;
	}
	public void setOldVersionName(String oldVersionName) {
		this.oldVersionName = oldVersionName;
	}
}

/*
 * Orders folder objects by folder name, ignoring case, for the sorted application list.
 */
package ibi.client.web.action.upload;

import ibi.webfoc.wfutil.WFFolderObject;

import java.util.Comparator;

class IBI_AppListComparator implements Comparator<WFFolderObject> {
	public int compare(WFFolderObject fldr1,WFFolderObject fldr2) {
		return fldr1.getFolderName().compareToIgnoreCase(fldr2.getFolderName());
	}
}

package ibi.client.web.action.upload;

import ibi.webfoc.wfutil.WFFolderObject;

import java.util.Comparator;

class IBI_AppListComparator implements Comparator {
	public int compare(Object obj1,Object obj2) {
			WFFolderObject fldr1 = (WFFolderObject)obj1;
			WFFolderObject fldr2 = (WFFolderObject)obj2;
		return fldr1.getFolderName().compareToIgnoreCase(fldr2.getFolderName());
	}
}

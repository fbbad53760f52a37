package ibi.webfoc.wfutil;

/**
 * Stand-in for the reporting server client's folder entry: a folder (an
 * application) of the applications folder.
 */
public class WFFolderObject
{
	private String folderName;

	public WFFolderObject()
	{
	}

	public String getFolderName()
	{
		return folderName;
	}

	public void setFolderName(String folderName)
	{
		this.folderName = folderName;
	}
}

package ibi.webfoc.wfappsvc;

import com.cydetia.common.ApplicationValues;

import ibi.webfoc.wfutil.WFErrorException;
import ibi.webfoc.wfutil.WFFileObject;
import ibi.webfoc.wfutil.WFFolderObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the reporting server's application repository: real files in
 * the applications folder (setting IBI_APPROOT_DIRECTORY, by default
 * target/approot), one sub-folder per application. A new applications folder
 * starts with the application baseapp, as a new server does.
 */
public class WFAPPRepository
{
	/** Name of the setting that holds the applications folder. */
	public static final String APPROOT_SETTING = "IBI_APPROOT_DIRECTORY";

	/** Error code of a file or application that does not exist. */
	public static final int FILE_NOT_FOUND = 10008;

	/** Error code of a file that exists and may not be replaced. */
	public static final int FILE_EXISTS = 10009;

	private final Path root;

	public WFAPPRepository()
	{
		this.root = getApplicationsFolder();
	}

	/**
	 * Returns the applications folder that the setting names, made (with
	 * baseapp) when it does not exist yet.
	 */
	public static Path getApplicationsFolder()
	{
		String folder = ApplicationValues.getIBIInitParameter(APPROOT_SETTING);
		Path root = Paths.get((folder == null || folder.trim().length() == 0) ? "target/approot" : folder.trim()).toAbsolutePath().normalize();
		if (!Files.isDirectory(root))
		{
			try
			{
				Files.createDirectories(root.resolve("baseapp"));
			}
			catch (IOException e)
			{
				// reported when the folder is used
			}
		}
		return root;
	}

	/**
	 * Lists an application folder (the applications when appPath is null):
	 * the folders when type is "dirs", the files when "files", else both;
	 * mask (a name with * wildcards, or null) filters the names.
	 */
	public Collection doAppDir(String appPath, String mask, String type, String recurse) throws WFErrorException
	{
		Path dir = (appPath == null) ? root : resolve(appPath);
		if (!Files.isDirectory(dir))
			throw new WFErrorException(FILE_NOT_FOUND, "Application not found: " + appPath);
		String regex = (mask == null) ? null : ("\\Q" + mask.replace("*", "\\E.*\\Q") + "\\E").toLowerCase();
		Collection list = new ArrayList();
		File[] children = dir.toFile().listFiles();
		for (File child : (children == null) ? new File[0] : children)
		{
			if (regex != null && !child.getName().toLowerCase().matches(regex))
				continue;
			if (child.isDirectory() && !"files".equals(type))
			{
				WFFolderObject folder = new WFFolderObject();
				folder.setFolderName(child.getName());
				list.add(folder);
			}
			else if (child.isFile() && !"dirs".equals(type))
				list.add(new WFFileObject(child.getName()));
		}
		return list;
	}

	/**
	 * Returns the file that "app/file" names (matched without regard to case,
	 * as the server does), or throws error 10008 when there is none.
	 */
	public Collection doAppPath(String path) throws WFErrorException
	{
		int slash = (path == null) ? -1 : path.lastIndexOf('/');
		if (slash <= 0)
			throw new WFErrorException(FILE_NOT_FOUND, "File not found: " + path);
		Path dir = resolve(path.substring(0, slash));
		String name = path.substring(slash + 1);
		Collection list = new ArrayList();
		File[] children = dir.toFile().listFiles();
		for (File child : (children == null) ? new File[0] : children)
		{
			if (child.isFile() && child.getName().equalsIgnoreCase(name))
				list.add(new WFFileObject(child.getName()));
		}
		if (list.isEmpty())
			throw new WFErrorException(FILE_NOT_FOUND, "File not found: " + path);
		return list;
	}

	/**
	 * Writes a file into an existing application. replace "no" refuses to
	 * write over an existing file; "yes" or null replaces it.
	 */
	public void putFile(String appName, String fileName, String content, String replace) throws WFErrorException
	{
		Path dir = resolve(appName);
		if (!Files.isDirectory(dir))
			throw new WFErrorException(FILE_NOT_FOUND, "Application not found: " + appName);
		Path file = resolveIn(dir, fileName);
		if ("no".equalsIgnoreCase(replace) && Files.exists(file))
			throw new WFErrorException(FILE_EXISTS, "File exists: " + appName + "/" + fileName);
		try
		{
			Files.write(file, (content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			throw new WFErrorException(-1, "Unable to write " + file.getFileName() + ": " + e.getMessage());
		}
	}

	/** Returns the folder of an application, which must lie inside the applications folder. */
	private Path resolve(String appName) throws WFErrorException
	{
		return resolveIn(root, appName);
	}

	private static Path resolveIn(Path dir, String name) throws WFErrorException
	{
		if (name == null || name.trim().length() == 0)
			throw new WFErrorException(FILE_NOT_FOUND, "No name given");
		Path path = dir.resolve(name.trim()).normalize();
		if (!path.startsWith(dir) || path.equals(dir))
			throw new WFErrorException(FILE_NOT_FOUND, "Not inside the folder: " + name);
		return path;
	}
}

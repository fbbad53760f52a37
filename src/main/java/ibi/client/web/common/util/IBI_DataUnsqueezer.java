package ibi.client.web.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Turns the "squeezed" form of data that a page sends back (serialized,
 * gzipped, base64) into the object again, and squeezes objects for the pages.
 * Only the kinds of objects that the datasource pages carry (lists, arrays,
 * strings, numbers and field metadata) are accepted back.
 */
public class IBI_DataUnsqueezer
{
	/**
	 * The first pattern that matches a class decides, and "!*" rejects every class not listed. The
	 * limits are a depth of 10, arrays of at most 10,000,000 elements and 67108864 bytes (64 MiB)
	 * read in all.
	 */
	private static final ObjectInputFilter ALLOWED = ObjectInputFilter.Config.createFilter(
		"maxdepth=10;maxarray=10000000;maxbytes=67108864;java.util.ArrayList;java.lang.String;java.lang.Number;"
		+ "java.lang.Double;java.lang.Long;java.lang.Integer;java.lang.Object;"
		+ "ibi.client.web.common.datasource.IBI_DatasourceMFDFieldMetadata;"
		+ "com.cydetia.filesourceutil.IBIDatasourceMFDFieldMetadata;!*");

	/**
	 * Returns the object that the squeezed string holds.
	 *
	 * @param squeezedData the data as made by {@link #getSqueezedObjectData(Object)}
	 * @throws Exception when the data is empty, damaged, or holds other kinds of objects
	 */
	public static Object getUnsqueezedObjectData(String squeezedData) throws Exception
	{
		if (squeezedData == null || squeezedData.trim().length() == 0)
			throw new IOException("No data");

		// Text that is not base64 throws IllegalArgumentException from the decoder.
		byte[] bytes = Base64.getDecoder().decode(squeezedData.trim());
		try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes))))
		{
			// The filter must be set before the first readObject, or the stream refuses it.
			in.setObjectInputFilter(ALLOWED);
			return in.readObject();
		}
		catch (InvalidClassException e)
		{
			// A class the filter rejects surfaces as InvalidClassException and is rethrown as an
			// IOException with the cause kept.
			throw new IOException("Data of a kind that is not accepted", e);
		}
	}

	/**
	 * Returns the squeezed string form of the object (serialized, gzipped, base64).
	 */
	public static String getSqueezedObjectData(Object data) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the object stream also finishes the gzip trailer, which must happen before the
		// bytes are taken below.
		try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes)))
		{
			out.writeObject(data);
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}
}

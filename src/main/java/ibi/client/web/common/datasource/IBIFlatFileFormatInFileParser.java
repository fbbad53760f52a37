/*
 * Reads a text stream line by line and returns each non-empty line as one string, in file order,
 * with a leading byte order mark removed.
 */
package ibi.client.web.common.datasource;

import com.cydetia.util.IBIBufferedReader;
import com.cydetia.util.IBICommonUtilities;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;

public class IBIFlatFileFormatInFileParser extends IBIDatasourceParser
{
	private static final String BOM_UTF_16BE = "\uFEFF";
	private static final String BOM_UTF_16LE = "\uFFFE";
	public IBIFlatFileFormatInFileParser(InputStream inputStream)
	{
		super(inputStream);
	}

	@Override
	public Collection<String> parseDatasource() throws Exception
	{
		boolean firstCall = true;
		String line = null;
		Collection<String> inFileValues = new ArrayList<String>();
		// No charset is given, so the platform default encoding decodes the bytes.
		IBIBufferedReader reader = new IBIBufferedReader(new InputStreamReader(getInputStream()));
		while ( ( line = reader.readLine() ) != null )
		{
			if (IBICommonUtilities.isEmpty(line))
			{
				continue;
			}
			
			// first line may contain BOM character then strip off the BOM character
			if ((firstCall==true) && (line.startsWith(BOM_UTF_16BE) || line.startsWith(BOM_UTF_16LE)))
			{
				// Clearing firstCall only here means the mark is stripped from the first line that
				// begins with U+FEFF or U+FFFE; lines that begin with one after that keep it.
				firstCall = false;
				inFileValues.add(line.substring(1)); //strip off BOM character;
			}
			else
			{
				inFileValues.add(line);
			}
		}
		
		reader.close();
		return inFileValues;
	}
}

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 *
 * Manages and loads the resources of the game
 *
 */

public final class ResourceLoader
{
	/**
	 * dis and nextRecord track a forward read position in the packed resource currentResource, and
	 * textStream and nextString do the same for "l". A value of -2 means there is no position to
	 * reuse.
	 */
	private static ResourceLoader		singleton = null;
	private static int[]				offsets = null;
	private static short[]				stringOffsets = null;
	private static int				nextRecord = -2;
	private static DataInputStream		dis;
	private static String				currentResource;
	private static int				nextString = -2;
	private static DataInputStream		textStream;
	private static Image[]				imageCache = null;
	
	public static short					languageCount;
	
	private ResourceLoader()
	{
	}
	
	/**
	 *
	 * Reads and loads the records
	 */
	public static void init()
	{
		if (singleton == null)
		{
			singleton = new ResourceLoader();
		}

		try
		{
			currentResource = "r";
			dis = new DataInputStream(singleton.getClass().getResourceAsStream(currentResource));
			// A negative entry marks a record kept in its own file; its size is stored negated.
			offsets = new int[40];
		
			for(int i = 0; i < offsets.length; i++)
				offsets[i] = dis.readInt();
			
			nextRecord = 0;
			
			textStream = new DataInputStream((singleton.getClass().getResourceAsStream("l")));
			languageCount = textStream.readShort();
			textStream.close();
			textStream = null;
			nextString = -2;
			
			// Holds the 92 byte offsets of the current language's strings in "l", as used by
			// getFormattedString.
			stringOffsets = new short[92];
			loadLanguage(SettingsStore.getSetting(14));
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 *
	 * Reads the bytes of specified resource
	 *
	 * @param _recordId	id of the specified resource
	 * @param resourceName		name of the resource to read in
	 * @return the byte array of a specified resource
	 */
	public static byte[] readBytes(int _recordId, String resourceName)
	{
		byte[]			bytes;
		DataInputStream	tempIn;

		bytes = null;
		if(_recordId != -1)
		{
			try
			{
				// Reuse the open stream only when reading forward through the same packed resource
				if((nextRecord == -2) || (_recordId < nextRecord) || !currentResource.equals(resourceName) || ((_recordId&0x80000000) != 0))
				{
					tempIn = openStream(_recordId, resourceName);
					// A separate-file read leaves dis untouched, so the next packed read can
					// continue from where it was.
					if (((_recordId&0x80000000) == 0) && (dis != null))
					{
						dis.close();
						dis = null;
					}
				}
				else
				{
					// Skip entries with negative offsets, which are stored in separate files
					int i;
					// After reading record r, the stream sits at the next non-negative offset.
					// Example: offsets 100, -50, 180 for records 3 to 5; reading record 5 after
					// record 3 skips 0 bytes.
					for(i = nextRecord; offsets[i] < 0; i++)
						;
					dis.skipBytes(offsets[_recordId] - offsets[i]);
					tempIn = dis;
				}
				
				bytes = new byte[getSize(_recordId, resourceName)];
				tempIn.readFully(bytes);
				
				if((_recordId&0x80000000) == 0)
				{
					// Only packed reads advance the position; separate-file streams are closed
					// after use.
					nextRecord = _recordId+1;
					dis = tempIn;
					currentResource = resourceName;
				}
				else
				{
					tempIn.close();
					tempIn = null;
				}
			}
			catch (Exception e)
			{
			}
		}
		return bytes;
	}
	
	/**
	 *
	 * Opens a stream of a specific record in the resource
	 *
	 * @param _recordId	id of the record to open up a stream from
	 * @param resourceName name of the resource to use
	 * @return DataInputStream of a particular record of the given resource
	 */
	public static DataInputStream openStream(int _recordId, String resourceName)
	{
		DataInputStream returnVal = null;
		if (_recordId != -1)
		{
			try
			{
				String rName;

				if((_recordId&0x80000000) != 0)
				{
					rName = (""+(_recordId&0x7fffffff));
				}
				else
				{
					rName = resourceName;

				}
				returnVal = new DataInputStream(singleton.getClass().getResourceAsStream(rName));
				if ((_recordId&0x80000000) == 0) returnVal.skipBytes(offsets[_recordId]);
			}
			catch (Exception ex)
			{
			}
		}
		return returnVal;
	}
	
	/**
	 *
	 * Loads the Image of the corresponding resource
	 *
	 * @param _recordId	id of the record needed to be loaded up
	 * @param resourceName		name of the corresponding resource
	 * @return the Image of the corresponding resource
	 */
	public static Image loadImage(int _recordId, String resourceName)
	{
		Image returnVal = null;

		if (_recordId != -1)
		{
			byte[]	bytes;
			
			bytes = readBytes(_recordId, resourceName);
			
			try
			{
				returnVal = Image.createImage(bytes, 0, bytes.length);
			}
			catch (Exception ex)
			{
			}
		}
		return returnVal;
	}
	
	/**
	 *
	 * Gets the size of the given resource
	 *
	 * @param _recordId	the resources id
	 * @param resourceName	the name of the resource
	 * @return	size of the given resource
	 */
	public static int getSize(int _recordId, String resourceName)
	{
		// A packed record's size is the gap to the next non-negative offset. The table therefore
		// needs such an entry after the last packed record.
		int returnVal = 0;
		if (_recordId != -1)
		{
			if((_recordId&0x80000000) == 0)
			{
				int i = _recordId+1;
				for(; offsets[i] < 0; i++)
					;
				returnVal = offsets[i] - offsets[_recordId];
			}
			else
				returnVal = -offsets[(_recordId&0x7fffffff)];
		}
		return returnVal;
	}
	
	public static void close()
	{
		try
		{
			if(dis != null)
			{
				nextRecord = -2;
				dis.close();
				dis = null;
			}
			
			if(textStream != null)
			{
				nextString = -2;
				textStream.close();
				textStream = null;
			}
		}
		catch (Exception ex)
		{
		}
	}
	
	public static String[] getLanguageNames()
	{
		String[]		localeNames;

		localeNames = new String[languageCount];
		
		try
		{
			InputStream is;
			is = singleton.getClass().getResourceAsStream("l");
			textStream = new DataInputStream(is);
			
			// Layout of "l": a short count, one 7-byte locale entry per language, then 92 short
			// offsets per language. Example: 3 languages skip 552 + 21 + 2 = 575 bytes.
			textStream.skipBytes(languageCount*92*2+languageCount*7+2);

			int len = textStream.readShort();
			textStream.skipBytes(len);
			
			for (short i = 0;i < languageCount;i++)
				localeNames[i] = textStream.readUTF();
			
			textStream.close();
			textStream = null;
			nextString= -2;
		}
		catch (IOException ex)
		{
		}

		return localeNames;
	}
	
	public static int findSystemLanguage()
	{
		int		ret = -1;
		try
		{
			InputStream is;
			
			is = singleton.getClass().getResourceAsStream("l");
			textStream = new DataInputStream(is);

			// The skips elsewhere assume each locale entry takes 7 bytes. The last exact match
			// with microedition.locale wins, and the result is -1 if none matches.
			textStream.skipBytes(2);

			for (int i = 0;i < languageCount;i++)
			{
				if((textStream.readUTF()).equals(System.getProperty("microedition.locale")))
					ret = i;
			}
			textStream.close();
			textStream = null;
			nextString = -2;
		}
		catch (IOException ex)
		{
		}

		return ret;
	}
	
	public static void loadLanguage(int index)
	{
		try
		{
			// The index is persisted before reading, so a failed read still leaves the setting
			// changed.
			SettingsStore.setSetting(14, index);
			InputStream is = singleton.getClass().getResourceAsStream("l");
			textStream = new DataInputStream(is);
			
			// Skip to the string offset table of the selected language
			textStream.skipBytes(2*index*92+languageCount*7+2);
			for (short pos = 0;pos < stringOffsets.length;pos++)
			{
				stringOffsets[pos] = textStream.readShort();
			}
			textStream.close();
			textStream = null;
			nextString = -2;
		}
		catch (Exception ex)
		{
		}
	}
	
	private static String replaceFirst(String value, String pattern, String replace)
	{
		String returnVal = value;
		int index = value.indexOf(pattern);
		// Only the first occurrence is replaced.
		if (index>=0) returnVal = value.substring(0,index)+replace+value.substring(index+pattern.length());
		return returnVal;
	}
	
	/**
	 *
	 * Gets the string at the specified index
	 *
	 * @param index	the index of the string to grab
	 * @return		the string at the given index
	 */
	public synchronized static String getString(int index)
	{
		return getFormattedString(index,null);
	}
	
	/**
	 *
	 * Gets the string at the specified index, and replaces its
	 * placeholders with the given arguments
	 *
	 * @param index	the index of the string to grab
	 * @param args	the replacement values
	 * @return		a string with any requested formatting applied to it
	 */
	public synchronized static String getFormattedString(int index, String[] args)
	{
		String returnVal = null;
		if (index!=-1)
		{
			try
			{
				if (returnVal==null)
				{
					// Reading is forward-only. A backward index, or no saved position, reopens "l"
					// and skips to the absolute offset. A forward read assumes strings are stored
					// contiguously in index order.
					if((nextString == -2) || (index < nextString))
					{
						if (textStream != null){
							textStream.close();
							textStream = null;
						}
						InputStream is;
						is = singleton.getClass().getResourceAsStream("l");
						
						textStream = new DataInputStream(is);
						textStream.skipBytes(stringOffsets[index]);
					}
					else
					{
						textStream.skipBytes(stringOffsets[index]-stringOffsets[nextString]);
					}
					returnVal = textStream.readUTF();
					// After the last string the position is dropped, so the next call reopens the
					// stream.
					if (index<stringOffsets.length-1) nextString = index+1;
					else nextString = -2;
				}
				if (args != null){
					// A single argument replaces "%U"; several replace "%0U", "%1U" and so on,
					// first occurrence only.
					if (args.length == 1) returnVal = replaceFirst(returnVal,"%U",args[0]);
					else {
						for (int i = 0; i<args.length; i++){
							String token = "%" + i + "U";
							returnVal = replaceFirst(returnVal,token,args[i]);
						}
					}
				}
			}

			catch (IOException ex)
			{
			}
		}
		return returnVal;
	}
}

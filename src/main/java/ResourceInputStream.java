import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The buffer and source are static, so only one stream is usable at a time. Creating a new
 * instance replaces the source and discards any buffered bytes.
 */
public final class ResourceInputStream extends InputStream
{
	// reusable buffer used for reading
	private static byte[] buffer;
	private static int bufferPos;
	private static int bufferLimit;
	private static InputStream source;
	
	/**
	 * create a resource input stream wrapping the given inputstream
	 * @param input			InputStream wrapped by this object
	 */
	private ResourceInputStream(InputStream input)
	{
		// setup the static elements
		if(buffer == null)
		{
			// The 1024-byte buffer is allocated once and reused by every stream.
			buffer = new byte[1024];
		}
		// set the input source
		source = input;

		// reset the static elements
		bufferPos = 0;
		bufferLimit = 0;
	}

	/**
	 * create a resource input stream to load the given resource
	 * @param name			name of resource to open
	 * @throws IOException	if the resource cannot be opened
	 */	
	public ResourceInputStream(String name) throws IOException
	{
		this(Main.openResource(name));
	}		
	
	/* (non-Javadoc)
	 * @see java.io.InputStream#read()
	 */
	public final int read() throws IOException
	{
		// read the next byte, make sure it's within the bounds
		if(bufferPos == bufferLimit)
		{
			bufferPos = 0;
			bufferLimit = source.read(buffer);
		}
		
		// check again... nothing was read, return an EOF
		if(bufferLimit == -1)
		{
			return -1;
		}
		// return the byte without sign extension
		return buffer[bufferPos++] & 0xFF;
	}
	
	/* (non-Javadoc)
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	public final int read(byte[] b, int off, int len) throws IOException
	{
		// get the amount that's still available in the buffer
		// none after read() has met the end of the source and left bufferLimit at -1
		int avail = Math.max(bufferLimit - bufferPos, 0);

		int read = 0;
		
		// need to read more than is in the buffer
		if(len > avail)
		{
			// copy out what we can
			System.arraycopy(buffer, bufferPos, b, off, avail);
			
			// reset buffer
			bufferPos = 0;
			// When more bytes are asked for than are buffered, the rest is read straight from
			// source. For example, with 10 buffered and 30 asked, 10 are copied and 20 are
			// requested from source.
			bufferLimit = 0;
			
			// read the rest of it; at the end of the source the copied bytes alone count, or -1 for none
			int more = source.read(b, off + avail, len - avail);
			read = more == -1 && avail > 0 ? avail : avail + more;
		}
		// just read directly from the buffer
		else
		{
			System.arraycopy(buffer, bufferPos, b, off, len);
			
			bufferPos += len;
			
			read = len;
		}
		
		return read;
	}
	
	/* (non-Javadoc)
	 * @see java.io.InputStream#read(byte[])
	 */
	public final int read(byte[] b) throws IOException
	{
		return read(b, 0, b.length);
	}
	
	/* (non-Javadoc)
	 * @see java.io.InputStream#close()
	 */
	public final void close() throws IOException
	{
		// Only the source is closed. The static buffer state stays until the next constructor
		// resets it.
		source.close();
	}

	/**
	 * Read the entire contents of the ResourceInputStream into a byte array 
	 * @return	byte array of whole contents
	 */
	public static byte[] readAll()
	{
		// Reads straight from the current static source, so call it before any read() leaves bytes
		// in the buffer. Returns null on failure.
		ByteArrayOutputStream bs = null;
		DataOutputStream ds = null;
		
		byte[] data = null;
		
		try
		{
			bs = new ByteArrayOutputStream();
			ds = new DataOutputStream(bs);
			int read = source.read(buffer);
			for( ; read != -1 ; read = source.read(buffer))
			{
				ds.write(buffer, 0, read);
			}

			data = bs.toByteArray();
		}
		catch(Exception err)
		{
		}
		finally
		{
			try
			{
				if(ds != null)
				{
					ds.close();
				}
				if(bs != null)
				{
					bs.close();
				}
			}
			catch(Exception err){}
		}
		
		return data;
	}	
}

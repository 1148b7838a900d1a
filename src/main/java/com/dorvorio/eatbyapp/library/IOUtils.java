package com.dorvorio.eatbyapp.library;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;

/**
 * Static stream helpers. Every method except inputStreamToByteArrayInputStream closes the stream
 * it is given.
 */
public class IOUtils {

	/** To convert inputStream to String form. */
	public static String convertStreamToString(InputStream is)
			throws IOException {

		String result = "";

		// A null stream yields an empty string instead of an exception.
		if (is != null) {

			StringBuilder sb = new StringBuilder();
			String line;

			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						is, "UTF-8"));
				// readLine strips line terminators, so "\n" is re-added: "a\r\nb" becomes
				// "a\nb\n", and the result always ends with "\n" unless empty.
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}
			} finally {
				// The caller's stream is closed even when reading throws.
				is.close();
			}

			result = sb.toString();

		}

		return result;
	}

	/** To convert InputStram to ByteArrayInputStream form. */
	public static ByteArrayInputStream inputStreamToByteArrayInputStream(
			InputStream is) throws IOException {

		// Buffers the whole stream in memory. The source stream is left open for the caller.
		byte buff[] = new byte[8000];
		int bytesRead = 0;
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		
		while ((bytesRead = is.read(buff)) != -1) {
			bao.write(buff, 0, bytesRead);
		}

		byte[] data = bao.toByteArray();
		return new ByteArrayInputStream(data);
	}
	
	  /** Compares the contents of two Streams to determine if they are equal or
     not. Both streams are closed afterwards.
     
      Param input1 the first stream
      Param input2 the second stream
      Returns true if the content of the streams are equal, false otherwise
 */
	 public static boolean contentEquals(InputStream input1, InputStream input2) throws IOException
	 {
	   // Set when the body throws, so a failure closing input2 does not replace that first
	   // exception.
	   boolean error = false;
	   try{
	     byte[] buffer1 = new byte[1024];
	     byte[] buffer2 = new byte[1024];
	     try{ 
	       int numRead1 = 0;
	       int numRead2 = 0;
	       while(true)
	       {
	         numRead1 = fill(input1, buffer1);
	         numRead2 = fill(input2, buffer2);
	         if(numRead1 > -1)
	         {
	           if(numRead2 != numRead1) return false;
	           // Otherwise same number of bytes read
	           if(!Arrays.equals(buffer1, buffer2)) return false;
	           // Otherwise same bytes read, so continue ...
	         } else { 
	           // Nothing more in stream 1 ...
	           return numRead2 < 0;
	         }
	       }
	     } finally {
	       // input1 is closed here, and input2 in the outer finally, whatever the outcome.
	       input1.close();
	     }
	   } catch(IOException e) {
	     error = true; // this error should be thrown, even if there is an error closing stream 2
	     throw e;
	   } catch(RuntimeException e) {
	     error = true; // this error should be thrown, even if there is an error closing stream 2
	     throw e;
	   } finally {
	     try {
	       input2.close();
	     } catch(IOException e) {
	       if(!error) throw e; 
	     }
	   }
	 }

  /** Reads until the buffer is full or the stream ends, as a stream may return fewer bytes than
   asked; -1 when it ended before any byte. */
  private static int fill(InputStream input, byte[] buffer) throws IOException {
    int total = 0, numRead = 0;
    while(total < buffer.length && (numRead = input.read(buffer, total, buffer.length - total)) > -1) total += numRead;
    return total == 0 ? -1 : total;
  }

  public static byte[] readBytes(InputStream stream) throws IOException {

    // A null stream gives an empty array rather than throwing.
    if(stream == null) return new byte[]{};
    byte[] buffer = new byte[1024];
    byte[] bytes = new byte[]{};
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    boolean error = false;
    try{ 
      int numRead = 0;
      while((numRead = stream.read(buffer)) > -1) output.write(buffer, 0, numRead);
    } catch(IOException e) {
      error = true; // this error should be thrown, even if there is an error closing the stream
      throw e; 
    } catch(RuntimeException e) {
      error = true; // this error should be thrown, even if there is an error closing the stream
      throw e; 
    } finally {
      try {
        stream.close();
      } catch(IOException e) {
        // A close failure is thrown only if reading succeeded.
        if(!error) throw e; 
      }
    }
    output.flush();
    bytes = output.toByteArray();
    return bytes;
  }

  public static String read(InputStream stream) throws IOException {

    if(stream == null) return "";
    // InputStreamReader without a charset decodes with the platform default.
    return read(new InputStreamReader(stream));
  }

  public static String read(Reader stream) throws IOException {

    // A null reader gives an empty string rather than throwing.
    if(stream == null) return "";
    StringBuilder output = new StringBuilder();
    boolean error = false;
    try{ 
      char[] chars = new char[1024];
      int numRead = 0;
      while((numRead = stream.read(chars)) > -1) output.append(chars, 0, numRead);
    } catch(IOException e) {
      error = true; // this error should be thrown, even if there is an error closing the reader
      throw e; 
    } catch(RuntimeException e) {
      error = true; // this error should be thrown, even if there is an error closing the reader
      throw e; 
    } finally {
      try {
        stream.close();
      } catch(IOException e) {
        // A close failure is thrown only if reading succeeded.
        if(!error) throw e; 
      }
    }
    return output.toString();
  }

}

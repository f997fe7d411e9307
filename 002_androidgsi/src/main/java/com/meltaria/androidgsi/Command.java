package com.meltaria.androidgsi;

import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Arrays;

/**
 * Builds a command envelope around a body, writes it to a file descriptor
 * and polls the file descriptor for the response.
 * 
 */
//The Command header layout:

//|HDRSIZE|DIR|VER|VER|SIG x16|STL|STL|BODY...|
public final class Command {

	private static final String TAG = Command.class.getSimpleName();
	
	private final byte[] array = new byte[Constants.IO_SIZE];
	
	
	/**
	 * Creates a command with the given direction
	 * @param direction the direction for the commmand
	 * @throws IOException if the direction is not valid
	 */
	public Command(final byte direction) throws IOException {

		// clear array
		Arrays.fill(array, (byte) 0);
		// The 16 signature bytes start at offset 4, after the header size, direction and two
		// version bytes.
		System.arraycopy(Constants.signature, 0, array, 4, Constants.signature.length);
		setDirection(direction);
	}
	
	
	/**
	 * Sends the command with the given body to the file descriptor, and returns
	 * a response. If a response was not received, returns null.
	 * @param fd The FileDescriptor to write the command to and read the response from
	 * @param body the bytes to use as the command body
	 * @return the response from the invocation
	 * @throws Exception if the arguments are invalid, the I/O fails or the wait is interrupted
	 */
	public Response send(final FileDescriptor fd, final byte [] body) throws Exception {
		
		if(fd == null) throw new NullPointerException("The path parameter was null");
		if(! fd.valid()) throw new IOException("the fd was not valid");
		if(body == null) throw new NullPointerException("The body parameter was null");
		if(body.length > Constants.IO_SIZE - Constants.commandHeaderSize) throw new IOException("Body length was too long!");
		
		setSecureTokenSize(body.length);
		// Header size is 22 (16 signature bytes plus 6), so the body starts at offset 22.
		setHeaderSize(Constants.commandHeaderSize);
		setVersion(0);
		// The array is reused between sends, so bytes past a shorter body keep whatever an earlier
		// send left there.
		System.arraycopy(body, 0, array, Constants.commandHeaderSize, body.length);
		// The full IO_SIZE buffer is always written, whatever the body length.
		FileAccess.sendBytesToFileDescriptor(fd, array);
		
		// now poll for the response; a non-zero first or second byte means it has arrived
		final byte [] respArray = new byte[Constants.IO_SIZE];
		Response response = null;
		// At most 2400 polls 25 ms apart, so about 60 seconds before null is returned.
		for(int i = 0; i < maxRetries; i++) {
			final int size = FileAccess.getBytesFromFileDescriptor(fd, respArray);
			// Anything under 6 bytes cannot hold a response header and is treated as an error, not
			// as "not ready yet".
			if(size < Constants.responseHeaderSize) throw new IOException("The respons size was: " + size + " which indicates an error.");
			// An all-zero start counts as "no response yet", which relies on the channel reading
			// back zeros until the peer writes.
			if( (respArray[0] != 0) || (respArray[1] != 0)) {
				response = new Response(respArray);
				break;
			}
			Thread.sleep(pollingFrequency);
		}
		return response;
		
	}
	
	
	private void setHeaderSize(final int headerSize) throws IOException {
		if(headerSize > 1000) throw new IOException("Header size: " + headerSize + " was too big!");
		// Only the low byte is stored, so sizes from 256 to 1000 pass the check but wrap.
		array[0] = (byte) (headerSize);
	}
	
	private void setDirection(final byte direction) throws IOException {
		if(! Constants.isValidDirection(direction)) throw new IOException("The direction: " + direction + " was not a valid direction byte");
		array[1] = direction;
	}
	
	private void setVersion(final int version) throws IOException {
		array[2] = (byte) (version >> 8 & 0xFF);
		array[3] = (byte) (version >> 0 & 0xFF);
	}
	
	/**
	 * Stored big endian right after the signature, at offsets 20 and 21; for example 300 gives
	 * 0x01, 0x2C.
	 */
	private void setSecureTokenSize(final int secureTokenSize) throws IOException {
		array[Constants.signature.length + 4 + 0] = (byte) ((secureTokenSize >> 8)  & 0xFF);
		array[Constants.signature.length + 4 + 1] = (byte) ((secureTokenSize >> 0)  & 0xFF);
	}

	private static void printSignedArray(final String header, final byte [] ba) {
		final StringBuilder sb = new StringBuilder(header);
		for(int i = 0; i < ba.length && i < 30; i++) {
			final short s = (short) (ba[i] & 0xFF);
			sb.append(s).append(", ");
		}
		Log.i(TAG, sb.toString());
	}
	
	/**
	 * The maxim number of times we should try to read the response
	 */
	private final static int maxRetries = 2400;

	/**
	 * Measured in MS. The time we wait between attempts
	 * to read the response.
	 */
	private final static int pollingFrequency = 25;
	
}

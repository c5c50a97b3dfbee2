package dorsafen.nmp.sdk.caption.external;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

import dorsafen.nmp.sdk.NMPLog;

/*
 * Reader with BOM detection support.
 * UTF-8	: EF_BB_BF
 * UTF-16BE: FE_FF
 * UTF-16LE: FF_FE
 * UTF-32BE: 00_00_FE_FF
 * UTF-32LE: FF_FE_00_00
 */
public class UnicodeReader extends Reader {
	private static final String TAG = "UnicodeReader";
	/**
	 * Four bytes is the longest mark checked (UTF-32), so this is both the read size and the
	 * pushback capacity.
	 */
	private static final int BOM_SIZE = 4;
	private InputStreamReader mInternalIn = null;
	// The stream given, closed by close() when setup failed, and what made setup fail
	private InputStream mIn = null;
	private IOException mError = null;

	public UnicodeReader(InputStream in, String defaultEncoding) {
		init(in, defaultEncoding);
	}

	public void close() throws IOException {
		if(mInternalIn == null) {
			if(mIn != null)
				mIn.close();
			return;
		}
		mInternalIn.close();
	}

	/*
	 * Get the current encoding
	 */
	public String getEncoding() {
		if(mInternalIn == null)
			return null;
		return mInternalIn.getEncoding();
	}
		
	/**
	 * Reads up to four leading bytes, picks the encoding from a byte order mark if present, and
	 * pushes back every byte after the mark. With a null stream, or if setup throws, no reader is
	 * kept: reads then find the end of the stream, or throw what made setup fail.
	 */
	protected void init(InputStream in, String defaultEncoding) {
		if(in == null) {
			return ;
		}
		mIn = in;

		 PushbackInputStream internalIn = new PushbackInputStream(in, BOM_SIZE);
		 byte bom[] = new byte[BOM_SIZE];
		 int n, unread;
		 try {
			 n = internalIn.read(bom, 0, bom.length);
			 // First two bytes as one unsigned value, e.g. bytes FF FE give 0xFFFE; the masks stop
			 // sign extension of negative bytes.
			 int bom16 = ((bom[0] << 8) & 0xFF00) | (bom[1] & 0xFF);
			 switch(bom16) {
				case 0x0000:
					if ((bom[2] == (byte) 0xFE) && (bom[3] == (byte) 0xFF)) {
						defaultEncoding = "UTF-32BE";
						unread = n - 4;
						break;
					}
					// no BOM
					unread = n - 0;
					break;
				case 0xEFBB:
					if (bom[2] == (byte) 0xBF) {
						defaultEncoding = "UTF-8";
						unread = n - 3;
						break;
					}
					// no BOM
					unread = n - 0;
					break;
				// Checked only on two bytes, so a stream beginning FE FF is always treated as
				// UTF-16BE.
				case 0xFEFF:
					defaultEncoding = "UTF-16BE";
					unread = n - 2;
					break;
				// FF FE 00 00 is read as UTF-32LE before UTF-16LE, so a UTF-16LE stream whose
				// first character is U+0000 is taken as UTF-32LE.
				case 0xFFFE:
					/* Special case UTF32-LE*/
					if ((bom[2] == (byte) 0x00) && (bom[3] == (byte) 0x00)) {
						defaultEncoding = "UTF-32LE";
						unread = n - 4;
						break;
					} else {
						defaultEncoding = "UTF-16LE";
						unread = n - 2;
					}
					break;
				default:
					// no BOM found
					unread = n - 0;
					break;
			}

			NMPLog.d(TAG, "encoding " + defaultEncoding);
			// push back the bytes read past the BOM
			if (unread > 0) {
				internalIn.unread(bom, (n - unread), unread);
			}
			// The reader wraps the pushback stream, so pushed-back bytes are decoded first.
			mInternalIn = new InputStreamReader(internalIn, defaultEncoding);
		} catch (Exception e) {
			NMPLog.e(TAG, e.toString());
			mInternalIn = null;
			mError = (e instanceof IOException) ? (IOException) e : new IOException(e);
		}
	}
	

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		if(mError != null)
			throw mError;
		if(mInternalIn == null)
			return -1;
		return mInternalIn.read(cbuf, off, len);
	}
}

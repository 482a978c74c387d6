/*
 * Sends one GET-style request and rejects error codes and listed MIME types before any file is
 * opened. It then streams the body into the target file, telling the listener the total size and
 * the bytes copied so far, chunk by chunk. The file is deleted unless the copy reaches the end,
 * and the connection is closed on every path.
 */
package com.briravio.bangalex.erangel44;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HttpURLConnection, reporting progress to a TransferListener.
 */
final class HttpFetcher {

	interface TransferListener {
		/** Returns true to stop the transfer. */
		boolean onProgress(long totalBytesSoFar);

		void setTotalBytes(long total);

		int getChunkSize();
	}

	private HttpFetcher() {
	}

	static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMIMETypes, TransferListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			if (acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);
			// This call performs the request; any code of 400 or above throws with the status line
			// and URL.
			int code = connection.getResponseCode();
			if (code >= 400)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
			String contentType = connection.getContentType();
			// "audio/mpeg; charset=x" becomes "audio/mpeg". A missing header becomes "", which is
			// rejected only if the set holds "".
			String mimeType = contentType == null ? "" : contentType.split(";")[0].trim();
			if (unacceptableMIMETypes != null && unacceptableMIMETypes.contains(mimeType))
				throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
			// An unknown length (-1) is reported as 0.
			listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
			File parent = toFile.getParentFile();
			if (parent != null)
				parent.mkdirs();
			// A transfer that does not finish, stopped or broken, leaves no part to be taken for the whole file.
			boolean finished = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
				byte[] buffer = new byte[8192];
				long soFar = 0;
				long nextReport = listener.getChunkSize();
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					soFar += read;
					// With a chunk size of 100000 and full 8192-byte reads, the first report comes
					// at 106496 bytes and the next threshold becomes 206496.
					if (soFar >= nextReport) {
						nextReport = soFar + listener.getChunkSize();
						// Returning here leaves finished false, so the partial file is deleted,
						// yet the caller sees a normal return rather than an exception.
						if (listener.onProgress(soFar))
							return;
					}
				}
				// One last report gives the final count, even when it falls below the next
				// threshold.
				listener.onProgress(soFar);
				finished = true;
			}
			finally {
				if ( ! finished)
					toFile.delete();
			}
		}
		finally {
			// The outer finally disconnects after success, a stop or any exception, including one
			// thrown before the file was opened.
			connection.disconnect();
		}
	}
}

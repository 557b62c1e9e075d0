// Stand-in for ftp4j (it.sauronsoftware.ftp4j): the ftp4j client API the app calls, handed on to
// Apache commons-net's FTPClient (passive mode, binary transfers, UTF-8 names).
package it.sauronsoftware.ftp4j;

import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFileFilters;
import org.apache.commons.net.ftp.FTPListParseEngine;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class FTPClient {
	private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
	private final Object abortLock = new Object();
	private InputStream dataStream;
	private boolean aborted;
	private boolean sendAbort;

	public FTPClient() {
		ftp.setControlEncoding("UTF-8");
	}

	/**
	 * This stub returns nothing, unlike ftp4j, whose connect returns the lines of the server's
	 * welcome message.
	 */
	public void connect(String host, int port)
			throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		if (ftp.isConnected()) {
			throw new IllegalStateException("already connected");
		}
		try {
			ftp.connect(host, port);
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException(e.getMessage(), e);
		}
		int code = ftp.getReplyCode();
		if (!FTPReply.isPositiveCompletion(code)) {
			String msg = replyText();
			ftp.disconnect();
			throw new FTPException(code, msg);
		}
	}

	public boolean isConnected() {
		return ftp.isConnected();
	}

	public void login(String user, String password)
			throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		checkConnected();
		try {
			check(ftp.login(user, password));
			// Every transfer here is binary, and this stub has no setType; ftp4j's default type is
			// automatic and picks textual or binary per file from its extension.
			check(ftp.setFileType(FTP.BINARY_FILE_TYPE));
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException(e.getMessage(), e);
		}
		ftp.enterLocalPassiveMode();
	}

	/** Ends the login (REIN) but keeps the connection; disconnect closes it. */
	public void logout() throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		checkConnected();
		try {
			check(FTPReply.isPositiveCompletion(ftp.sendCommand("REIN")));
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException(e.getMessage(), e);
		}
	}

	/** With sendQuitCommand, says QUIT first; the socket is closed either way. */
	public void disconnect(boolean sendQuitCommand)
			throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		checkConnected();
		try {
			if (sendQuitCommand) {
				check(FTPReply.isPositiveCompletion(ftp.sendCommand("QUIT")));
			}
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException(e.getMessage(), e);
		} finally {
			ftp.disconnect();
		}
	}

	public String currentDirectory() throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		checkConnected();
		try {
			String dir = ftp.printWorkingDirectory();
			check(dir != null);
			return dir;
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException(e.getMessage(), e);
		}
	}

	public void changeDirectory(String path) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		checkConnected();
		try {
			check(ftp.changeWorkingDirectory(path));
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException(e.getMessage(), e);
		}
	}

	public void deleteFile(String path) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		checkConnected();
		try {
			check(ftp.deleteFile(path));
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException(e.getMessage(), e);
		}
	}

	public void deleteDirectory(String path) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
		checkConnected();
		try {
			check(ftp.removeDirectory(path));
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException(e.getMessage(), e);
		}
	}

	public FTPFile[] list() throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException,
			FTPDataTransferException, FTPAbortedException, FTPListParseException {
		return list(null);
	}

	/** Lists path (the current directory when null); an error reply (e.g. no such path) throws FTPException. */
	public FTPFile[] list(String path) throws IllegalStateException, IOException, FTPIllegalReplyException,
			FTPException, FTPDataTransferException, FTPAbortedException, FTPListParseException {
		checkConnected();
		org.apache.commons.net.ftp.FTPFile[] entries;
		try {
			FTPListParseEngine engine = ftp.initiateListParsing(path);
			check(FTPReply.isPositiveCompletion(ftp.getReplyCode()));
			entries = engine.getFiles(FTPFileFilters.ALL);
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException(e.getMessage(), e);
		}
		List<FTPFile> result = new ArrayList<FTPFile>();
		for (org.apache.commons.net.ftp.FTPFile e : entries) {
			if (e == null || ".".equals(e.getName()) || "..".equals(e.getName())) {
				continue;
			}
			int type = e.isDirectory() ? FTPFile.TYPE_DIRECTORY
					: e.isSymbolicLink() ? FTPFile.TYPE_LINK : FTPFile.TYPE_FILE;
			result.add(new FTPFile(e.getName(), e.getSize(),
					e.getTimestamp() == null ? null : e.getTimestamp().getTime(), type));
		}
		if (result.isEmpty() && entries.length > 0 && allNull(entries)) {
			throw new FTPListParseException("no listing line could be parsed", null);
		}
		return result.toArray(new FTPFile[result.size()]);
	}

	/**
	 * Downloads remote into local, resuming at restartAt (REST) with the local file cut to that
	 * length. The listener hears started, transferred(bytes) for each block, then completed, or
	 * aborted (abortCurrentDataTransfer) / failed.
	 */
	public void download(String remote, File local, long restartAt, FTPDataTransferListener listener)
			throws IllegalStateException, FileNotFoundException, IOException, FTPIllegalReplyException,
			FTPException, FTPDataTransferException, FTPAbortedException {
		checkConnected();
		RandomAccessFile out = new RandomAccessFile(local, "rw");
		try {
			out.setLength(restartAt);
			out.seek(restartAt);
			synchronized (abortLock) {
				aborted = false;
			}
			ftp.setRestartOffset(restartAt);
			InputStream in;
			try {
				in = ftp.retrieveFileStream(remote);
			} catch (MalformedServerReplyException e) {
				throw new FTPIllegalReplyException(e.getMessage(), e);
			}
			check(in != null);
			synchronized (abortLock) {
				dataStream = in;
				if (aborted) {
					in.close();
				}
			}
			if (listener != null) {
				listener.started();
			}
			byte[] buf = new byte[8192];
			try {
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					if (listener != null) {
						listener.transferred(n);
					}
				}
			} catch (IOException e) {
				boolean wasAborted;
				boolean abor;
				synchronized (abortLock) {
					wasAborted = aborted;
					abor = sendAbort;
					dataStream = null;
				}
				closeQuietly(in);
				if (wasAborted) {
					finishAbort(abor);
					if (listener != null) {
						listener.aborted();
					}
					throw new FTPAbortedException("transfer aborted", e);
				}
				if (listener != null) {
					listener.failed();
				}
				throw new FTPDataTransferException("data transfer failed", e);
			}
			synchronized (abortLock) {
				dataStream = null;
			}
			in.close();
			out.close();
			if (!ftp.completePendingCommand()) {
				if (listener != null) {
					listener.failed();
				}
				throw new FTPException(ftp.getReplyCode(), replyText());
			}
			if (listener != null) {
				listener.completed();
			}
		} finally {
			closeQuietly(out);
		}
	}

	/**
	 * Breaks off the running download from another thread: the data connection is closed, and
	 * the downloading thread reads the transfer's reply and, with sendAbortCommand, sends ABOR.
	 */
	public void abortCurrentDataTransfer(boolean sendAbortCommand) throws IOException, FTPIllegalReplyException {
		InputStream in;
		synchronized (abortLock) {
			aborted = true;
			sendAbort = sendAbortCommand;
			in = dataStream;
		}
		if (in != null) {
			in.close();
		}
	}

	private void finishAbort(boolean sendAbortCommand) throws IOException, FTPIllegalReplyException {
		try {
			ftp.completePendingCommand();
			if (sendAbortCommand) {
				ftp.abort();
			}
		} catch (MalformedServerReplyException e) {
			throw new FTPIllegalReplyException(e.getMessage(), e);
		}
	}

	private void checkConnected() {
		if (!ftp.isConnected()) {
			throw new IllegalStateException("not connected");
		}
	}

	private void check(boolean ok) throws FTPException {
		if (!ok) {
			throw new FTPException(ftp.getReplyCode(), replyText());
		}
	}

	/** The last reply without its code. */
	private String replyText() {
		String r = ftp.getReplyString();
		r = r == null ? "" : r.trim();
		return r.length() > 3 && Character.isDigit(r.charAt(0)) ? r.substring(4).trim() : r;
	}

	private static boolean allNull(Object[] a) {
		for (Object o : a) {
			if (o != null) {
				return false;
			}
		}
		return true;
	}

	private static void closeQuietly(java.io.Closeable c) {
		try {
			c.close();
		} catch (IOException ignored) {
			// already closed or broken; nothing more to do
		}
	}
}

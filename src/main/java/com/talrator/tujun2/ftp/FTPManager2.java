/*
 * Wraps an ftp4j FTPClient with helpers to connect, log in, list, change directory, delete and log
 * out. Most of them turn library exceptions into printed stack traces and return false, null or a
 * default path. The server address and ports are mutable static fields shared by all callers and
 * read at call time by connectFtp and getRtspUrlPrefix, so SERVER must be set before connecting. A
 * caller either uses getFTPClientInstance (connect, then log in with the second account) or calls
 * connectFtp then loginFtp (first account), works on that same client, and ends with logout.
 */
package com.talrator.tujun2.ftp;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPFile;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;
import it.sauronsoftware.ftp4j.FTPListParseException;

import java.io.IOException;

public class FTPManager2 {
	public final static String USER1 = "admin";
	public final static String PWD1 = "admin";
	public final static String USER2 = "admin2";
	public final static String PWD2 = "admin2";
	/**
	 * Empty until a caller sets it; connectFtp uses whatever value it holds at that moment.
	 */
	public static String SERVER = "";
	public static int PORT = 10011;
	public static int FIRPORT = 0;
	/**
	 * Read only by getRtspUrlPrefix.
	 */
	public static int RTSP_PORT = 8091;
	private static FTPManager2 instance;

	private FTPManager2() {
		// 私有构造
	}

	/**
	 * 获取唯一实例，单例模式
	 */
	public static FTPManager2 getInstance() {
		if (instance == null) {
			instance = new FTPManager2();
		}
		return instance;
	}

	/**
	 * 获取ftp客户端实例
	 */
	public FTPClient getFtpClient() {
		// Returns a new, unconnected client on every call, so nothing such as a connection or
		// current directory carries over between calls.
		return new FTPClient();
	}

	/**
	 * 判断给定的路径是否存在，路径为null时视为存在
	 */
	public boolean isDirExist(FTPClient ftpClient, String pathName) {

		// Null counts as existing; otherwise a listing attempt decides, and any exception, whether
		// a missing path or a connection problem, gives false.
		boolean retValue = true;

		if (pathName != null) {
			try {
				ftpClient.list(pathName);
			} catch (Exception e) {
				retValue = false;
			}
		}
		return retValue;
	}

	/**
	 * 获取新的FTPClient实例，连接后以USER2/PWD2登录
	 */
	public static FTPClient getFTPClientInstance() throws Exception {
		FTPClient ftpClient = new FTPClient();
		// A failed connect throws here, while a login failure comes out as the exception from
		// login itself.
		if (connectFtp(ftpClient)) {
			ftpClient.login(USER2, PWD2);
		} else {
			throw new Exception("ftp 连接失败");
		}

		return ftpClient;
	}

	/**
	 * 登出 关闭ftp连接
	 */
	public void logout(FTPClient ftpClient) throws Exception {
		if (ftpClient != null) {
			try {
				// A logout error is rethrown, but the finally block still disconnects first if the
				// client is connected.
				ftpClient.logout();
			} catch (Exception e) {
				throw e;
			} finally {
				if (ftpClient.isConnected()) {
					ftpClient.disconnect(true);
				}

			}
		}
	}

	public void changeDir(String pDirPath) {
		try {
			getFtpClient().changeDirectory(pDirPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取绝对路径的公共部分
	 * 
	 * @param pFileAbsPath
	 *            文件绝对路径
	 * @return 绝对路径公共部分
	 */
	public String getParentDir(String pFileAbsPath) {
		// For "/a/b/c.txt", the last segment is "c.txt", and removing "/c.txt" leaves "/a/b".
		String[] str = pFileAbsPath.split("/");
		String fName = str[str.length - 1];
		return pFileAbsPath.replace("/" + fName, "");
	}

	/**
	 * 连接ftp服务器
	 * 
	 * @return 是否连接成功
	 */
	public static boolean connectFtp(FTPClient pFTPClient) {
		// Uses the current SERVER and PORT values.
		return connectFtp(pFTPClient, SERVER, PORT);
	}

	private static boolean connectFtp(FTPClient pFTPClient, String pIP, int pPort) {

		// Every exception from connect is printed and reported as false, so callers cannot tell a
		// refused connection from a bad reply.
		boolean connect = false;
		try {
			pFTPClient.connect(pIP, pPort);
			connect = true;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			connect = false;
		} catch (IOException e) {
			e.printStackTrace();
			connect = false;
		} catch (FTPIllegalReplyException e) {
			e.printStackTrace();
			connect = false;
		} catch (FTPException e) {
			e.printStackTrace();
			connect = false;
		} catch (Exception e) {
			e.printStackTrace();
			connect = false;
		}
		return connect;
	}

	/**
	 * 获取当前目录
	 * 
	 * @return dir
	 */
	public String currentDir(FTPClient pFTPClient) {
		// Starts as "/" so that a failed query still returns the root path.
		String dir = "/";
		try {
			dir = pFTPClient.currentDirectory();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (FTPIllegalReplyException e) {
			e.printStackTrace();
		} catch (FTPException e) {
			e.printStackTrace();
		}
		return dir;
	}

	public String currentDirToLun(FTPClient pFTPClient, String pDefultPath) {
		// pDefultPath, when non-null, replaces "/" as the fallback, but it is returned only if
		// currentDirectory throws one of the caught exceptions.
		String dir = "/";
		if (null != pDefultPath) {
			dir = pDefultPath;
		}

		try {
			dir = pFTPClient.currentDirectory();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (FTPIllegalReplyException e) {
			e.printStackTrace();
		} catch (FTPException e) {
			e.printStackTrace();
		}
		return dir;
	}

	/**
	 * 登陆FTP客户端
	 * 
	 * @param pUserName
	 *            用户名
	 * @param pPWD
	 *            密码
	 * @return 是否登录
	 */
	private boolean loginFtp(FTPClient pFTPClient, String pUserName, String pPWD) {
		// Any exception during login gives false.
		boolean login = false;
		try {
			pFTPClient.login(pUserName, pPWD);
			login = true;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			login = false;
		} catch (IOException e) {
			e.printStackTrace();
			login = false;
		} catch (FTPIllegalReplyException e) {
			e.printStackTrace();
			login = false;
		} catch (FTPException e) {
			e.printStackTrace();
			login = false;
		} catch (Exception e) {
			e.printStackTrace();
			login = false;
		}
		return login;
	}

	/**
	 * 默认的登录FTP
	 */
	public boolean loginFtp(FTPClient pFTPClient) {
		// Logs in with the first account, unlike getFTPClientInstance, which uses the second.
		return loginFtp(pFTPClient, USER1, PWD1);
	}

	/**
	 * 修改FTP客户端的当前目录
	 * 
	 * @param directoryName
	 *            要移动到的目录的路径
	 * @return 是否成功
	 */
	public boolean changeDirectory(FTPClient pFTPClient, String directoryName) {
		// Returns true only when changeDirectory completes; a missing directory or a lost
		// connection both give false.
		boolean isChange = false;
		try {
			pFTPClient.changeDirectory(directoryName);
			isChange = true;
		} catch (IllegalStateException e1) {
			isChange = false;
			e1.printStackTrace();
		} catch (IOException e1) {
			isChange = false;
			e1.printStackTrace();
		} catch (FTPIllegalReplyException e1) {
			isChange = false;
			e1.printStackTrace();
		} catch (FTPException e1) {
			isChange = false;
			e1.printStackTrace();
		}
		return isChange;
	}

	/**
	 * 同一的删除
	 * 
	 * @param pFTPClient
	 *            FTPClient对象
	 * @param filename
	 *            文件或文件夹的名字
	 * @param filetype
	 *            0：文件类型，1:文件夹类型
	 * @return boolean值
	 */
	public boolean deleteDirOrFile(FTPClient pFTPClient, String filename, int filetype) {
		// Only filetype 1 deletes a directory; any other value, not just 0, deletes a file.
		return delete(pFTPClient, filename, filetype);
	}

	private boolean delete(FTPClient pFTPClient, String filename, int filetype) {

		boolean deleted = false;
		try {
			/*
			 * 当filetype==1时,删除文件夹；当filetype==0时,删除文件
			 */
			if (filetype == 1) {
				pFTPClient.deleteDirectory(filename);
			} else {
				pFTPClient.deleteFile(filename);
			}
			deleted = true;
		} catch (IllegalStateException e) {
			deleted = false;
			e.printStackTrace();
		} catch (IOException e) {
			deleted = false;
			e.printStackTrace();
		} catch (FTPIllegalReplyException e) {
			deleted = false;
			e.printStackTrace();
		} catch (FTPException e) {
			deleted = false;
			e.printStackTrace();
		}
		return deleted;
	}

	/**
	 * 列出 当前FTP客户端的文件，失败时返回null
	 */
	public FTPFile[] listFiles(FTPClient pFTPClient) {
		// Stays null when listing fails, so callers must check for null before iterating.
		FTPFile[] files = null;
		try {
			files = pFTPClient.list();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (FTPIllegalReplyException e) {
			e.printStackTrace();
		} catch (FTPException e) {
			e.printStackTrace();
		} catch (FTPDataTransferException e) {
			e.printStackTrace();
		} catch (FTPAbortedException e) {
			e.printStackTrace();
		} catch (FTPListParseException e) {
			e.printStackTrace();
		}
		return files;
	}

	/** 获取rtsp协议地址前缀 **/
	public String getRtspUrlPrefix() {

		StringBuilder sb = new StringBuilder();
		sb.append("rtsp://").append(SERVER).append(":").append(RTSP_PORT).append("/");
		return sb.toString();
	}

}

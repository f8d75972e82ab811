/*
 * Reads connection settings from system properties keyed by this class's name and opens a
 * password-authenticated SFTP channel with strict host key checking. getFile downloads a zip,
 * reads the lines of every entry as UTF-8 and splits each one on commas. A path that completed
 * within the last two days is skipped and yields an empty list. getLast lists a path, picks the
 * greatest file name in string order and fetches it from that path's parent directory. Each public
 * call opens its own session and disconnects both the channel and the session when done.
 */
package ru.org.dalbemex.mnp.source;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SFTP {
	private static final Logger logger = LoggerFactory.getLogger(SFTP.class);

	/**
	 * The host may carry ":port", which getSFTP splits off, so "h:3232" connects to h on port 3232
	 * and a bare "h" uses 22.
	 */
	static String hostname() { return System.getProperty(SFTP.class.getName() + ".host", "prod-sftp.numlex.ru:3232"); }
	static String username() { return System.getProperty(SFTP.class.getName() + ".username"); }
	static String password() { return System.getProperty(SFTP.class.getName() + ".password"); }
	static String knownHosts() { return System.getProperty(SFTP.class.getName() + ".knownHosts", System.getProperty("user.home") + "/.ssh/known_hosts"); }

	/**
	 * Both the username and the password must be non-blank.
	 */
	public static boolean isActive() {
		return StringUtils.isNoneBlank(username()) && StringUtils.isNoneBlank(password());
	}

	public static ChannelSftp getSFTP() throws JSchException {
		JSch jSch = new JSch();
		jSch.setKnownHosts(knownHosts());
		Integer port = 22;
		String[] hsplit = hostname().split(":");
		if ( hsplit.length > 1 ) port = Integer.parseInt(hsplit[1]);

		Session session = jSch.getSession(username(), hsplit[0], port);
		Properties prop = new Properties();
		prop.put("StrictHostKeyChecking", "yes");
		prop.put("PreferredAuthentications", "password");
		session.setConfig(prop);
		// 120000 ms is two minutes, and the same limit is used for the channel connect below.
		session.setTimeout(120000);
		// Yes/no prompts are answered false, so an unknown host key is refused, and the password
		// comes from the system property.
		session.setUserInfo(new UserInfo() {

			@Override
			public void showMessage(String message) {	}

			@Override
			public boolean promptYesNo(String message) { return false; }

			@Override
			public boolean promptPassword(String message) { return true; }

			@Override
			public boolean promptPassphrase(String message) { return false;	}

			@Override
			public String getPassword() { return password(); }

			@Override
			public String getPassphrase() {	return null; }
		});
		session.connect();

		try {
			ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
			sftp.connect(120000);
			return sftp;
		} catch (JSchException e) {
			session.disconnect();
			throw e;
		}
	}

	/** list files in server path */
	public static final Vector<LsEntry> getFiles(String path) throws JSchException, SftpException, UnsupportedEncodingException, IOException {
		ChannelSftp sftp = getSFTP();
		try {
			return sftp.ls(path);
		} finally {
			sftp.disconnect();
			sftp.getSession().disconnect();
		}
	}

	/** download by path and extract zip */
	public static ArrayList<String[]> getFile(String path) throws JSchException, SftpException, UnsupportedEncodingException, IOException {
		// The cache is looked up by the exact path string, and a hit returns before any connection
		// is made.
		if ( processed.getIfPresent(path) != null ) {
			logger.info("known: {}", path);
			return new ArrayList<>();
		} else
			logger.info("download sftp://{}:XXXX@{}{}", username(), hostname(), path);

		ArrayList<String[]> res = new ArrayList<>();
		ChannelSftp sftp = getSFTP();
		try {
			ZipInputStream zis = new ZipInputStream(sftp.get(path));
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(zis, "UTF-8" ));
			try {
				// Lines from all zip entries go into one list, and split drops trailing empty
				// fields, so "a,b,," gives two fields.
				while (zis.getNextEntry() != null) {
					String line = null;
					while ((line = bufferedReader.readLine()) != null) {
						if ( logger.isTraceEnabled() ) logger.trace(line);
						res.add(line.split(","));
					}
				}
				// The path is marked only after a full read, so a failed download is retried on
				// the next call.
				processed.put(path, true);
			} finally {
				bufferedReader.close();
				zis.close();
			}
		} catch (EOFException e) {
			logger.warn("{}: {}", path, e);
			throw e;
		} finally {
			sftp.disconnect();
			sftp.getSession().disconnect();
		}
		return res;		
	}

	/**
	 * Entries expire two days after they are written, which bounds how long a path counts as
	 * processed.
	 */
	static Cache<String, Boolean> processed = CacheBuilder.newBuilder().expireAfterWrite(2, TimeUnit.DAYS).build();

	/** download last file in path */
	public static ArrayList<String[]> getLast(String path) throws JSchException, SftpException, UnsupportedEncodingException, IOException {
		Vector<LsEntry> files = getFiles(path);
		// Starting from "", any non-empty name compares greater, so "b.zip" wins over "a.zip".
		String lastFile = "";
		for (LsEntry file : files) {
			lastFile = file.getFilename().compareTo(lastFile) > 0 ? file.getFilename(): lastFile;
		}
		return getFile(new File(path).getParent() + "/" + lastFile);
	}
	
}

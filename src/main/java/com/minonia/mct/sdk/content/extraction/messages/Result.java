package com.minonia.mct.sdk.content.extraction.messages;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The files of the message categories ("calllogs.sync", "sms.sync", "mms.sync",
 * "settings.sync"), the folder of the MMS attachments and, on export, the zip they go into.
 */
public class Result {

	private final Map<String, File> files = new HashMap<String, File>();
	private File attachmentDirectory;
	private File attachmentsZip;
	private File attachmentIdsFile;

	/** Export: the files are made in the cache directory. */
	public Result(Context context) {
		File dir = context.getCacheDir();
		for (String category : new String[] {"calllogs.sync", "sms.sync", "mms.sync", "settings.sync"}) {
			files.put(category, new File(dir, category + ".json"));
		}
		attachmentsZip = new File(dir, "mms.sync.attachments.zip");
	}

	/** Import: the files received for each category. */
	public Result(String calllogs, String sms, String mms, String settings) {
		files.put("calllogs.sync", new File(calllogs));
		files.put("sms.sync", new File(sms));
		files.put("mms.sync", new File(mms));
		files.put("settings.sync", new File(settings));
	}

	public File getFile(String category) {
		return files.get(category);
	}

	public void setAttachmentDirectory(File attachmentDirectory) {
		this.attachmentDirectory = attachmentDirectory;
	}

	public File getAttachmentDirectory() {
		return attachmentDirectory;
	}

	public File getAttachmentsZip() {
		return attachmentsZip;
	}

	public void setAttachmentIdsFile(File attachmentIdsFile) {
		this.attachmentIdsFile = attachmentIdsFile;
	}
}

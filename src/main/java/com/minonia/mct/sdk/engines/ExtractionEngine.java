/*
 * Coordinates a scan of the device's content into an ItemCollection and exports contacts,
 * messages, call logs and settings to the OTG responder. startExtraction weighs the selected
 * categories, starts one minimum-priority controller thread per area and blocks until they end,
 * while the contacts and messages controllers fan out into further threads and join them. The
 * threads share the items collection, the cancelled flag, the running flags read by
 * getCategoryStatus and the percentage advanced under the engine lock. Each of those exports
 * writes a "scanning" status, copies its file to the responder, then writes a "ready:" status
 * naming it.
 */
package com.minonia.mct.sdk.engines;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.vallevel.transfer.impl.ContactVcardImpl;
import com.minonia.mct.sdk.R;
import com.minonia.mct.sdk.content.extraction.messages.MctMessagesUtil;
import com.minonia.mct.sdk.content.extraction.messages.Result;
import com.minonia.mct.sdk.content.extractors.AggregatedContactsExtractor;
import com.minonia.mct.sdk.content.extractors.ContactsExtractor;
import com.minonia.mct.sdk.content.extractors.ContactsExtractorMarshmallowCompat;
import com.minonia.mct.sdk.content.extractors.DocumentsExtractor;
import com.minonia.mct.sdk.content.extractors.ImageExtractor;
import com.minonia.mct.sdk.content.extractors.MediaExtractor;
import com.minonia.mct.sdk.content.extractors.MusicExtractor;
import com.minonia.mct.sdk.content.extractors.RawContactsExtractor;
import com.minonia.mct.sdk.content.extractors.VideoExtractor;
import com.minonia.mct.sdk.content.extractors.settings.SettingsIO;
import com.minonia.mct.sdk.content.extractors.settings.WallpaperIO;
import com.minonia.mct.sdk.content.extractors.settings.WifiIO;
import com.minonia.mct.sdk.content.transfer.TransferConstants;
import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.mct.utils.PermissionUtil;
import com.minonia.mct.utils.PermissionUtil$PermissionConstants;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.events.SourceInfo;
import com.minonia.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class ExtractionEngine implements TransferConstants {
	static final String logTag = ExtractionEngine.class.getSimpleName();

	/** Told the extraction's overall progress in percent. */
	public interface PercentageCallback {
		void onPercentage(int percentage);
	}

    /**
     * Filled by setEnabledCategories; each name must match exactly for isCategorySelected, with no
     * trimming.
     */
    List<String> enabledCategories;

    /**
     * Running percentage, reset to 0 by startExtraction and raised by percentStep on each
     * advanceProgress call.
     */
    int progress;

    /**
     * Shared by every extraction thread; standard categories are stored by name through
     * putStandardItem and media files are added per category through addMediaItem.
     */
    ItemCollection items = new ItemCollection();
    /**
     * Built by collectSettings on the settings thread and passed to exportSettings; null until
     * then.
     */
    Settings settings;
    int percentStep;
	int legacySkippedCount;
	int legacyCount;
	protected ContactsExtractor contactsExtractor;
	final ImageExtractor imageExtractor;
	final VideoExtractor videoExtractor;
	final MusicExtractor musicExtractor;
	final DocumentsExtractor documentsExtractor;
	final Context context;
	final Log log;
	final MctMessagesUtil messagesUtil;
	/**
	 * Chooses the aggregated extractor over the raw one in instantiateContactExtractor.
	 */
	private boolean aggregatedContacts;

	/**
	 * Points at contactVcards.vcf in the cache directory; read by the legacy contacts pass.
	 */
	String vcfPath;
	List<String> excludedCategories = new ArrayList<String>();
	private boolean includeLegacy;
	/**
	 * Volatile because extraction threads and cancelExtraction set it while startExtraction's
	 * contacts wait polls it on another thread.
	 */
	volatile boolean cancelled;

	private PercentageCallback percentageCallback;
    int totalWeight;

	/**
	 * Each field holds the most recent thread of its kind, or null if none has been created; the
	 * mms, sms, sim, legacy and regular threads are created inside the contacts and messages
	 * controllers, not by startExtraction.
	 */
	Thread contactsThread = null, mediaThread = null, messagesThread = null;
	Thread settingsThread = null, callsThread = null, mmsThread = null,
			smsThread = null, simThread = null, legacyContactsThread = null,
			regularContactsThread = null;
	/**
	 * These flags feed getCategoryStatus. callsSettingsRunning is set for both the calls thread
	 * and the settings thread; it is cleared when the calls thread ends, or when the settings
	 * thread ends with no calls thread running.
	 */
	boolean contactsRunning = false, messagesRunning = false,
			mediaRunning = false, callsSettingsRunning = false;
	// Prefix of the exported file names
    String sessionId;

	/**
	 * Written by the MMS and SMS threads and read by extractMessages once both have been joined.
	 */
	int mmsCount = 0;
	int smsCount = 0;
	int attachmentCount = 0;
	/**
	 * Reset by extractMessages before the MMS and SMS threads start; set by either thread when its
	 * copy to the responder fails.
	 */
	boolean messagesCopyFailed;

	/**
	 * split drops trailing empty strings, so the default list ending in "," yields ten names,
	 * while "a,,b" still keeps an empty middle entry; Arrays.asList returns a fixed-size list
	 * backed by the split array.
	 */
	public final synchronized void setEnabledCategories(String categories) {
		enabledCategories = Arrays.asList(categories.split(","));
	}

	public final void setPercentageCallback(PercentageCallback percentageCallback) {
		this.percentageCallback = percentageCallback;
	}

	/**
	 * contactsExtractor starts null here; the public constructor builds it afterwards through
	 * instantiateContactExtractor, and extractContacts tries again later.
	 */
	private ExtractionEngine(String categories, Context context, Log log,
			ContactsExtractor contactsExtractor, MctMessagesUtil messagesUtil,
			ImageExtractor imageExtractor, VideoExtractor videoExtractor,
			MusicExtractor musicExtractor, DocumentsExtractor documentsExtractor) {
		setEnabledCategories(categories);

		this.context = context;
		this.log = log;
		this.contactsExtractor = null;
		this.imageExtractor = imageExtractor;
		this.videoExtractor = videoExtractor;
		this.musicExtractor = musicExtractor;
		this.documentsExtractor = documentsExtractor;
		this.messagesUtil = messagesUtil;

        vcfPath = this.context.getCacheDir().getAbsolutePath() + "/" + "contactVcards.vcf";
        cancelled = false;
        log.debug(logTag, "<init>");
        sessionId = UUID.randomUUID().toString();
	}

	public ExtractionEngine(Context context, Log log,
			MctMessagesUtil messagesUtil, String basePath,
			boolean readAggregrateContacts, boolean includeLegacy,
			List<String> excludedCategories) throws IOException {
		// The default list enables all ten categories that startExtraction weighs.
		this(
						"contacts.sync,photos.sync,videos.sync,music.sync,document.sync,calllogs.sync,messages.sync,settings.sync,wifi,wallpapers,",
				context, log, null, messagesUtil, new ImageExtractor(context,
						log), new VideoExtractor(context, basePath, log),
				new MusicExtractor(context, basePath, log),
				new DocumentsExtractor(context, log));
		this.aggregatedContacts = readAggregrateContacts;
		// It needs aggregatedContacts, which is set just above.
		instantiateContactExtractor();
		this.includeLegacy = includeLegacy;
		this.excludedCategories = (excludedCategories == null) ? new ArrayList<String>()
				: excludedCategories;
	}

	/**
	 * Builds the contacts extractor only while it is still null, so later calls keep an existing
	 * one. On API 23 and later a missing READ_CONTACTS grant leaves it null, which extractContacts
	 * reports as "denied:denied"; a SecurityException during construction installs the compatible
	 * extractor instead.
	 */
	private void instantiateContactExtractor() throws IOException {
		if (this.contactsExtractor == null) {
			log.debug(logTag,
					"instantiateContactExtractor try to instantiate extractor, mbAggregatedContact=%b",
					this.aggregatedContacts);
			try {
				boolean ready = true;
				// API 23 is Android 6.0, where runtime permissions apply; on earlier versions the
				// check is skipped.
				if (Build.VERSION.SDK_INT >= 23) {
					int hasReadContactPermission = ContextCompat
							.checkSelfPermission(this.context,
									Manifest.permission.READ_CONTACTS);
					if (hasReadContactPermission != PackageManager.PERMISSION_GRANTED) {
						ready = false;
					}
				}
				if (ready) {
					if (this.aggregatedContacts) {
						this.contactsExtractor = new AggregatedContactsExtractor(
								this.context, new ContactVcardImpl(this.context,
										R.xml.a));
					} else {
						this.contactsExtractor = new RawContactsExtractor(
								this.context, new ContactVcardImpl(
										this.context, false, R.xml.b, R.xml.a));
					}
				} else {
					log.warn(
							logTag,
							"instantiateContactExtractor Not ready to init Vox on Android M. Create compatible [empty] extractor");
					this.contactsExtractor = null;
				}
			}
			catch (SecurityException e) {
				log.warn(logTag,
						"instantiateContactExtractor Still Android M permissions denied!",
						e);
				// Fall back to a compatible extractor while permissions are still denied.
				this.contactsExtractor = new ContactsExtractorMarshmallowCompat(
						this.context);
			}
		}
	}

    /**
     * Narrows the running scan to what the given target OS can receive; the name is compared
     * without regard to case, and any OS other than ios or windows changes nothing. Threads for
     * messages, SMS, MMS, SIM contacts and calls are interrupted, and the media, messages and
     * calls threads are joined before the removals, so those threads have finished adding items.
     * If this caller is itself interrupted while joining, the removals still run.
     */
    public final void stopForOs(String os) {

        if (os.compareToIgnoreCase(SourceInfo.Os.ios.toString()) == 0) {
            setEnabledCategories("contacts.sync,photos.sync,videos.sync");

            log.i(logTag, "CONTENT-SCAN: Interrupting MMS thread");
            interruptThread(mmsThread);

            log.i(logTag, "CONTENT-SCAN: Interrupting SMS thread");
            interruptThread(smsThread);

            log.i(logTag, "CONTENT-SCAN: Interrupting SIM thread");
            interruptThread(simThread);

            log.i(logTag, "CONTENT-SCAN: Interrupting Messages thread");
            interruptThread(messagesThread);

            log.i(logTag, "CONTENT-SCAN: Interrupting Calls thread");
            interruptThread(callsThread);

            try {
                log.i(logTag, "CONTENT-SCAN: Checking if Media thread is finished");
                if (mediaThread != null) {
                    mediaThread.join();
                }

                log.i(logTag, "CONTENT-SCAN: Checking if Messages thread is finished");
                if (messagesThread != null) {
                    messagesThread.join();
                }

                log.i(logTag, "CONTENT-SCAN: Checking if Calls thread is finished");
                if (callsThread != null) {
                    callsThread.join();
                }

            } catch (InterruptedException e) {
                log.debug(logTag, "CONTENT-SCAN: ALL extraction thread was interrupted", e, new Object[0]);
            }

            items.removeStandardCategory("calllogs.sync");
            items.removeStandardCategory("sms.sync");
            items.removeStandardCategory("mms.sync");
            items.removeStandardCategory("messages.sync");
            items.removeStandardCategory("mms.sync.attachments");
            // Only the iOS branch removes media categories; for Windows music and documents stay.
            items.removeMediaCategory("music.sync");
            items.removeMediaCategory("document.sync");
        } else if (os.compareToIgnoreCase(SourceInfo.Os.windows.toString()) == 0) {
            setEnabledCategories("contacts.sync,photos.sync,videos.sync,music.sync,document.sync");

            log.i(logTag, "CONTENT-SCAN: Interrupting MMS thread");
            interruptThread(mmsThread);

            log.i(logTag, "CONTENT-SCAN: Interrupting SMS thread");
            interruptThread(smsThread);

            log.i(logTag, "CONTENT-SCAN: Interrupting SIM thread");
            interruptThread(simThread);

            log.i(logTag, "CONTENT-SCAN: Interrupting Messages thread");
            interruptThread(messagesThread);

            log.i(logTag, "CONTENT-SCAN: Interrupting Calls thread");
            interruptThread(callsThread);

            try {
                log.i(logTag, "CONTENT-SCAN: Checking if Media thread is finished");
                if (mediaThread != null) {
                    mediaThread.join();
                }

                log.i(logTag, "CONTENT-SCAN: Checking if Messages thread is finished");
                if (messagesThread != null) {
                    messagesThread.join();
                }

                log.i(logTag, "CONTENT-SCAN: Checking if Calls thread is finished");
                if (callsThread != null) {
                    callsThread.join();
                }

            } catch (InterruptedException e) {
                log.debug(logTag, "CONTENT-SCAN: ALL extraction thread was interrupted", e, new Object[0]);
            }

            items.removeStandardCategory("calllogs.sync");
            items.removeStandardCategory("sms.sync");
            items.removeStandardCategory("mms.sync");
            items.removeStandardCategory("messages.sync");
            items.removeStandardCategory("mms.sync.attachments");
        }
    }

    /**
     * Selected means listed in enabledCategories and not in excludedCategories, and a null
     * excluded list excludes nothing. With enabled "contacts.sync,wifi" and excluded ["wifi"],
     * only contacts.sync is selected.
     */
    private synchronized boolean isCategorySelected(String category) {
		return (this.enabledCategories.contains(category))
				&& ((this.excludedCategories == null) || (!this.excludedCategories.contains(category)));
	}

	public final ItemCollection getItems() {
		return this.items;
	}

	/**
	 * Null until the settings thread has run collectSettings.
	 */
	public final Settings getSettings() {
		return this.settings;
	}

	/**
	 * Runs on the caller's thread and returns only after the controller threads finish and the
	 * contacts flag clears, or once the wait is cancelled or interrupted. Progress starts at 0 on
	 * each run.
	 */
	public final void startExtraction(final ContentProgress progress) {
		this.progress = 0;
		totalWeight = 0;
        totalWeight += (isCategorySelected("videos.sync") ? 1 : 0);
        totalWeight += (isCategorySelected("photos.sync") ? 1 : 0);
        totalWeight += (isCategorySelected("music.sync") ? 1 : 0);
        totalWeight += (isCategorySelected("document.sync") ? 1 : 0);
        totalWeight += (isCategorySelected("contacts.sync") ? 2 : 0);
        totalWeight += (isCategorySelected("messages.sync") ? 2 : 0);
        totalWeight += (isCategorySelected("calllogs.sync") ? 1 : 0);
        totalWeight += (isCategorySelected("wallpapers")    ? 1 : 0);
        totalWeight += (isCategorySelected("wifi")          ? 1 : 0);
        totalWeight += (isCategorySelected("settings.sync") ? 1 : 0);
        // Contacts and messages weigh 2, and every other category weighs 1. With all ten selected,
        // totalWeight is 12 and percentStep is 99 / 12 = 8. With nothing selected, totalWeight is
        // 0 and percentStep is 0.
        percentStep = (totalWeight > 0) ? 99 / totalWeight : 0;
        // The contacts thread starts only when the category is selected and PermissionUtil reports
        // the contacts permissions held; otherwise the contacts status is written as denied right
        // away and contactsRunning is not set.
        if (isCategorySelected("contacts.sync") && PermissionUtil.hasPermissions(context, PermissionUtil$PermissionConstants.CONTACTS)) {
            contactsThread = new Thread(new ExtractionEngine$1(this, progress));
            contactsRunning = true;
            contactsThread.setPriority(Thread.MIN_PRIORITY);
            contactsThread.start();
        } else {
            OTGManager.writeContactsStatus("denied:denied".getBytes());
        }
        // The media thread starts unconditionally; extractMediaFiles skips each media category
        // that is not selected.
        mediaThread = new Thread(new ExtractionEngine$2(this, progress));
        mediaRunning = true;
        mediaThread.setPriority(Thread.MIN_PRIORITY);
        mediaThread.start();
        if (isCategorySelected("messages.sync") && PermissionUtil.hasPermissions(context, PermissionUtil$PermissionConstants.MESSAGES)) {
            messagesThread = new Thread(new ExtractionEngine$3(this, progress));
            messagesRunning = true;
            messagesThread.setPriority(Thread.MIN_PRIORITY);
            messagesThread.start();
        } else {
            // Whether messages are unselected or unpermitted, the three message items are recorded
            // with status "source_perm_denied" and count 0, and the messages status is written as
            // denied.
            if (items != null) {
                items.putStandardItem("mms.sync",
                        new Item("mms.sync", "", "source_perm_denied", 0, 0));
                items.putStandardItem("mms.sync.attachments",
                        new Item("mms.sync.attachments", "", "source_perm_denied", 0, 0));
                items.putStandardItem("sms.sync",
                        new Item("sms.sync", "", "source_perm_denied", 0, 0));
            }
            OTGManager.writeMessagesStatus("denied:denied".getBytes());
        }
        if (isCategorySelected("calllogs.sync")) {
            callsThread = new Thread(new ExtractionEngine$4(this, progress));
            callsSettingsRunning = true;
            callsThread.setPriority(Thread.MIN_PRIORITY);
            callsThread.start();
        }
        if (isCategorySelected("settings.sync")) {
            settingsThread = new Thread(new ExtractionEngine$5(this, progress));
            callsSettingsRunning = true;
            settingsThread.setPriority(Thread.MIN_PRIORITY);
            settingsThread.start();
        }
        log.i(logTag, "CONTENT-SCAN: All Extraction Controller Threads Started(1)");
        try {
            // mmsThread and smsThread are created inside extractMessages on the messages thread,
            // so here they may still be null and are skipped; joining messagesThread covers them
            // because extractMessages joins both before it finishes normally.
            log.i(logTag, "CONTENT-SCAN: Checking if Messages:mms thread is finished");
            if (mmsThread != null) {
                mmsThread.join();
            }
            log.i(logTag, "CONTENT-SCAN: Checking if Messages:sms thread is finished");
            if (smsThread != null) {
                smsThread.join();
            }
            log.i(logTag, "CONTENT-SCAN: Checking if Media thread is finished");
            if (mediaThread != null) {
                mediaThread.join();
            }
            log.i(logTag, "CONTENT-SCAN: Checking if Messages thread is finished");
            if (messagesThread != null) {
                messagesThread.join();
            }
            log.i(logTag, "CONTENT-SCAN: Checking if Calls thread is finished");
            if (callsThread != null) {
                callsThread.join();
            }
            log.i(logTag, "CONTENT-SCAN: Checking if Settings thread is finished");
            if (settingsThread != null) {
                settingsThread.join();
            }
            // The contacts thread may still be running, wait for it.
            log.i(logTag, "CONTENT-SCAN: (workaround) WAITING for Contacts thread to finish");
            // The contacts thread is not joined; the loop polls its flag every 500 ms and stops
            // once ExtractionEngine$1 clears contactsRunning, when cancelled is set, or when this
            // thread is interrupted during the sleep. If contacts never started, the flag is false
            // and the loop exits at once.
            while (!cancelled && (1 == getCategoryStatus("contacts.sync"))) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    break;
                }
            }

        } catch (InterruptedException e) {
            log.debug(logTag, "CONTENT-SCAN: ALL extraction thread was interrupted", e,
                    new Object[0]);
            cancelled = true;
            return;
        }
        log.i(logTag, "CONTENT-SCAN: All Extraction Controller Threads Ended(2)");

	}

	/**
	 * Sets cancelled before interrupting so the contacts wait in startExtraction stops within 500
	 * ms; threads are interrupted, not joined, so this returns at once. Extraction threads that
	 * reach a one-millisecond progress sleep while interrupted also set their extractor's cancel
	 * flag. Null fields, for threads never created, are skipped.
	 */
	public final void cancelExtraction() {
        cancelled = true;

        log.i(logTag, "CONTENT-SCAN: Interrupting MMS thread");
        interruptThread(mmsThread);

        log.i(logTag, "CONTENT-SCAN: Interrupting SMS thread");
        interruptThread(smsThread);

        log.i(logTag, "CONTENT-SCAN: Interrupting SIM thread");
        interruptThread(simThread);

        log.i(logTag, "CONTENT-SCAN: Interrupting LEG thread");
        interruptThread(legacyContactsThread);

        log.i(logTag, "CONTENT-SCAN: Interrupting EXT thread");
        interruptThread(regularContactsThread);

        log.i(logTag, "CONTENT-SCAN: Interrupting Contacts thread");
        interruptThread(contactsThread);

        log.i(logTag, "CONTENT-SCAN: Interrupting Media thread");
        interruptThread(mediaThread);

        log.i(logTag, "CONTENT-SCAN: Interrupting Messages thread");
        interruptThread(messagesThread);

        log.i(logTag, "CONTENT-SCAN: Interrupting Calls thread");
        interruptThread(callsThread);

        log.i(logTag, "CONTENT-SCAN: Interrupting Settings thread");
        interruptThread(settingsThread);


	}

	private static void interruptThread(Thread thread) {
		if (thread != null) {
			thread.interrupt();
		}

	}

	/**
	 * Called from several extraction threads under the engine lock. Each call adds percentStep to
	 * the total and reports it; with a step of 8, twelve calls report 8, 16, up to 96.
	 */
	final synchronized void advanceProgress() {
		this.progress += this.percentStep;

		if (this.percentageCallback != null) {
			this.percentageCallback.onPercentage(this.progress);
		}
	}

	/**
	 * Sums the four media extractors' counts; contacts, messages, call logs and settings are not
	 * counted. With 120 images, 5 videos, no music and 3 documents the result is 128.
	 */
	public final int getTotalItemCount() {
		int count = 0;

		if (this.imageExtractor != null) {
			count = this.imageExtractor.getCount();
		}

		if (this.videoExtractor != null) {
			count += this.videoExtractor.getCount();
		}

		if (this.musicExtractor != null) {
			count += this.musicExtractor.getCount();
		}

		if (this.documentsExtractor != null) {
			count += this.documentsExtractor.getCount();
		}

		return count;
	}

	/**
	 * Runs on the messages thread: writes the "scanning" status, exports MMS and SMS on two
	 * parallel threads and waits for both, then reports messages.sync complete with their summed
	 * count and writes the ready status. An interrupt during either join marks the scan cancelled
	 * and returns with no ready status.
	 */
	final void extractMessages(final ContentProgress progress) {
        log.i(logTag, "CONTENT-SCAN: messages extraction thread now starting");

		long start = System.currentTimeMillis();
		OTGManager.writeMessagesStatus("scanning".getBytes());
		// Reset before the threads start, so only a copy failure from this run can withhold the
		// ready status.
		messagesCopyFailed = false;

		mmsThread = new Thread(new ExtractionEngine$6(this, progress));
		smsThread = new Thread(new ExtractionEngine$7(this, progress));
        log.i(logTag, "CONTENT-SCAN: starting up the mms extraction thread");
		mmsThread.setPriority(Thread.MIN_PRIORITY);
		mmsThread.start();

        log.i(logTag, "CONTENT-SCAN: starting up the sms extraction thread");
		smsThread.setPriority(Thread.MIN_PRIORITY);
		smsThread.start();

		try {
			if (mmsThread != null) {
				mmsThread.join();
			}

			if (smsThread != null) {
				smsThread.join();
			}
		} catch (InterruptedException e) {
			this.log.debug(logTag, "messages extraction interrupted",
					new Object[] { e });
			this.cancelled = true;
			return;
		}

		// Thread.interrupted clears the flag as it checks it; an interrupt that arrived after the
		// joins skips the completion report and the status.
		if (!Thread.interrupted()) {
			progress.onCategoryComplete(
					"messages.sync",
					this.smsCount
							+ this.mmsCount);

			// The status lists the SMS file, the MMS file and the attachment zip, joined by
			// colons; when no attachments were zipped it is "ready:" then
			// sessionId+"sms.sync.json", sessionId+"mms.sync.json" and "none".
			String mmsUrl = "ready:"
					+ String.format(sessionId + "%s", "sms.sync.json");
			mmsUrl += ":";
			mmsUrl += String.format(sessionId + "%s", "mms.sync.json");
			mmsUrl += ":";
			if (this.attachmentCount > 0) {
				mmsUrl += String.format(sessionId + "%s",
						"mms.sync.attachments.zip");
			} else {
				mmsUrl += "none";
			}

			// A failed copy on either thread leaves the status at "scanning".
			if (!messagesCopyFailed) {
				OTGManager.writeMessagesStatus(mmsUrl.getBytes());
			}
			this.log.debug(logTag,
					"CONTENT-SCAN: messages extraction, c: %d, t: %d ms",
					Integer.valueOf(this.smsCount + this.mmsCount),
					Long.valueOf(System.currentTimeMillis() - start));
            log.i(logTag, "CONTENT-SCAN: messages extraction thread now ending");

		}

	}

	/**
	 * Runs on the calls thread. The item is recorded with the final count, the file is copied to
	 * the responder, and then "ready:<name>" is written. A failed copy is printed, and no ready
	 * status is written.
	 */
	final void extractCalls(final ContentProgress progress) {
        log.i(logTag, "CONTENT-SCAN: calls extraction thread now starting");

		long start = System.currentTimeMillis();
		final Result result = new Result(this.context);
		OTGManager.writeCallsStatus("scanning".getBytes());

		final File callLogFile = result.getFile("calllogs.sync");
		final File f = callLogFile;
		// The listener stores interim items with the running total; the count returned here is the
		// final one stored below.
		int count = this.messagesUtil.exportCallLogs(result,
				"calllogs.sync", new ExtractionEngine$8(this, progress, callLogFile));
		// Also clears the interrupt flag; when it was set, no item, copy or ready status follows
		// and the status stays "scanning".
		if (!Thread.interrupted()) {
			this.items.putStandardItem("calllogs.sync", new Item("calllogs.sync",
					f.getAbsolutePath(), "pending", f.length(), count));
			String startupUrl = String.format(this.sessionId + "%s",
					"calllogs.sync.json");
			try {
				OTGManager.copyToResponder(callLogFile,
						startupUrl);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}

			OTGManager.writeCallsStatus(("ready:" + startupUrl).getBytes());

			this.log.debug(logTag,
					"CONTENT-SCAN: calls extraction, c: %d, t: %d ms",
					Integer.valueOf(count),
					Long.valueOf(System.currentTimeMillis() - start));
            log.i(logTag, "CONTENT-SCAN: calls extraction thread now ending");

		}

	}

	/**
	 * Runs on the settings thread after collectSettings, whose Settings object reaches
	 * exportSettings through this.settings, so the wallpaper and Wi-Fi data must be gathered
	 * first. Follows the same sequence as extractCalls: "scanning", export, item, copy, then
	 * "ready:" with the file name, and a failed copy returns before the ready status.
	 */
	final void extractSettings(final ContentProgress progress) {
        log.i(logTag, "CONTENT-SCAN: settings extraction thread now starting");

		long start = System.currentTimeMillis();

		final Result result = new Result(this.context);
		OTGManager.writeSettingsStatus("scanning".getBytes());

		final File settingsFile = result.getFile("settings.sync");
		final File f = settingsFile;
		int count = this.messagesUtil.exportSettings(result,
				"settings.sync", new ExtractionEngine$9(this, progress, settingsFile),
				this.settings);
		// An interrupt noticed here skips recording, copying and the ready status, leaving
		// "scanning".
		if (!Thread.interrupted()) {
			this.items.putStandardItem("settings.sync", new Item("settings.sync",
					f.getAbsolutePath(), "pending", f.length(), count));

			String startUrl = String.format(this.sessionId + "%s",
					"settings.sync.json");
			System.out.println(logTag + " filenameStr = " + startUrl);
			try {
				OTGManager.copyToResponder(settingsFile,
						startUrl);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}

			OTGManager.writeSettingsStatus(("ready:" + startUrl).getBytes());

			this.log.debug(logTag,
					"CONTENT-SCAN: settings extraction, c: %d, t: %d ms",
					Integer.valueOf(count),
					Long.valueOf(System.currentTimeMillis() - start));
            log.i(logTag, "CONTENT-SCAN: settings extraction thread now ending");

        }

	}

	/**
	 * Runs on the contacts thread: ensures an extractor exists, then runs the SIM and regular
	 * passes, plus the legacy pass when includeLegacy is set, all in parallel against one contacts
	 * file entry, and waits for every one. The final item, any skipped count, the copy to the
	 * responder and the ready status follow only if no interrupt arrived.
	 */
	final void extractContacts(final ContentProgress progress) {
        log.i(logTag, "CONTENT-SCAN: contacts extraction thread now starting");

		final long start = System.currentTimeMillis();
		OTGManager.writeContactsStatus("scanning".getBytes());

		// Shared by all three passes' listeners as the highest progress step seen so far.
		final int[] p = { 0 };

		try {
			// Tried again here because permissions may have been granted since construction; an
			// existing extractor is kept, and a failure is only logged so the null check below
			// decides.
			instantiateContactExtractor();
		} catch (IOException e) {
			this.log
					.debug(logTag,
							"extractContacts instantiateContactExtractor exception ",
							e, new Object[0]);
		}

		// One output file for every pass; listeners use its path and current size for interim
		// items, and it is the file copied to the responder.
		final File f = new File(this.context.getCacheDir().getAbsolutePath()
				+ File.separator + RemoteStorageManager.contactsFile);
		if (this.contactsExtractor != null) {
			this.simThread = new Thread(new ExtractionEngine$10(this, progress, p, f), "SIMEXTRACTOR");
            log.i(logTag, "CONTENT-SCAN: starting up the contacts:sim extraction thread");
			this.simThread.setPriority(Thread.MIN_PRIORITY);
			this.simThread.start();
			if (this.includeLegacy) {
				this.legacyContactsThread = new Thread(new ExtractionEngine$11(this, p, f, progress), "LEGACYEXTRACTOR");
                log.i(logTag, "CONTENT-SCAN: starting up the contacts:legacy extraction thread");
				this.legacyContactsThread.setPriority(Thread.MIN_PRIORITY);
				this.legacyContactsThread.start();
			}

			this.regularContactsThread = new Thread(new ExtractionEngine$12(this, progress, p, f), "RegEXTRACTOR");
            log.i(logTag, "CONTENT-SCAN: starting up the contacts:regular extraction thread");
			this.regularContactsThread.setPriority(Thread.MIN_PRIORITY);
			this.regularContactsThread.start();
			try {
				if (this.simThread != null) {
					this.simThread.join();
				}
				if (this.legacyContactsThread != null) {
					this.legacyContactsThread.join();
				}
				if (this.regularContactsThread != null) {
					this.regularContactsThread.join();
				}
			} catch (InterruptedException e) {
				this.log.debug(logTag, "contacts extraction interrupted",
						new Object[] { e });
				this.cancelled = true;
				return;
			}
			if (Thread.interrupted()) {
				return;
			}
			// The final count comes from contactsExtractor.getCount(), not from the progress steps
			// the listeners stored.
			Item item = new Item("contacts.sync",
					f.getAbsolutePath(), "pending", f.length(),
					this.contactsExtractor.getCount());
			this.items.putStandardItem("contacts.sync", item);
			// Skipped contacts become a separate item with an empty path and size 0; with 4
			// skipped, that item counts 4.
			if (this.contactsExtractor.getSkippedCount() > 0) {
				this.log.debug(logTag,
						"CONTENT-SCAN: include %s category since ignored/skipped count=%d",
						new Object[] { "contacts.sync.nonTransferrable",
								Integer.valueOf(this.contactsExtractor.getSkippedCount()) });

				item = new Item("contacts.sync.nonTransferrable", "",
						"pending", 0L, this.contactsExtractor.getSkippedCount());

				this.items.putStandardItem("contacts.sync.nonTransferrable", item);
			}
			String startupUrl = String.format(this.sessionId + "%s",
					"contacts.sync.vcf");
			try {
				// A failed copy returns before the ready status, leaving "scanning".
				OTGManager.copyToResponder(f, startupUrl);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}

			OTGManager.writeContactsStatus(("ready:" + startupUrl).getBytes());
			this.log.debug(logTag,
					"CONTENT-SCAN: Contacts extraction, include legacy=%b, count=%d, time=%d ms",
					this.includeLegacy, this.contactsExtractor.getCount(),
					Long.valueOf(System.currentTimeMillis() - start));

		} else {
			this.log
					.i(logTag,
							"extractContacts unable to instantiate ContactExtractor");
			OTGManager.writeContactsStatus("denied:denied".getBytes());
		}
        log.i(logTag, "CONTENT-SCAN: contacts extraction thread now ending");

    }

	/**
	 * Runs on the settings thread before extractSettings. Each of the wallpaper and Wi-Fi
	 * collectors extracts only when its category is selected and then advances the overall
	 * percentage once, matching their weight of 1 each. The returned Settings carries the
	 * wallpaper and Wi-Fi results, with every other slot null.
	 */
	final Settings collectSettings(final ContentProgress progress) {
        log.i(logTag, "CONTENT-SCAN: settings extraction thread now starting");

		long start = System.currentTimeMillis();
		WallpaperIO wallpaperIO = new WallpaperIO(this.context);
		WifiIO wifiIO = new WifiIO(this.context, this.log);
		SettingsIO[] collectors = { wallpaperIO, wifiIO };
		for (SettingsIO io : collectors) {
			if (isCategorySelected(io.getCategory())) {
				io.extract(progress);

				advanceProgress();
			}
		}
		Settings settings = new Settings(null, null, null, null,
				wallpaperIO.getWallpaper(), null, null, wifiIO.getWifis());
		this.log.debug(logTag,
				"CONTENT-SCAN: settings extraction, t: %d ms", Long.valueOf(System.currentTimeMillis() - start));
        log.i(logTag, "CONTENT-SCAN: settings extraction thread now ending");

        return settings;
	}

	/**
	 * Adds one media item per file the extractor returns, keyed by the decimal text of the
	 * absolute path's hashCode, which may be negative. Unselected categories are skipped without
	 * calling the extractor.
	 */
	private void extractMediaFiles(final ContentProgress progress,
			MediaExtractor extractor) {
		if (isCategorySelected(extractor.getCategory())) {
			String category = extractor.getCategory();

			for (com.minonia.mct.sdk.transfer.File file : extractor.extract(
					new ExtractionEngine$13(this, progress, extractor.getCategory()))) {
				File f = new File(file.getPath());

				String canonicalPath = f.getAbsolutePath();

				// java.io.File reports length 0 and lastModified 0 for a missing file, giving size
				// 0 and a date at the epoch.
				Item item = new Item(String.valueOf(canonicalPath.hashCode()),
						canonicalPath, "", "pending", f.length(), new Date(
								f.lastModified()));

				this.items.addMediaItem(item, category);
			}
		}
	}

	/**
	 * Runs the image, video, music and document extractors one after another on the media thread,
	 * so the media categories fill in that order.
	 */
	final void extractMedia(ContentProgress progress) {
        log.i(logTag, "CONTENT-SCAN: media extraction thread now running");

		long start = System.currentTimeMillis();

		extractMediaFiles(progress, this.imageExtractor);
		extractMediaFiles(progress, this.videoExtractor);
		extractMediaFiles(progress, this.musicExtractor);
		extractMediaFiles(progress, this.documentsExtractor);
		this.log.debug(logTag,
				"CONTENT-SCAN: media extraction, t: %d ms", Long.valueOf(System.currentTimeMillis()- start));
        log.i(logTag, "CONTENT-SCAN: media extraction thread now ending");

    }

	public final String getVcfPath() {
		return this.vcfPath;
	}

	/**
	 * Set only by the legacy pass when it finishes, so it stays 0 unless includeLegacy was set.
	 */
	public final int getLegacySkippedCount() {
		return this.legacySkippedCount;
	}

	public final int getLegacyCount() {
		return this.legacyCount;
	}

	public final List<String> getExcludedCategories() {
		return this.excludedCategories;
	}

	/**
	 * Writes the OTG standard and media status files from the threads' state, built and written
	 * under one lock, so that the last status written is the newest.
	 */
	final void writeOtgStatus() {
		synchronized (OTGManager.class) {
			OTGManager.writeStandardItemsStatus(buildStandardPartialContentString().getBytes());
			OTGManager.writeMediaItemsStatus(buildPartialContentString().getBytes());
		}
	}

	/**
	 * Lists each media category, in the order getMediaCategories returns, as
	 * "category:count:status;" in one string; with 42 photos and 3 videos while media runs it
	 * gives "photos.sync:42:1;videos.sync:3:1;". With no categories the result is empty.
	 */
	final String buildPartialContentString() {
		String partialItemsStr = "";

		ItemCollection ourItems = this.items;
		if (ourItems == null) {
			this.log.debug(logTag,
					"buildPartialContentString : No partial collection");
		} else {
			Iterator<String> iterator = ourItems.getMediaCategories().iterator();
			while (iterator.hasNext()) {
				String cat = iterator.next();
				int count = ourItems.getMediaCount(cat);
				int status = getCategoryStatus(cat).intValue();

				partialItemsStr = partialItemsStr + cat + ":";
				partialItemsStr = partialItemsStr + count + ":";
				partialItemsStr = partialItemsStr + status + ";";
			}
			this.log.debug(logTag,
					"buildPartialContentString : partial collection  retrieved: "
							+ partialItemsStr);
		}

		return partialItemsStr;
	}

	/**
	 * Same format for the standard categories, with the count taken from each category's stored
	 * item; a finished contacts pass of 250 gives "contacts.sync:250:0;".
	 */
	final String buildStandardPartialContentString() {
        String partialItemsStr = "";

		ItemCollection ourItems = this.items;
		if (ourItems == null) {
			this.log.debug(logTag,
					"buildStandardPartialContentString : No partial collection");
		} else {
			Iterator<String> iterator = ourItems.getStandardCategories().iterator();
			while (iterator.hasNext()) {
				String cat = iterator.next();
				int count = ourItems.getItem(cat).getCount();
				int status = getCategoryStatus(cat).intValue();

				partialItemsStr = partialItemsStr + cat + ":";
				partialItemsStr = partialItemsStr + count + ":";
				partialItemsStr = partialItemsStr + status + ";";
			}
			this.log.debug(logTag,
					"buildStandardPartialContentString : partial collection  retrieved: "
							+ partialItemsStr);
		}
		return partialItemsStr;
	}

	/**
	 * Returns 1 while the controller thread behind the category is flagged as running and 0
	 * otherwise. Messages, sms, mms and attachments follow messagesRunning, the four media
	 * categories follow mediaRunning, and calllogs follows callsSettingsRunning; settings.sync,
	 * wifi, wallpapers, contacts.sync.nonTransferrable and any unknown name always give 0.
	 */
	public final Integer getCategoryStatus(String category) {
		if ((category.contentEquals("contacts.sync")) && this.contactsRunning) {
			return Integer.valueOf(1);
		}
		if ((category.contentEquals("messages.sync")) && this.messagesRunning) {
			return Integer.valueOf(1);
		}
		if ((category.contentEquals("sms.sync")) && this.messagesRunning) {
			return Integer.valueOf(1);
		}
		if ((category.contentEquals("mms.sync")) && this.messagesRunning) {
			return Integer.valueOf(1);
		}
		if ((category.contentEquals("mms.sync.attachments"))
				&& this.messagesRunning) {
			return Integer.valueOf(1);
		}
		if ((category.contentEquals("calllogs.sync")) && this.callsSettingsRunning) {
			return Integer.valueOf(1);
		}
		if ((category.contentEquals("videos.sync")) && this.mediaRunning) {
			return Integer.valueOf(1);
		}
		if ((category.contentEquals("photos.sync")) && this.mediaRunning) {
			return Integer.valueOf(1);
		}
		if ((category.contentEquals("music.sync")) && this.mediaRunning) {
			return Integer.valueOf(1);
		}
		if ((category.contentEquals("document.sync")) && this.mediaRunning) {
			return Integer.valueOf(1);
		}
		return Integer.valueOf(0);
	}

}

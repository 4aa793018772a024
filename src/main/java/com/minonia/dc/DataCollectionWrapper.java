package com.minonia.dc;

import com.minonia.p2p.containers.datacollector.DataCollection;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The app's data collection, one for the whole process: the records the screens write on this
 * phone, holding the other phone's collection once it is received.
 */
@Singleton
public class DataCollectionWrapper {

	private final DataCollection dataCollection = new DataCollection();
	/** The content (cloud) restore's own collection, apart from the phone-to-phone records. */
	private final DataCollection contentDataCollection = new DataCollection();

	@Inject
	public DataCollectionWrapper() {
	}

	public DataCollection getDataCollection() {
		return dataCollection;
	}

	public DataCollection getContentDataCollection() {
		return contentDataCollection;
	}

	public DataCollection getRemoteCollection() {
		return dataCollection.getRemoteCollection();
	}

	public void setRemoteCollection(final DataCollection remoteCollection) {
		dataCollection.setRemoteCollection(remoteCollection);
	}
}

/*
 * Checks how UpdateManager turns a carrier reply into a package response; parse feeds a reply and
 * saved details through parseData. A well-formed tracking XML gives the status code and events. A
 * failed fetch keeps the error return code while the saved details still give the status. A reply
 * that fails to parse falls back to the saved details or, with none saved, leaves no carrier data
 * and an error message.
 */
package com.galdalix.packagebuddy.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.galdalix.packagebuddy.utilities.PackageData;
import com.galdalix.packagebuddy.utilities.PackageResponse;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
	/**
	 * A two-event reply with status 1; the newer event comes first, and &amp; must come out as a
	 * plain ampersand.
	 */
	static final String XML = "<Tracking><Version>2.2</Version><Summary><StatusCode>1</StatusCode>"
			+ "<DeliveryDate>March 5, 2013</DeliveryDate><BGColor>#000000</BGColor></Summary>"
			+ "<Activity><Date>2013-03-02</Date><Time>14:30</Time><Event>Arrival Scan</Event>"
			+ "<City>Austin</City><State>TX</State></Activity>"
			+ "<Activity><Date>2013-03-01</Date><Time>09:05</Time><Event>Pickup &amp; Sort</Event>"
			+ "<City>Dallas</City><State>TX</State></Activity></Tracking>";

	private PackageResponse parse(String savedDetails, String reply) {
		Context ctx = RuntimeEnvironment.getApplication();
		PackageData p = new PackageData();
		p.setTracknum("T1Z999");
		p.setDetails(savedDetails);
		PackageResponse res = new PackageResponse();
		res.setPackageData(p);
		res.setResponse1(reply);
		UpdateManager.parseData(ctx, res);
		return res;
	}

	@Test
	public void trackingXmlGivesStatusAndEvents() {
		PackageResponse res = parse("", XML);

		assertEquals(1, res.getStatusCode());
		assertEquals(2, res.getCarrier1Data().getSize());
		// The date 2013-03-02 and time 14:30 come back as 03/02/2013 2:30 PM, after the event,
		// city and state.
		assertEquals("Arrival Scan - Austin, TX - 03/02/2013 2:30 PM", res.getCarrier1Data().getLatestStatus(0, 0));
		assertEquals("Pickup & Sort", res.getCarrier1Data().getEvent(1));
	}

	@Test
	public void failedFetchKeepsTheErrorCodeForTheRetryPass() {
		//Nothing listens on this port
		System.setProperty(NetworkManager.SERVER_PROPERTY, "http://127.0.0.1:1");
		Context ctx = RuntimeEnvironment.getApplication();
		// Reads the carrier list before the fetch that uses carrier ups.
		CarrierManager.readCarrierList(ctx);
		PackageData p = new PackageData();
		p.setTracknum("T1Z999");
		p.setCarrier("ups");
		p.setCarrierCode(1);
		p.setDetails(XML);
		PackageResponse res = new PackageResponse();
		res.setPackageData(p);

		UpdateManager.getPackageUpdate(ctx, res, true, true);

		assertEquals(UpdateManager.ERROR, res.getReturnCode());
		assertEquals(1, res.getStatusCode());
	}

	@Test
	public void badReplyFallsBackToSavedDetails() {
		// Only the colour is broken, so the saved XML still gives status 1.
		PackageResponse badColour = parse(XML, XML.replace("#000000", "blackish"));
		assertTrue(badColour.getErrorMessage().length() > 0);
		assertTrue(badColour.isUsingSavedData());
		assertEquals(1, badColour.getStatusCode());

		PackageResponse noXml = parse("", "failed to connect");
		assertNull(noXml.getCarrier1Data());
		assertTrue(noXml.getErrorMessage().length() > 0);
	}
}

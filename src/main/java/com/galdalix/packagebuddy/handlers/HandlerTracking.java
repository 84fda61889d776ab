/*
 * Parses one tracking XML document into a single ParsedTrackingData through SAX callbacks.
 * startElement clears the shared text buffer and raises the flag for the element just opened,
 * characters appends text to that buffer, and endElement passes the buffered text to setText and
 * then lowers the flag. setText uses the raised flags to send the text either into the data set's
 * summary fields or into per-activity locals, and each closing Activity copies those locals into
 * the data set. startDocument swaps in a fresh data set, so getParsedData returns only what the
 * latest parse produced.
 */
package com.galdalix.packagebuddy.handlers;

import com.galdalix.packagebuddy.parsers.ParsedTrackingData;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HandlerTracking extends DefaultHandler {

	/**
	 * Each in_ flag is true from an element's start tag to its end tag; setText reads them to
	 * decide where text goes. City, State, Zip and Country go to summary fields while Summary is
	 * open and to the activity locals while Activity is open, and to both if both are open.
	 */
	private boolean in_TrackActivity = false;
	private boolean in_TrackSummary = false;
	private boolean in_Time = false;
	private boolean in_Date = false;
	private boolean in_Event = false;
	private boolean in_City = false;
	private boolean in_State = false;
	private boolean in_Zip = false;
	private boolean in_Country = false;
	private boolean in_Lat = false;
	private boolean in_Lon = false;
	private boolean in_Class = false;
	private boolean in_Service = false;
	private boolean in_Weight = false;
	private boolean in_SignedBy = false;
	private boolean in_DeliveredAt = false;
	private boolean in_DeliveryDate = false;
	private boolean in_ShipDate = false;
	private boolean in_bgColor = false;
	private boolean in_titleTextColor = false;
	private boolean in_textColor = false;
	private boolean in_secTextColor = false;
	private boolean in_statusCode = false;
	/**
	 * Values of the Activity being read, reset to "" at each Activity start so that a child
	 * missing from one activity gives "" and not the previous activity's value.
	 */
	private String city = "";
	private String state = "";
	private String zip = "";
	private String country = "";
	private String lat = "";
	private String lon = "";
	private String time = "";
	private String date = "";
	private String event = "";
	
	/**
	 * Result object; startDocument replaces it, so a reused handler does not carry data over
	 * between documents.
	 */
	private ParsedTrackingData myParsedSet = new ParsedTrackingData();
	/**
	 * Text buffer shared by characters and endElement; it holds only the text received since the
	 * most recent start or end tag.
	 */
	private StringBuilder m_text = new StringBuilder();
	
    /** Returns the data that was parsed */
    public ParsedTrackingData getParsedData() {
		return myParsedSet;
	}

	@Override
    public void startDocument() throws SAXException {
		myParsedSet = new ParsedTrackingData();
    }

    @Override
    public void endDocument() throws SAXException {
        // Nothing to do
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
    	// Clearing here drops any text a parent element has before its first child, so the buffer
    	// at an end tag holds only that element's own text.
    	m_text.setLength(0);
    	if (localName.equals("Summary")){
    		in_TrackSummary = true;
    	} else if (localName.equals("Activity")) {
    		in_TrackActivity = true;
    		
    		// Start each activity from empty values so nothing leaks from the one before.
    		city = "";
    		state = "";
    		zip = "";
    		country = "";
    		lat = "";
    		lon = "";
    		time = "";
    		date = "";
    		event = "";
    		
    	} else if (localName.equals("Time")) {
    		in_Time = true;
    	} else if (localName.equals("Date")) {
    		in_Date = true;
    	} else if (localName.equals("Event")) {
    		in_Event = true;
    	} else if (localName.equals("City")) {
    		in_City = true;
    	} else if (localName.equals("State")) {
    		in_State = true;
    	} else if (localName.equals("Zip")) {
    		in_Zip = true;
    	} else if (localName.equals("Country")) {
    		in_Country = true;
    	} else if (localName.equals("Lat")) {
    		in_Lat = true;
    	} else if (localName.equals("Lon")) {
    		in_Lon = true;
    	} else if (localName.equals("Class")) {
    		in_Class = true;
    	} else if (localName.equals("Service")) {
    		in_Service = true;
    	} else if (localName.equals("Weight")) {
    		in_Weight = true;
    	} else if (localName.equals("SignedBy")) {
    		in_SignedBy = true;
    	} else if (localName.equals("DeliveredAt")) {
    		in_DeliveredAt = true;
    	} else if (localName.equals("DeliveryDate")) {
    		in_DeliveryDate = true;
    	} else if (localName.equals("ShipDate")) {
    		in_ShipDate = true;
    	} else if (localName.equals("BGColor")) {
    		in_bgColor = true;
    	} else if (localName.equals("TextColor")) {
    		in_textColor = true;
    	} else if (localName.equals("SecTextColor")) {
    		in_secTextColor = true;
    	} else if (localName.equals("TitleTextColor")) {
    		in_titleTextColor = true;
    	} else if (localName.equals("StatusCode")) {
    		in_statusCode = true;
    	}
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    	// Text is applied before the flag below is lowered, so setText still sees the closing
    	// element as open; with the order reversed, every value would be dropped.
    	setText(m_text.toString().toCharArray(), 0, m_text.length());
    	// Cleared so the parent's end tag does not see the child's text again. For
    	// <Activity><City>Foo</City></Activity>, "Foo" is used at </City>, and at </Activity> the
    	// buffer holds only the whitespace between the tags, which setText sends nowhere because
    	// no field flag is set.
    	m_text.setLength(0);
    	if (localName.equals("Summary")) {
    		in_TrackSummary = false;
    	} else if (localName.equals("Activity")) {
    		in_TrackActivity = false;
    		// finished activity, add data
    		myParsedSet.setCity(city);
			myParsedSet.setState(state);
			myParsedSet.setZip(zip);
			myParsedSet.setCountry(country);
			myParsedSet.setLat(lat);
			myParsedSet.setLon(lon);
			myParsedSet.setTime(time);
			myParsedSet.setDate(date);
			myParsedSet.setEvent(event);
		} else if (localName.equals("Time")) {
			in_Time = false;
		} else if (localName.equals("Date")) {
			in_Date = false;
		} else if (localName.equals("Event")) {
			in_Event = false;
		} else if (localName.equals("City")) {
			in_City = false;
		} else if (localName.equals("State")) {
			in_State = false;
		} else if (localName.equals("Zip")) {
			in_Zip = false;
		} else if (localName.equals("Country")) {
			in_Country = false;
		} else if (localName.equals("Lat")) {
			in_Lat = false;
		} else if (localName.equals("Lon")) {
			in_Lon = false;
		} else if (localName.equals("Class")) {
    		in_Class = false;
    	} else if (localName.equals("Service")) {
    		in_Service = false;
    	} else if (localName.equals("Weight")) {
    		in_Weight = false;
    	} else if (localName.equals("SignedBy")) {
    		in_SignedBy = false;
    	} else if (localName.equals("DeliveredAt")) {
    		in_DeliveredAt = false;
    	} else if (localName.equals("DeliveryDate")) {
    		in_DeliveryDate = false;
    	} else if (localName.equals("ShipDate")) {
    		in_ShipDate = false;
    	} else if (localName.equals("BGColor")){
    		in_bgColor = false;
    	} else if (localName.equals("TextColor")){
    		in_textColor = false;
    	} else if (localName.equals("SecTextColor")){
    		in_secTextColor = false;
    	} else if (localName.equals("TitleTextColor")){
    		in_titleTextColor = false;
    	} else if (localName.equals("StatusCode")){
    		in_statusCode = false;
    	}
    }

    /**
     * The parser may hand an element's text over in several chunks (e.g. around "&amp;"), so it is
     * collected here and used when the element ends.
     */
    @Override
    public void characters(char ch[], int start, int length) {
    	m_text.append(ch, start, length);
    }

    /**
     * Builds a new String from the same chars for each flag that is set. For example, inside
     * Summary, </Weight> with buffer "2.5" calls setWeight("2.5").
     */
    private void setText(char ch[], int start, int length) {
    	// Summary text fills the package-wide fields; location values here go to the SumCity,
    	// SumState, SumZip and SumCountry setters, kept apart from the activity locations.
    	if (in_TrackSummary == true) {
    		if (in_Weight) {
    			myParsedSet.setWeight(new String(ch, start, length));
    		}
    		if (in_Service) {
    			myParsedSet.setService(new String(ch, start, length));
    		}
    		if (in_Class) {
    			myParsedSet.setClass(new String(ch, start, length));
    		}
    		if (in_SignedBy) {
    			myParsedSet.setSignedBy(new String(ch, start, length));
    		}
    		if (in_DeliveredAt) {
    			myParsedSet.setDeliveredAt(new String(ch, start, length));
    		}
    		if (in_DeliveryDate) {
    			myParsedSet.setDeliveryDate(new String(ch, start, length));
    		}
    		if (in_ShipDate) {
    			myParsedSet.setShipDate(new String(ch, start, length));
    		}
    		if (in_City) {
    			myParsedSet.setSumCity(new String(ch, start, length));
    		}
    		if (in_State) {
    			myParsedSet.setSumState(new String(ch, start, length));
    		}
    		if (in_Zip) {
    			myParsedSet.setSumZip(new String(ch, start, length));
    		}
    		if (in_Country) {
    			myParsedSet.setSumCountry(new String(ch, start, length));
    		}
    		if (in_bgColor){
    			myParsedSet.setBackgroundColor(new String(ch, start, length));
    		}
    		if (in_textColor) {
    			myParsedSet.setTextColor(new String(ch, start, length));
    		}
    		if (in_secTextColor) {
    			myParsedSet.setSecTextColor(new String(ch, start, length));
    		}
    		if (in_titleTextColor) {
    			myParsedSet.setTitleTextColor(new String(ch, start, length));
    		}
    		if (in_statusCode) {
    			myParsedSet.setStatusCode(new String(ch, start, length));
    		}
    	}
    	// Lat, Lon, Time, Date and Event are read only inside an Activity.
    	if (in_TrackActivity == true) {
    		if (in_City) {
    			city = new String(ch, start, length);
    		}
    		if (in_State) {
    			state = new String(ch, start, length);
    		}
    		if (in_Zip) {
    			zip = new String(ch, start, length);
    		}
    		if (in_Country) {
    			country = new String(ch, start, length);
    		}
    		if (in_Lat) {
    			lat = new String(ch, start, length);
    		}
    		if (in_Lon) {
    			lon = new String(ch, start, length);
    		}
    		if (in_Time) {
    			time = new String(ch, start, length);
    		}
    		if (in_Date) {
    			date = new String(ch, start, length);
    		}
    		if (in_Event){
    			event = new String(ch, start, length);
    		}
    	}
    }

}

package com.galdalix.packagebuddy.handlers;

import com.galdalix.packagebuddy.parsers.ParsedMappingData;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

// Class to handle a data file parse
public class HandlerMapping extends DefaultHandler
{
    /**
     * True only between coordinates start and end tags.
     */
    private boolean         in_Coord        = false;
    
    // Instance of mapping data class
    private ParsedMappingData     myParsedSet = new ParsedMappingData();

    // Returns the parsed data structure
    public ParsedMappingData getParsedData()
    {
        return this.myParsedSet;
    }

    // Triggered on parse start
    @Override
    public void startDocument() throws SAXException
    {
        // init parsed data
        this.myParsedSet = new ParsedMappingData();
    } // End -- startDocument

    // on parse end
    @Override
    public void endDocument() throws SAXException
    {
    } // End -- endDocument

    // on xml start tag
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
    {
        if (localName.equals("coordinates"))
            in_Coord = true;
    } // End -- startElement

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
        if (localName.equals("coordinates"))
            in_Coord = false;
    } // End -- endElement

    @Override
    public void characters(char ch[], int start, int length)
    {
        if (in_Coord == true)
        {
            // Coordinates are given as "lon,lat,..."
            String line = new String(ch, start, length);
            // Text is "lon,lat,...", e.g. "-122.08,37.42,0" gives lon "-122.08" and lat "37.42".
            int subi = line.indexOf(",");
            int subi2 = line.indexOf(",", subi + 1);

            // Needs a non-empty lon and a second comma. Text of just "lon,lat" stores nothing. A
            // later match replaces an earlier one.
            if (subi > 0 && subi2 > 0)
            {
                String lat = line.substring(subi + 1, subi2);
                String lon = line.substring(0, subi);
                
                myParsedSet.setLon(lon);
                myParsedSet.setLat(lat);
            }
        } // End - if in_Coord
    } // End -- characters
} // End -- Class

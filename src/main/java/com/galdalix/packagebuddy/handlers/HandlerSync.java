/*
 * Reads a sync XML document into a ParsedSyncingData. A Package element builds one PackageData and
 * a Remove element another; each is created at its start tag and handed to the result at its end
 * tag through setPackage or setRemove. Text fields are gathered across character chunks in string
 * fields, which are reset at their start tag and written at their end tag. Carrier, status code,
 * receive and archive values are parsed in characters as each chunk arrives. in_package and
 * in_remove decide which object a value goes to.
 */
package com.galdalix.packagebuddy.handlers;

import com.galdalix.packagebuddy.parsers.ParsedSyncingData;
import com.galdalix.packagebuddy.utilities.Carrier;
import com.galdalix.packagebuddy.utilities.PackageData;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

// Class to handle a data file parse
public class HandlerSync extends DefaultHandler
{
    /**
     * in_package and in_remove tell whether a child element belongs to packageData or to
     * removeData.
     */
    private boolean         in_remove       = false;
    private boolean         in_tracknum     = false;
    private boolean         in_carrier      = false;
    private boolean         in_package      = false;
    private boolean         in_status       = false;
    private boolean         in_statusCode   = false;
    private boolean         in_description  = false;
    private boolean         in_details      = false;
    private boolean         in_receive      = false;
    private boolean         in_archive      = false;
    private boolean         in_hash         = false;

    /**
     * Text buffers, each emptied at its element's start tag and read at its end tag.
     */
    private String          details         = "";
    private String          tracknum        = "";
    private String          status          = "";
    private String          description     = "";
    private String          hash            = "";

    // Instance of package data class
    private PackageData     packageData;

    private PackageData     removeData;

    /**
     * Replaced in startDocument, so each parse starts with an empty result.
     */
    private ParsedSyncingData     myParsedSet     = new ParsedSyncingData();

    // Returns the parsed data structure
    public ParsedSyncingData getParsedData()
    {
        return this.myParsedSet;
    }

    // Triggered on parse start
    @Override
    public void startDocument() throws SAXException
    {
        // init parsed data
        this.myParsedSet = new ParsedSyncingData();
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
        if (localName.equals("Package"))
        {
            in_package = true;
            // Each Package gets a new object, so values from an earlier package do not carry over.
            packageData = new PackageData();
        }
        else if (localName.equals("Remove"))
        {
            in_remove = true;
            // Remove gets its own object, separate from packageData, so a Remove entry never
            // overwrites the package being built.
            removeData = new PackageData();
        }
        else if (localName.equals("Tracknum"))
        {
            tracknum = "";
            in_tracknum = true;
        }
        else if (localName.equals("Carrier"))
            in_carrier = true;
        else if (localName.equals("Status"))
        {
            status = "";
            in_status = true;
        }
        else if (localName.equals("StatusCode"))
            in_statusCode = true;
        else if (localName.equals("Description"))
        {
            description = "";
            in_description = true;
        }
        else if (localName.equals("Details"))
        {
            details = "";
            in_details = true;
        }
        else if (localName.equals("Receive"))
            in_receive = true;
        else if (localName.equals("Archive"))
            in_archive = true;
        else if (localName.equals("Hash"))
        {
            hash = "";
            in_hash = true;
        }
    } // End -- startElement

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
        if (localName.equals("Package"))
        {
            in_package = false;
            myParsedSet.setPackage(packageData);
        }
        else if (localName.equals("Remove"))
        {
            in_remove = false;
            myParsedSet.setRemove(removeData);
        }
        else if (localName.equals("Tracknum"))
        {
            // Package is checked first, and a Tracknum outside both containers is read and then
            // discarded. For example, a Tracknum of 1Z9 inside Remove sets removeData's number to
            // T1Z9.
            if (in_package == true)
                packageData.setTracknum("T" + tracknum);
            else if (in_remove == true)
                removeData.setTracknum("T" + tracknum);

            in_tracknum = false;
        }
        else if (localName.equals("Carrier"))
            in_carrier = false;
        else if (localName.equals("Status"))
        {
            // Status, Description, Details and Hash take effect only inside Package; a Remove
            // entry's are dropped.
            if (in_package == true)
                packageData.setStatus(status);
            in_status = false;
        }
        else if (localName.equals("StatusCode"))
            in_statusCode = false;
        else if (localName.equals("Description"))
        {
            if (in_package == true)
                packageData.setDescription(description);
            in_description = false;
        }
        else if (localName.equals("Details"))
        {
            if (in_package == true)
                packageData.setDetails(details);
            in_details = false;
        }
        else if (localName.equals("Receive"))
            in_receive = false;
        else if (localName.equals("Archive"))
            in_archive = false;
        else if (localName.equals("Hash"))
        {
            if (in_package == true)
                packageData.setHash(hash);
            in_hash = false;
        }
    } // End -- endElement

    /**
     * The first raised flag in this order wins. Carrier, StatusCode, Receive and Archive are
     * parsed from each chunk as it arrives, and Integer.parseInt throws NumberFormatException on
     * non-numeric text, which ends the parse. A Receive or Archive value above zero, such as 1,
     * gives true. Inside Remove, Carrier is applied only through the last branch.
     */
    @Override
    public void characters(char ch[], int start, int length)
    {
        // Text values may arrive in several chunks, so they are accumulated until the end tag
        if (in_tracknum == true)
            tracknum += new String(ch, start, length);
        else if (in_carrier == true && in_package == true)
            packageData.setCarrierCode(Carrier.getCarrierIndexByCode(new String(ch, start, length)));
        else if (in_status == true)
            status += new String(ch, start, length);
        else if (in_statusCode == true && in_package == true)
            packageData.setStatusCode(Integer.parseInt(new String(ch, start, length)));
        else if (in_description == true)
            description += new String(ch, start, length);
        else if (in_details == true)
            details += new String(ch, start, length);
        else if (in_receive == true && in_package == true)
            packageData.setRecieving(Integer.parseInt(new String(ch, start, length)) > 0 ? true : false);
        else if (in_archive == true && in_package == true)
            packageData.setArchived(Integer.parseInt(new String(ch, start, length)) > 0 ? true : false);
        else if (in_hash == true)
            hash += new String(ch, start, length);
        else if (in_carrier == true && in_remove == true)
            removeData.setCarrierCode(Carrier.getCarrierIndexByCode(new String(ch, start, length)));
    } // End -- characters
} // End -- Class

package com.galdalix.packagebuddy.handlers;

import com.galdalix.packagebuddy.parsers.ParsedMessageData;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

// Class to handle a data file parse
public class HandlerMessage extends DefaultHandler
{
    /**
     * One flag per element, set at its start tag and cleared at its end tag.
     */
    private boolean         in_userid       = false;
    private boolean         in_update       = false;
    private boolean         in_updatever    = false;
    private boolean         in_change       = false;
    private boolean         in_msgtarget    = false;
    private boolean         in_msgid        = false;
    private boolean         in_msgcontent   = false;
    
    // Instance of message data class
    private ParsedMessageData     myParsedSet = new ParsedMessageData();
    private StringBuilder         m_text      = new StringBuilder();

    // Returns the parsed data structure
    public ParsedMessageData getParsedData()
    {
        return this.myParsedSet;
    }

    // Triggered on parse start
    @Override
    public void startDocument() throws SAXException
    {
        // init parsed data
        this.myParsedSet = new ParsedMessageData();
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
        m_text.setLength(0);
        // Matches on localName, so the parser must report local names (namespace-aware); otherwise
        // no element matches.
        if (localName.equals("UserID"))
            this.in_userid = true;
        else if (localName.equals("Update"))
            this.in_update = true;
        else if (localName.equals("Version"))
            this.in_updatever = true;
        else if (localName.equals("Change"))
            this.in_change = true;
        else if (localName.equals("TargetID"))
            this.in_msgtarget = true;
        else if (localName.equals("MsgID"))
            this.in_msgid = true;
        else if (localName.equals("Content"))
            this.in_msgcontent = true;
    } // End -- startElement

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
        // An element with no text sets nothing, so an empty id or version is not parsed.
        if (m_text.length() > 0)
            setText(m_text.toString().toCharArray(), 0, m_text.length());
        m_text.setLength(0);
        if (localName.equals("UserID"))
            this.in_userid = false;
        else if (localName.equals("Update"))
            this.in_update = false;
        else if (localName.equals("Version"))
            this.in_updatever = false;
        else if (localName.equals("Change"))
            this.in_change = false;
        else if (localName.equals("TargetID"))
            this.in_msgtarget = false;
        else if (localName.equals("MsgID"))
            this.in_msgid = false;
        else if (localName.equals("Content"))
            this.in_msgcontent = false;
    } // End -- endElement

    /**
     * The parser may hand an element's text over in several chunks (e.g. around "&amp;" or a line
     * break), so it is collected here and used when the element ends.
     */
    @Override
    public void characters(char ch[], int start, int length)
    {
        m_text.append(ch, start, length);
    }

    private void setText(char ch[], int start, int length)
    {
        // At most one of these fields is written per element, and the first true flag in this
        // order wins.
        if (in_userid == true)
            myParsedSet.setId(new String(ch, start, length));
        else if (in_msgtarget == true)
            myParsedSet.setMsgTarget(new String(ch, start, length));
        else if (in_msgid == true)
            myParsedSet.setMsgId(new String(ch, start, length));
        else if (in_msgcontent == true)
            myParsedSet.setMsg(new String(ch, start, length));

        // Version and Change count only when nested inside Update. This check is separate from the
        // chain above, so it can run for the same element.
        if (in_update == true)
        {
            if (in_updatever == true)
                myParsedSet.setUpdateVer(new String(ch, start, length));
            else if (in_change == true)
                myParsedSet.setChanges(new String(ch, start, length));
        }
    } // End -- setText
} // End -- Class

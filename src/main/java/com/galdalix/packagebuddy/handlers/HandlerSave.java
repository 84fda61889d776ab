/*
 * Reads a saved XML file into a ParsedSaveData, either restoring settings and packages or only
 * importing packages, depending on loadSettings. Each known start tag raises one in_* flag and
 * characters collects the element's text in m_text. endElement first passes that text to setText
 * while the flag is still raised, then lowers the flag. setText maps the raised flag to a
 * preference key or a PackageData field. Package child elements fill the PackageData created at
 * the Package start tag, and that object is added to the result at the Package end tag.
 * getParsedData returns null until startDocument has run.
 */
package com.galdalix.packagebuddy.handlers;

import android.content.Context;

import com.galdalix.packagebuddy.managers.CarrierManager;
import com.galdalix.packagebuddy.parsers.ParsedSaveData;
import com.galdalix.packagebuddy.utilities.Carrier;
import com.galdalix.packagebuddy.utilities.PackageData;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

// Class to handle a data file parse
public class HandlerSave extends DefaultHandler
{
    /**
     * Set while inside Carriers. Each child element there is a carrier preference whose key is the
     * child's local name, held in carrier_pref between the child's start and end tags.
     */
    private boolean         in_carriers         = false;
    private String          carrier_pref        = "";

    /**
     * Settings flags are raised and lowered on every parse, but setText reads them only when
     * loadSettings is true.
     */
    private boolean         in_hour             = false;
    private boolean         in_date             = false;
    private boolean         in_refresh          = false;
    private boolean         in_refresh_color    = false;
    private boolean         in_send_rec         = false;
    private boolean         in_eta              = false;
    private boolean         in_text_size        = false;
    private boolean         in_sort_list        = false;
    private boolean         in_backup_method    = false;
    private boolean         in_backup_save      = false;
    private boolean         in_backup_time      = false;
    private boolean         in_updateInterval   = false;
    private boolean         in_syncInterval     = false;
    private boolean         in_archived_remove  = false; // delivered remove

    // notifications
    private boolean         in_status_notify    = false;
    private boolean         in_notify           = false;
    private boolean         in_notify_style     = false;
    private boolean         in_notify_sound     = false;
    private boolean         in_quiet_time       = false;
    private boolean         in_quiet_start      = false;
    private boolean         in_quiet_duration   = false;

    /**
     * Package field flags are applied whatever loadSettings is, and they write to packageData, so
     * these elements must appear inside a Package element.
     */
    private boolean         in_track_num        = false;
    private boolean         in_description      = false;
    private boolean         in_carrier_code     = false;
    private boolean         in_status           = false;
    private boolean         in_status_code      = false;
    private boolean         in_send_receive     = false;
    private boolean         in_archived         = false;
    private boolean         in_details          = false;
    private boolean         in_last_update      = false;

    // Instance of settings class
    private ParsedSaveData  myParsedSet;
    /**
     * Cleared at every start and end tag, so each call to setText sees only the text since the
     * previous tag.
     */
    private StringBuilder   m_text = new StringBuilder();

    private Context         context;

    /**
     * Holds the package currently being built; it is replaced at each Package start tag and stays
     * null until the first one.
     */
    private PackageData     packageData         = null;
    private boolean         loadSettings        = false; // setting load or package import
    /**
     * Holds the TrackingDetails text, which is reset at its start tag and handed to packageData at
     * its end tag.
     */
    private String          packageDetails      = "";

    // Constructor
    public HandlerSave(Context ctx, boolean loadSet)
    {
        // The context is kept for startDocument, which builds a fresh ParsedSaveData with it at
        // the start of every parse, so a handler reused for a second parse returns only the second
        // result.
        this.context = ctx;
        this.loadSettings = loadSet;
    }

    // Returns the parsed data structure
    public ParsedSaveData getParsedData()
    {
        return this.myParsedSet;
    }

    // Triggered on parse start
    @Override
    public void startDocument() throws SAXException
    {
        // init parsed data
        this.myParsedSet = new ParsedSaveData(context);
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
        // Clearing here drops any text between the previous tag and this one, such as indentation
        // before a child element.
        m_text.setLength(0);
        // This check comes before the Carriers test below, so the Carriers tag itself never
        // becomes carrier_pref; only its children do.
        if (in_carriers == true)
            carrier_pref = localName;

        if (localName.equals("HourFormat"))
        {
            in_hour = true;
        }
        else if (localName.equals("DateFormat"))
        {
            in_date = true;
        }
        else if (localName.equals("ShowLastRefreshed"))
        {
            in_refresh = true;
        }
        else if (localName.equals("LastRefreshColor"))
        {
            in_refresh_color = true;
        }
        else if (localName.equals("ShowSendReceiveArrow"))
        {
            in_send_rec = true;
        }
        else if (localName.equals("ShowETA"))
        {
            in_eta = true;
        }
        else if (localName.equals("TextSize"))
        {
            in_text_size = true;
        }
        else if (localName.equals("SortOption"))
        {
            in_sort_list = true;
        }
        else if (localName.equals("BackupMethod"))
        {
            in_backup_method = true;
        }
        else if (localName.equals("BackupSaveFile"))
        {
            in_backup_save = true;
        }
        else if (localName.equals("ArchivedDelivered"))
        {
            in_archived_remove = true;
        }
        else if (localName.equals("BackupInteval"))
        {
            in_backup_time = true;
        }
        else if (localName.equals("UpdateInterval"))
        {
            in_updateInterval = true;
        }
        else if (localName.equals("SyncInterval"))
        {
            in_syncInterval = true;
        }
        else if (localName.equals("NotifyStatus"))
        {
            in_status_notify = true;
        }
        else if (localName.equals("NotificationStyle"))
        {
            in_notify = true;
        }
        else if (localName.equals("NotificationAlertStyle"))
        {
            in_notify_style = true;
        }
        else if (localName.equals("NotificationSound"))
        {
            in_notify_sound = true;
        }
        else if (localName.equals("QuietTime"))
        {
            in_quiet_time = true;
        }
        else if (localName.equals("QuietTimeStart"))
        {
            in_quiet_start = true;
        }
        else if (localName.equals("QuietTimeDuration"))
        {
            in_quiet_duration = true;
        }
        else if (localName.equals("Carriers"))
        {
            // Children of Carriers are told apart only by name through carrier_pref, so they need
            // no entries of their own in this chain.
            in_carriers = true;
        }
        else if (localName.equals("Package"))
        {
            // Each Package gets a fresh object, so fields from one package never carry into the
            // next.
            packageData = new PackageData();
        }
        else if (localName.equals("TrackingNumber"))
        {
            in_track_num = true;
        }
        else if (localName.equals("Description"))
        {
            in_description = true;
        }
        else if (localName.equals("CarrierCode"))
        {
            in_carrier_code = true;
        }
        else if (localName.equals("Status"))
        {
            in_status = true;
        }
        else if (localName.equals("StatusCode"))
        {
            in_status_code = true;
        }
        else if (localName.equals("SendReceive"))
        {
            in_send_receive = true;
        }
        else if (localName.equals("Archived"))
        {
            in_archived = true;
        }
        else if (localName.equals("TrackingDetails"))
        {
            // Reset for each TrackingDetails so the previous package's details are not appended
            // to.
            packageDetails = "";
            in_details = true;
        }
        else if (localName.equals("LastUpdate"))
        {
            in_last_update = true;
        }
    } // End -- startElement

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
        // This runs before the flags are lowered, so setText still sees the flag of the element
        // now closing. For example, at the end of an HourFormat element holding 24, in_hour is
        // still true and hourPref receives "24".
        setText(m_text.toString().toCharArray(), 0, m_text.length());
        m_text.setLength(0);
        // Cleared after each child's text has been applied, so a later element cannot reuse the
        // previous carrier key.
        if (in_carriers == true)
            carrier_pref = "";

        if (localName.equals("HourFormat"))
        {
            in_hour = false;
        }
        else if (localName.equals("DateFormat"))
        {
            in_date = false;
        }
        else if (localName.equals("ShowLastRefreshed"))
        {
            in_refresh = false;
        }
        else if (localName.equals("LastRefreshColor"))
        {
            in_refresh_color = false;
        }
        else if (localName.equals("ShowSendReceiveArrow"))
        {
            in_send_rec = false;
        }
        else if (localName.equals("ShowETA"))
        {
            in_eta = false;
        }
        else if (localName.equals("TextSize"))
        {
            in_text_size = false;
        }
        else if (localName.equals("SortOption"))
        {
            in_sort_list = false;
        }
        else if (localName.equals("BackupMethod"))
        {
            in_backup_method = false;
        }
        else if (localName.equals("BackupSaveFile"))
        {
            in_backup_save = false;
        }
        else if (localName.equals("ArchivedDelivered"))
        {
            in_archived_remove = false;
        }
        else if (localName.equals("BackupInteval"))
        {
            in_backup_time = false;
        }
        else if (localName.equals("UpdateInterval"))
        {
            in_updateInterval = false;
        }
        else if (localName.equals("SyncInterval"))
        {
            in_syncInterval = false;
        }
        else if (localName.equals("NotifyStatus"))
        {
            in_status_notify = false;
        }
        else if (localName.equals("NotificationStyle"))
        {
            in_notify = false;
        }
        else if (localName.equals("NotificationAlertStyle"))
        {
            in_notify_style = false;
        }
        else if (localName.equals("NotificationSound"))
        {
            in_notify_sound = false;
        }
        else if (localName.equals("QuietTime"))
        {
            in_quiet_time = false;
        }
        else if (localName.equals("QuietTimeStart"))
        {
            in_quiet_start = false;
        }
        else if (localName.equals("QuietTimeDuration"))
        {
            in_quiet_duration = false;
        }
        else if (localName.equals("Carriers"))
        {
            // Lowering in_carriers here ends the mapping of element names to carrier keys for the
            // rest of the document.
            in_carriers = false;
        }
        else if (localName.equals("Package"))
        {
            // The object is added once all its children have set their fields. The next Package
            // start tag swaps in a new object, so the added one is not written again by this
            // handler.
            myParsedSet.addPackage(packageData);
        }
        else if (localName.equals("TrackingNumber"))
        {
            in_track_num = false;
        }
        else if (localName.equals("Description"))
        {
            in_description = false;
        }
        else if (localName.equals("CarrierCode"))
        {
            in_carrier_code = false;
        }
        else if (localName.equals("Status"))
        {
            in_status = false;
        }
        else if (localName.equals("StatusCode"))
        {
            in_status_code = false;
        }
        else if (localName.equals("SendReceive"))
        {
            in_send_receive = false;
        }
        else if (localName.equals("Archived"))
        {
            in_archived = false;
        }
        else if (localName.equals("TrackingDetails"))
        {
            // packageDetails holds the text that setText appended just above, so the full details
            // are stored in one call.
            packageData.setDetails(packageDetails);
            in_details = false;
        }
        else if (localName.equals("LastUpdate"))
        {
            in_last_update = false;
        }
    } // End -- endElement

    /**
     * The parser may hand an element's text over in several chunks, so it is collected here and
     * used when the element ends.
     */
    @Override
    public void characters(char ch[], int start, int length)
    {
        m_text.append(ch, start, length);
    }

    /**
     * Settings apply only when loadSettings is true, and among them the first raised flag in this
     * order wins. The package fields below form a separate chain that runs in both modes.
     */
    private void setText(char ch[], int start, int length)
    {
        if (loadSettings == true)
        {
            if (in_hour == true)
                myParsedSet.applyStringSetting("hourPref", new String(ch, start, length));
            else if (in_date == true)
                myParsedSet.applyStringSetting("datePref", new String(ch, start, length));
            else if (in_refresh == true)
                myParsedSet.applyBoolSetting("refreshPref", new String(ch, start, length));
            else if (in_refresh_color == true)
                myParsedSet.applyBoolSetting("refreshColorPref", new String(ch, start, length));
            else if (in_send_rec == true)
                myParsedSet.applyBoolSetting("sendRecPref", new String(ch, start, length));
            else if (in_eta == true)
                myParsedSet.applyBoolSetting("etaPref", new String(ch, start, length));
            else if (in_text_size == true)
                myParsedSet.applyBoolSetting("textSizePref", new String(ch, start, length));
            else if (in_sort_list == true)
                myParsedSet.applyIntSetting("sortListPref", new String(ch, start, length));
            else if (in_backup_method == true)
                myParsedSet.applyStringSetting("backupMethodPref", new String(ch, start, length));
            else if (in_backup_save == true)
                myParsedSet.applyStringSetting("backupSavePref", new String(ch, start, length));
            else if (in_backup_time == true)
                myParsedSet.applyStringSetting("backupTimePref", new String(ch, start, length));
            else if (in_updateInterval == true)
                myParsedSet.applyStringSetting("updateIntervalPref", new String(ch, start, length));
            else if (in_syncInterval == true)
                myParsedSet.applyStringSetting("syncIntervalPref", new String(ch, start, length));
            else if (in_archived_remove == true)
                myParsedSet.applyStringSetting("deliveredPref", new String(ch, start, length));
            else if (in_status_notify == true)
                myParsedSet.applyStringSetting("statusPref", new String(ch, start, length));
            else if (in_notify == true)
                myParsedSet.applyStringSetting("notifyPref", new String(ch, start, length));
            else if (in_notify_style == true)
                myParsedSet.applyStringSetting("notifyStylePref", new String(ch, start, length));
            else if (in_notify_sound == true)
                myParsedSet.applyStringSetting("notifySoundPref", new String(ch, start, length));
            else if (in_quiet_time == true)
                myParsedSet.applyBoolSetting("quietPref", new String(ch, start, length));
            else if (in_quiet_start == true)
                myParsedSet.applyStringSetting("quietStartPref", new String(ch, start, length));
            else if (in_quiet_duration == true)
                myParsedSet.applyStringSetting("quietEndPref", new String(ch, start, length));
            else if (in_carriers == true)
            {
                // The text goes to applyBoolSetting under the key taken from the element's own
                // name, so the set of carrier keys depends on the child tags in the file.
                String enable = new String(ch, start, length);
                myParsedSet.applyBoolSetting(carrier_pref, enable);
            }
        }

        // Stored tracking numbers get a "T" prefix, so 1Z999 becomes T1Z999. SendReceive and
        // Archived below count any value above zero as true: 1 gives true, and 0 or -1 gives
        // false.
        if (in_track_num == true)
            packageData.setTracknum("T" + new String(ch, start, length));
        else if (in_description == true)
            packageData.setDescription(new String(ch, start, length));
        else if (in_carrier_code == true)
        {
            String carrier = new String(ch, start, length);
            // Integer.parseInt throws NumberFormatException on empty or non-numeric text, which
            // ends the parse; the same holds for the other numeric fields below.
            packageData.setCarrierCode(Integer.parseInt(carrier));
            // The carrier string is then derived from the numeric code: Carrier.getCarrierIndex
            // turns the code into an index into CarrierManager.carrierData, and that entry's
            // getCode is stored.
            packageData.setCarrier(CarrierManager.carrierData[Carrier.getCarrierIndex(packageData.getCarrierCode())]
                    .getCode());
        }
        else if (in_status == true)
            packageData.setStatus(new String(ch, start, length));
        else if (in_status_code == true)
            packageData.setStatusCode(Integer.parseInt(new String(ch, start, length)));
        else if (in_send_receive == true)
            packageData.setRecieving(Integer.parseInt(new String(ch, start, length)) > 0 ? true : false);
        else if (in_archived == true)
            packageData.setArchived(Integer.parseInt(new String(ch, start, length)) > 0 ? true : false);
        else if (in_details == true)
            this.packageDetails += new String(ch, start, length);
        else if (in_last_update == true)
            packageData.setDTTM(Long.parseLong(new String(ch, start, length)));
    } // End -- characters
} // End -- Class

/*
 * Keeps the app's carrier catalogue in static state: a built-in array of Carrier entries, a map
 * from short id to Carrier and a map from short id to an ARGB color int. getCarrierList runs at
 * most once per CARRIER_CHECK_TIME unless told to ignore the interval. It asks
 * NetworkManager.getResponse for a checksum, fetches the full list only when that checksum differs
 * from the stored one, and saves it to a private file plus two preference values. readCarrierList
 * parses that file and replaces carrierData and the contents of both maps, so a download changes
 * nothing in memory until the file is read back. initCarriers fills the maps with defaults only
 * while they are null, and getCarrierListThread runs the download on a new thread and drops its
 * result.
 */
package com.galdalix.packagebuddy.managers;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.galdalix.packagebuddy.utilities.Carrier;
import com.galdalix.utilities.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Carrier manager class.  This class is responsible for retrieving and managing data for carriers.
 */
public class CarrierManager {

	/**
	 * Result codes of getCarrierList: zero on success, negative on failure. This same constant is
	 * also passed as the fifth argument of every hard-coded Carrier built with arguments in this
	 * class, so changing its value also changes what those entries receive.
	 */
	public static final int CARRIER_WRITE_FAIL = -1;
	/**
	 * Returned when the full-list response is null, empty or lacks the END_OF_TRANSMISSION marker;
	 * nothing is written then, and any file saved earlier stays in place for readCarrierList.
	 */
	public static final int CARRIER_RETRIEVE_FAIL = -2;
	/**
	 * Returned in two cases that callers cannot tell apart: the check interval has not yet passed,
	 * or the checksum response was missing, lacked its marker or matched the stored value.
	 */
	public static final int CARRIER_FAIL_TIME = -3;
	/**
	 * Returned only when the file was written and both preference values were committed without an
	 * exception.
	 */
	public static final int CARRIER_SUCCES = 0;
	
	public static final String AUTO_DETECT_PREF = "autodetectPref";
	public static final String CARRIER_PREF = "carrierPref";
	public static final String NONFAVORITE_CARRIER_PREF = "favCarrierPref";
	public static final String NEW_CARRIER_PREF = "newCarrierPref";
	/**
	 * Log tag passed to every Logger call in this class.
	 */
	private static final String TAG = "CarrierManager";
	/**
	 * Stores the last accepted checksum with the ":CHECKSUM" marker removed; getCarrierList reads
	 * it with an empty-string default before the first successful download.
	 */
	public static final String CARRIER_CHECKSUM_PREF = "carrierChecksumPref";
	/**
	 * Holds System.currentTimeMillis() from the last successful write. It is not updated when the
	 * checksum is unchanged or a step fails, so once the interval has passed each later call asks
	 * for the checksum again until a download succeeds.
	 */
	public static final String CARRIER_LAST_CHECK_PREF = "carrierLastCheckPref";
	
	/**
	 * One day in milliseconds: 24*60*60000 = 86,400,000, well inside the int limit of
	 * 2,147,483,647. It is compared against a long difference, so it is widened to long there.
	 */
	public static final int CARRIER_CHECK_TIME = 24*60*60000;
	
    /**
     * Each color is an ARGB int with alpha 0xFF, so each is fully opaque. Hex literals above
     * 0x7FFFFFFF are legal Java ints and come out negative, for example BLACK equals -16,777,216;
     * this is the same int form Color.parseColor returns, so file colors and these constants can
     * share one map.
     */
    public static final int BLACK = 0xFF000000;
    public static final int LIME_GREEN = 0xffc8f6a0;
    public static final int WHITE = 0xffffffff;
    public static final int PURPLE = 0xff472e90;
    public static final int YELLOW = 0xffffcc00;	
    public static final int GOLD = 0xffffdd30; 
    public static final int ORANGE = 0xfff26522; 
    public static final int RED = 0xffc80000;
    public static final int GREEN = 0xff7bc144;
    
    public static final int BLUE = 0xff003297; 
    public static final int DARK_BLUE = 0xff010066; 
    public static final int SEA_BLUE = 0xff5bc6e0; 
    public static final int GRAY = 0xffcccccc;
    public static final int IRON_RED = 0xff803333;
    public static final int DARK_RED = 0xff870000;
    public static final int DARK_GREEN = 0xff004300;
    public static final int DARK_ORANGE = 0xffc7400c;
    public static final int LIGHT_BLUE = 0xff6b9fc7;
    public static final int BROWN = 0xff6b4521;		
    public static final int LIGHT_PURPLE = 0xff5674b9;	
    
    /**
     * Short id to ARGB color. Null until initCarriers runs; after a successful readCarrierList it
     * holds only ids from the file whose color string parsed.
     */
    public static Map<String, Integer> MAP_COLORS = null;
    public static Map<String, Integer> MAP_ICONS = null;
    /**
     * Short id to Carrier, also null until initCarriers runs. The built-in entries here are
     * separate objects from those in carrierData, but after readCarrierList each enabled entry is
     * the very same object in both places, and disabled file entries are kept here though left out
     * of carrierData.
     */
    public static Map<String, Carrier> MAP_CARRIERS = null;
    
    /**
     * List of carriers supported by Package Buddy
     */
    public static Carrier[] carrierData = new Carrier[]{
    	 new Carrier(105, "A-1 International", "a1", "a1Pref", CARRIER_WRITE_FAIL,
        		 "http://www.aoneonline.com/pages/customers/getAzNumber.php?az_tracking_number=_trackID_"),
		 new Carrier(92, "Adrexo", "adrexo", "adrexoPref", CARRIER_WRITE_FAIL,
				 "https://www.moncolis.adrexo.fr/moncolis/pages/detailColis.aspx?numColis=_trackID_"),
		 new Carrier(20, "Aeronet", "aero", "aeroPref", CARRIER_WRITE_FAIL,
				 "http://www.aeronet.com/corporate/scr/tracking/tracking.aspx?HAWB=_trackID_&RefNum="),
		 new Carrier(79, "Air21", "air21", "air21Pref", CARRIER_WRITE_FAIL,
				 "http://www.af2100.com/tracking/nm_rdet.jsp?awb=_trackID_"),
		 new Carrier(46, "American Airlines Cargo", "aacargo", "aacargoPref", CARRIER_WRITE_FAIL,
				 "https://www.aacargo.com/shipping/track_detail.jhtml;jsessionid=EYFCYPRO3KL1SCSOQMXCFEQ?airlineCode=_trackAcn_&awbNumber=_trackRef_"),
		 new Carrier(125, "AmeriJet", "amerijet", "amerijetPref", CARRIER_WRITE_FAIL,
				 "https://www.amerijet.com/AirWayTrack.aspx?BillNos=_trackID_"),
		 new Carrier(106, "An Post", "anpost", "anpostPref", CARRIER_WRITE_FAIL,
				 "http://track.anpost.ie/track/track.asp?track=EP355547987IE&company=S&lettFrames=&qualifier=dsi&SenderNo=_trackID_"),
		 new Carrier(44, "Aramex", "aramex", "aramexPref", CARRIER_WRITE_FAIL,
				 "http://www.aramex.com/track_results_multiple.aspx?ShipmentNumber=_trackID_"),
		 new Carrier(124, "Argix Direct", "argix", "argixPref", CARRIER_WRITE_FAIL,
				 "http://ddu.argixdirect.com/Tracker.aspx?ID=_trackID_"),
		 new Carrier(102, "ATS Solutions", "ats", "atsPref", CARRIER_WRITE_FAIL,
				 "http://www.atssolutions.ca/quickTrackResult.aspx?ship=_trackID_"),
		 new Carrier(11, "Australia Post", "auspost", "auspostPref", CARRIER_WRITE_FAIL,
				 "http://auspost.com.au/track/track.html?id=_trackID_"),
		 new Carrier(43, "Australian Air Express", "ausair", "ausairPref", CARRIER_WRITE_FAIL,
				 "https://trackandtrace.aae.com.au/_trackID_"),
		 new Carrier(89, "bPost", "belginpost", "belginpostPref", CARRIER_WRITE_FAIL,
				 "http://www.bpost.be/etr/light/performSearch.do"),
		 new Carrier(68, "Belpost", "belpost", "belpostPref", CARRIER_WRITE_FAIL,
				 "http://search.belpost.by/"),
		 new Carrier(5, "Canada Post", "canadapost", "canadapostPref", CARRIER_WRITE_FAIL,
				 "http://www.canadapost.ca/cpotools/apps/track/personal/findByTrackNumber?trackingNumber=_trackID_"),
		 new Carrier(45, "CEVA", "ceva", "cevaPref", CARRIER_WRITE_FAIL,
				 "http://etracking.cevalogistics.com/eTrackResultsMulti.aspx?sv=_trackID_&st=All"),
		 new Carrier(93, "Chronopost", "chronopost", "chronopostPref", CARRIER_WRITE_FAIL,
				 "http://www.chronopost.fr/transport-express/livraison-colis/cache/bypass/pid/701"),
		 new Carrier(16, "City Link", "citylink", "citylinkPref", CARRIER_WRITE_FAIL,
				 "http://www.city-link.co.uk/pod/podfrm.php?JobNo=_trackID_"),
		 new Carrier(51, "Continental Cargo", "ccargo", "ccargoPref", CARRIER_WRITE_FAIL,
				 "http://cargo.cocargo.com/cargo/track/default.aspx?awb=_trackID_"),
		 new Carrier(64, "China Post", "chinapost", "chinapostPref", CARRIER_WRITE_FAIL,
				 "http://www.emsairmailtracking.com/chinapost.php?itemNo=_trackID_"),
		 new Carrier(40, "Colissimo", "colissimo", "colissimoPref", CARRIER_WRITE_FAIL,
				 "http://www.colissimo.fr/portail_colissimo/suivre.do?colispart=_trackID_"),
		 new Carrier(85, "Collect Plus", "collectplus", "collectplusPref", CARRIER_WRITE_FAIL,
				 "https://www.collectplus.co.uk/track/_trackID_"),
		 new Carrier(38, "Correios Brazil", "correiosbr", "correiosbrPref", CARRIER_WRITE_FAIL,
				 "http://websro.correios.com.br/sro_bin/txect01$.QueryList?P_LINGUA=001&P_TIPO=001&P_COD_UNI=_trackID_"),
		 new Carrier(39, "Correos Chile", "correoscl", "correosclPref", CARRIER_WRITE_FAIL,
				 "http://courier.correos.cl/Seguimiento/aspx/Default.aspx?envio=_trackID_"),
		 new Carrier(74, "Correos del Ecuador", "correosec", "correosecPref", CARRIER_WRITE_FAIL,
				 "http://ipsweb.correosdelecuador.com.ec/ipswebtracking/IPSWeb_item_events.asp?itemid=_trackID_&Submit=Enviar"),
		 new Carrier(47, "Correos Spain", "correoses", "correosesPref", CARRIER_WRITE_FAIL,
				 "http://www.correos.es/comun/localizador/track.asp?accion=LocalizaUno&numero=_trackID_&ecorreo=&numeros="),
		 new Carrier(41, "Courier Post (NZ)", "couriernz", "couriernzPref", CARRIER_WRITE_FAIL,
				 "http://www.track.courierpost.co.nz/search/_trackID_"),
		 new Carrier(62, "CTT Portugal", "cttportugal", "cttportugalPref", CARRIER_WRITE_FAIL,
				 "http://www2.ctt.pt/feapl_2poa/app/open/objectSearch/cttObjectSearch.jspx?objects=&showResults=true&pesqObjecto.objectoId=_trackID_"),
		 new Carrier(111, "Cyprus Post", "cypruspost", "cypruspostPref", CARRIER_WRITE_FAIL,
				 "http://ips.cypruspost.gov.cy/ipswebtrack/IPSWeb_item_events.asp?itemid=_trackID_"),
		 new Carrier(29, "DB Schenker", "db", "dbPref", CARRIER_WRITE_FAIL,
				 "http://www.dbschenkerusa.com/dynamic_frameset.html?data.node.id=21097&data.language.id=28&request.page_template.frame=dynamic_frameset&request.frame.url=/apps/Tracking/TrackResults.aspx&trackby=H&trackbyno=_trackID_"),
		 new Carrier(119, "DB Schenker Privpak", "dbprivpak", "dbprivpakPref", CARRIER_WRITE_FAIL,
				 "http://privpakportal.schenker.nu/trackandtrace/packagesearch.aspx?packageid=_trackID_&referenceid="),
		 new Carrier(31, "Delta Cargo", "delta", "deltaPref", CARRIER_WRITE_FAIL,
				 "https://www.deltacargo.com/dsse2.asp?opt=0&inacn=_trackAcn_&inref=_trackRef_"),
		 new Carrier(114, "Direct Freight Express", "directfreight", "directfreightPref", CARRIER_WRITE_FAIL,
				 "http://www.directfreight.com.au/coads/consignment-status.html?consignment_no=_trackID_&lookupType=0&submit=Submit"),
		 new Carrier(3, "DHL", "dhl", "dhlPref", CARRIER_WRITE_FAIL,
				 "http://www.dhl.com/publish/g0/en/eshipping/track.high.html?pageToInclude=RESULTS&type=trackindex&brand=DHL&AWB=_trackID_"),
		 new Carrier(36, "DHL ACG", "dhlacg", "dhlacgPref", CARRIER_WRITE_FAIL,
				 "https://aviationcargo.dhl.com/webedit/ACGTracking.asp?WebSite=US&page=Tracking&lang=EN&trace=_trackID_"),
		 new Carrier(108, "DHL Brazil", "dhlbr", "dhlbrPref", CARRIER_WRITE_FAIL,
				 "http://www.dhl.com.br/content/br/pt/express/rastreamento.shtml?brand=DHL&AWB=_trackID_%0D%0A"),
		 new Carrier(54, "DHL Canada", "dhlca", "dhlcaPref", CARRIER_WRITE_FAIL,
				 "http://www.dhl.ca/ca/wfTrackingStatus.aspx?PieceNumber=_trackID_"),
		 new Carrier(34, "DHL DE", "dhlde", "dhldePref", CARRIER_WRITE_FAIL,
				 "http://nolp.dhl.de/nextt-online-public/set_identcodes.do?lang=en&idc=_trackID_"),
		 new Carrier(35, "DHL GM", "dhlgm", "dhlgmPref", CARRIER_WRITE_FAIL,
				 "http://webtrack.dhlglobalmail.com/?trackingnumber=_trackID_"),
		 new Carrier(73, "DHL Poland", "dhlpl", "dhlplPref", CARRIER_WRITE_FAIL,
				 "http://www.dhl.com.pl/sledzenieprzesylkikrajowej/szukaj.aspx?m=0&sn=_trackID_"),
		 new Carrier(49, "DHL Same Day", "dhlsame", "dhlsamePref", CARRIER_WRITE_FAIL,
				 "http://www.skycourier.com/SkyTracking/Default.aspx?__VIEWSTATE=dDwyMDA3MjI0MjE0O3Q8O2w8aTw1Pjs%2BO2w8dDw7bDxpPDU%2BOz47bDx0PDtsPGk8Mz47PjtsPHQ8O2w8aTwwPjs%2BO2w8dDw7bDxpPDE%2BOz47bDx0PDtsPGk8MT47PjtsPHQ8cDw7cDxsPG9uRm9jdXM7PjtsPHRoaXMuc2VsZWN0KClcOzs%2BPj47Oz47Pj47Pj47Pj47Pj47Pj47Pj47bDxJbWFnZUJ1dHRvbjI7Pj55pMy8wwTY%2Bk2iokSofZmyVy7bPA%3D%3D&txtTicket=_trackID_&txtRef=&ddlSearch=Customer+Number&ImageButton2.x=13&ImageButton2.y=3"),
		 new Carrier(109, "DHL Spain", "dhles", "dhlesPref", CARRIER_WRITE_FAIL,
				 "http://www.dhl.es/services_es/seg_3dd/DD/ExpedicionDocument.aspx?expedicion=_trackID_&year="+Integer.toString(Calendar.getInstance().get(Calendar.YEAR)-1900)+"&lang=sp"),
		 new Carrier(86, "DHL Sweden", "dhlse", "dhlsePref", CARRIER_WRITE_FAIL,
				 "http://www.dhlmultishipping.se/customers/dhl/parcelevents_status.jsp?consignmentNo=_trackID_&lang=en"),
		 new Carrier(55, "DHL UK", "dhluk", "dhlukPref", CARRIER_WRITE_FAIL,
				 "http://track.dhl.co.uk/tracking/wrd/run/wt_xhistory_pw.execute?PCL_NO=_trackID_&PCL_INST=1&COLLDATE=&CNTRY=GB"),
		 new Carrier(9, "DPD", "dpd", "dpdPref", CARRIER_WRITE_FAIL,
				 "https://extranet.dpd.de/cgi-bin/delistrack?typ=1&lang=en&pknr=_trackID_&showMPSID=1&showRefNo=1"),
		 new Carrier(110, "DPD Ireland", "dpdie", "dpdiePref", CARRIER_WRITE_FAIL,
				 "http://www2.dpd.ie/Services/QuickTrack/tabid/222/ConsignmentID/_trackID_/Default.aspx"),
		 new Carrier(72, "DPD Poland", "dpdpl", "dpdplPref", CARRIER_WRITE_FAIL,
				 "http://www.dpd.com.pl/tracking.asp?p1=_trackID_&przycisk=Wyszukaj&ID_kat=3&ID=33&Mark=18"),
		 new Carrier(37, "DPD UK", "dpduk", "dpdukPref", CARRIER_WRITE_FAIL,
				 "http://www.dpd.co.uk/tracking/quicktrack.do?search.consignmentNumber=_trackID_&search.searchType=16&search.javascriptValidated=0"),
		 new Carrier(117, "Dynamex", "dynamex", "dynamexPref", CARRIER_WRITE_FAIL,
				 "http://www.dynamex.com/dynamex/tracking/track.jsp?id=106783&reference=_trackID_"),
		 new Carrier(90, "Empost", "empost", "empostPref", CARRIER_WRITE_FAIL,
				 "https://www.empostuae.com/NewCourierWebsite/UIPages/Tracking/TrackDetails.aspx?No=_trackID_"),
		 new Carrier(13, "EMS", "ems", "emsPref", CARRIER_WRITE_FAIL,
				 "http://www.ems-tracking.net/single-ems-tracking.php?number=_trackID_"),
		 new Carrier(7, "Ensenda", "ensenda", "ensendaPref", CARRIER_WRITE_FAIL,
				 "http://sdn.ensenda.com/action/track?trackingNumber=_trackID_"),
		 new Carrier(126, "Expeditors", "expeditors", "expeditorsPref", CARRIER_WRITE_FAIL,
				 "http://expo.expeditors.com/expo/SQGuest?SearchType=eventsSearch&reference=_trackID_"),
		 new Carrier(0, "FedEx", "fedex", "fedexPref", CARRIER_WRITE_FAIL,
				 "http://www.fedex.com/Tracking?language=english&cntry_code=us&tracknumbers=_trackID_"),
		 new Carrier(69, "FedEx UK", "fedexuk", "fedexukPref", CARRIER_WRITE_FAIL,
				 ""),
		 new Carrier(27, "Flyt Express", "flyt", "flytPref", CARRIER_WRITE_FAIL,
				 "http://www.flytexpress.com/ShowTraceInfo.aspx?orderid=_trackID_"),
		 new Carrier(30, "Forward Air", "forward", "forwardPref", CARRIER_WRITE_FAIL,
				 "http://www.forwardair.com/servlet/fwrd.unix.servlet.QuikTracServlet?ref1=_trackID_&handler=quikTrack&searchType=1&refNumberType=2"),
		 new Carrier(50, "GLS", "gls", "glsPref", CARRIER_WRITE_FAIL,
				 "http://www.gls-group.eu/276-I-PORTAL-WEB/content/GLS/FR01/EN/5004.htm?txtRefNo=_trackID_&txtAction=71000"),
		 new Carrier(17, "GSO", "gso", "gsoPref", CARRIER_WRITE_FAIL,
				 "http://www.gso.com/Tracking/trackshipment.aspx?trackingnumber=_trackID_"),
		 new Carrier(59, "HDNL", "hdnl", "hdnlPref", CARRIER_WRITE_FAIL,
				 "http://www.hdnl.co.uk/UPI-Tracking-Details/?upi=_trackID_"),
		 new Carrier(56, "Hermes", "hermes", "hermesPref", CARRIER_WRITE_FAIL,
				 "https://www.myhermes.de/wps/portal/PRIPS_DEU/SISYR?auftragsNummer=_trackID_"),
		 new Carrier(113, "Hermes UK", "hermesuk", "hermesukPref", CARRIER_WRITE_FAIL,
				 "https://www.hermes-europe.co.uk/tracker.html?trackingNumber=_trackID_&Postcode="),
		 new Carrier(12, "Hong Kong Post", "hongkongpost", "hongkongpostPref", CARRIER_WRITE_FAIL,
				 "http://app3.hongkongpost.com/CGI/mt/genresult.jsp?tracknbr=_trackID_"),
		 new Carrier(103, "i-parcel", "iparcel", "iparcelPref", CARRIER_WRITE_FAIL,
				 "http://www.i-parcel.com/secure/track.aspx?RadAJAXControlID=rap&__ASYNCPOST=true&__EVENTARGUMENT=&__EVENTTARGET=cmdTrack&__EVENTVALIDATION=%2FwEWBQLOrfCkCAKN18PNBwLqhPW1BAKE8%2F26DAKrt47KC4AXVv2jr1N%2BX2lWt8EQXE1JiKmhKSJ%2FkpJbZG0ruKWj&__VIEWSTATE=%2FwEPaA8FDzhjZTY2M2Y5OGUxNmEzNxgBBR5fX0NvbnRyb2xzUmVxdWlyZVBvc3RCYWNrS2V5X18WAQUCcmecwLc59LIZ14DjJrbZEK47WxjnSa3SnLOoHFcnotrF3Q%3D%3D&rg_ClientState=&rsm=rapPanel%7CcmdTrack&rsm_TSM=%3B%3BSystem.Web.Extensions%2C%20Version%3D4.0.0.0%2C%20Culture%3Dneutral%2C%20PublicKeyToken%3D31bf3856ad364e35%3Aen-US%3A1f68db6e-ab92-4c56-8744-13e09bf43565%3Aea597d4b%3Ab25378d2%3BTelerik.Web.UI%2C%20Version%3D2011.2.712.40%2C%20Culture%3Dneutral%2C%20PublicKeyToken%3D121fae78165ba3d4%3Aen-US%3Af9722142-3e1c-4803-86df-ecfc0d24f144%3A16e4e7cd%3Aed16cbdc%3Ab7778d6c%3A58366029%3Af7645509&txtEmail=&txtTrack=_trackID_&txtTrack_ClientState=%7B%22enabled%22%3Atrue%2C%22emptyMessage%22%3A%22Please%20enter%20a%20tracking%20number%22%7D&txtTrack_text=_trackID_"),
		 new Carrier(120, "Interlink Express", "interlink", "interlinkPref", CARRIER_WRITE_FAIL,
				 "http://www.interlinkexpress.com/tracking/quicktrack.do?search.consignmentNumber=_trackID_&search.searchType=16&search.javascriptValidated=0&appmode=guest"),
		 new Carrier(97, "Irish Post", "irishpost", "irishpostPref", CARRIER_WRITE_FAIL,
				 "http://track.anpost.ie/track/track.asp?track=_trackID_&company=L&lettFrames=&qualifier=dsi"),
		 new Carrier(18, "Israel Post", "israelpost", "israelpostPref", CARRIER_WRITE_FAIL,
				 "http://www.israelpost.co.il/itemtrace.nsf/trackandtrace?OpenAgent&lang=EN&location=http://www.israelpost.co.il/itemtrace.nsf/mainsearch?openform&itemcode=_trackID_"),
		 new Carrier(107, "Itella", "itella", "itellaPref", CARRIER_WRITE_FAIL,
				 "http://www.itella.fi/itemtracking/itella/search_by_shipment_id?lang=en&LOTUS_hae=Hae&LOTUS_side=1&ShipmentId=_trackID_&lang=en"),
		 new Carrier(76, "Japan Post", "japanems", "japanemsPref", CARRIER_WRITE_FAIL,
				 "http://tracking.post.japanpost.jp/service/singleSearch.do?searchKind=S004&locale=en&reqCodeNo1=_trackID_&x=21&y=10"),
		 new Carrier(53, "Korea Post", "korea", "koreaPref", CARRIER_WRITE_FAIL,
				 "http://service.epost.go.kr/trace.RetrieveEmsTraceEngTibco.postal?ems_gubun=E&POST_CODE=_trackID_"),
		 new Carrier(22, "Lasership", "laser", "laserPref", CARRIER_WRITE_FAIL,
				 "http://lasership.com/track.php?tracking=_trackID_&x=20&y=15"),
		 new Carrier(80, "LBC Express", "lbc", "lbcPref", CARRIER_WRITE_FAIL,
				 "http://corpsrv.teamlbc.com.ph/lbctrackandtrace/TrackAndTrace.aspx?trackno=_trackID_"),
		 new Carrier(71, "Luxembourg Post", "luxpost", "luxpostPref", CARRIER_WRITE_FAIL,
				 "http://www.trackandtrace.lu/homepage.htm?numero=_trackID_"),
		 new Carrier(75, "Magyar Posta", "magyar", "magyarPref", CARRIER_WRITE_FAIL,
				 "http://www.posta.hu/tracking#result?ids=_trackID_%0D%0A&ids=_trackID_%0D%0A"),
		 new Carrier(15, "Mail Express", "mailexpress", "mailexpressPref", CARRIER_WRITE_FAIL,
				 "https://tracking.mailexpress.biz/tracking.php?TrackingNumber=_trackID_"),
		 new Carrier(121, "Matkahuolto", "matkahuolto", "matkahuoltoPref", CARRIER_WRITE_FAIL,
				 "http://mhhkiweb1.matkahuolto.fi/scripts/loginetyleinen.wsc/002tapahtuma_new?language=3&spacketnum=_trackID_"),
		 new Carrier(81, "Metrowide Courier Express", "metrowide", "metrowidePref", CARRIER_WRITE_FAIL,
				 "http://metrowidecourier.com/track/track.php?tracker=_trackID_"),
		 new Carrier(91, "MRW ES", "mrw", "mrwPref", CARRIER_WRITE_FAIL,
				 "http://www.mrw.es/seguimiento_envios/MRW_historico_nacional.asp?enviament=_trackID_"),
		 new Carrier(57, "Newgistics", "newgistics", "newgisticsPref", CARRIER_WRITE_FAIL,
				 "http://tracking.smartlabel.com?TrackingValue=_trackID_"),
		 new Carrier(58, "OCS", "ocs", "ocsPref", CARRIER_WRITE_FAIL,
				 "https://webcsw.ocs.co.jp/csw/ECSWG0201R00003P.do?cwbno=_trackID_&new=true&submit.x=50&submit.y=14"),
		 new Carrier(77, "Old Dominion", "olddom", "olddomPref", CARRIER_WRITE_FAIL,
				 "http://www.odfl.com/trace/Trace.jsp?Type=P&action.x=5&action.y=4&pronum=_trackID_"),
		 new Carrier(14, "OnTrac", "ontrac", "ontracPref", CARRIER_WRITE_FAIL,
				 "https://www.ontrac.com/trackingres.asp?tracking_number=_trackID_%0D%0A&x=12&y=13"),
		 new Carrier(8, "Parcel Force", "parcelforce", "parcelforcePref", CARRIER_WRITE_FAIL,
				 "http://www.parcelforce.com/portal/pw/track?trackNumber=_trackID_"),
		 new Carrier(96, "Poczta Polska", "polish", "polishPref", CARRIER_WRITE_FAIL,
				 "http://sledzenie.poczta-polska.pl/"),
		 new Carrier(67, "PonyExpress Post", "ponyexpress", "ponyexpressPref", CARRIER_WRITE_FAIL,
				 "http://www.ponyexpress.ru/trace-en.php?trace_mode=1&trace1=_trackID_&trace2=&trace3=&trace4=&trace5=&trace6=&trace7=&trace8=&trace9=&trace10=&trace11=&trace12=&trace13=&trace14=&trace15=&trace16=&trace17=&trace18=&trace19=&trace20=&trace21=&trace22=&trace23=&trace24=&trace25=&trace_area=&trace_submit=Track"),
		 new Carrier(87, "Pos Indonesia", "indonesianpost", "indonesianpostPref", CARRIER_WRITE_FAIL,
				 "http://ems.posindonesia.co.id/emsview1.php?jk=PPLN&txtBarcode=_trackID_&submit=Search"),
		 new Carrier(116, "Pos Indonesia (Registered)", "posindonesia", "posindonesiaPref", CARRIER_WRITE_FAIL,
				 "http://ems.posindonesia.co.id/emsview1.php?jk=RLN&submit=Search&txtBarcode=_trackID_"),
		 new Carrier(118, "Pos Malaysia (Pos Daftar)", "posdaftar", "posdaftarPref", CARRIER_WRITE_FAIL,
				 "http://www.pos.com.my/pos/appl/service/on.asp?from=malaysia&noitem=_trackID_"),
		 new Carrier(88, "Pos Malaysia", "posmalaysia", "posmalaysiaPref", CARRIER_WRITE_FAIL,
				 "http://www.pos.com.my/pos/appl/service/sub_viewdetail.asp?parcelno=_trackID_"),
		 new Carrier(66, "Pos Laju", "poslaju", "poslajuPref", CARRIER_WRITE_FAIL,
				 "http://www.poslaju.com.my/emstrack/viewdetail.asp?parcelno=_trackID_"),
		 new Carrier(42, "Post Austria", "postat", "postatPref", CARRIER_WRITE_FAIL,
				 "http://www.post.at/tnt_query.php?pnum1=_trackID_"),
		 new Carrier(115, "Post NL", "postnl", "postnlPref", CARRIER_WRITE_FAIL,
				 "http://www.postnlpakketten.nl/klantenservice/tracktrace/basicsearch.aspx?lang=nl&B=3SHENM1683279&P="),
		 new Carrier(21, "Post Denmark", "postde", "postdePref", CARRIER_WRITE_FAIL,
				 "http://www.postdanmark.dk/tracktrace/TrackTrace.do?i_lang=INE&i_stregkode=_trackID_"),
		 new Carrier(10, "Posten.no", "postenno", "postennoPref", CARRIER_WRITE_FAIL,
				 "http://sporing.posten.no/sporing.html?q=_trackID_&lang=en"),
		 new Carrier(28, "Posten.se", "postense", "postensePref", CARRIER_WRITE_FAIL,
				 "http://www.posten.se/tracktrace/TrackConsignments_do.jsp?trackntraceAction=saveSearch&lang=SE&loginHandlerImplClass=se.posten.pse.framework.security.applicationImpl.tracktrace.LoginHandlerImpl&internalPageNumber=0&doNotShowInHistory=false&consignmentId=_trackID_"),
		 new Carrier(122, "PPL", "ppl", "pplPref", CARRIER_WRITE_FAIL,
				 "http://ppl.cz/main2.aspx?cls=Package&idSearch=_trackID_"),
		 new Carrier(60, "Prestige", "prestige", "prestigePref", CARRIER_WRITE_FAIL,
				 "http://www.prestigedelivery.com/TrackingHandler.ashx?trackingNumbers=_trackID_"),
		 new Carrier(19, "Purolator", "purolator", "purolatorPref", CARRIER_WRITE_FAIL,
				 "https://eshiponline.purolator.com/SHIPONLINE/Public/Track/TrackingDetails.aspx?pin=_trackID_"),
		 new Carrier(26, "Quick International", "quick", "quickPref", CARRIER_WRITE_FAIL,
				 "http://www.quickonline.com/cgi-bin/WebObjects/BOLSearch?bol=_trackID_"),
		 new Carrier(100, "R & L Carriers", "randl", "randlPref", CARRIER_WRITE_FAIL,
				 "http://www.rlcarriers.com/shiptrace2.asp?traceseek=PRO&TRACENUM=_trackID_&userid=&submit=Submit"),
		 new Carrier(4, "Royal Mail", "royalmail", "royalmailPref", CARRIER_WRITE_FAIL,
				 "http://track.royalmail.com/portal/rm/track?trackNumber=_trackID_&track.x=42&track.y=18"),
		 new Carrier(23, "Russian Post", "russia", "russiaPref", CARRIER_WRITE_FAIL,
				 "http://info.russianpost.ru/servlet/post_item?action=search&show_form=yes&barCode=_trackID_"),
		 new Carrier(83, "Saudi Post", "saudipost", "saudipostPref", CARRIER_WRITE_FAIL,
				 "http://www.sp.com.sa/English/Eservices/Pages/TrackandTrace.aspx?ShippingMethod=1&TrackingNumber=_trackID_&DetailedControl=Path_DisplayShipmentRequestData"),
		 new Carrier(84, "Servientrega", "servientrega", "servientregaPref", CARRIER_WRITE_FAIL,
				 "http://servientrega.com/RastreoContado/RastreoContado2.faces?idGuia=_trackID_&idPais=1"),
		 new Carrier(65, "Singapore Post", "singapore", "singaporePref", CARRIER_WRITE_FAIL,
				 "http://www.singpost.com.sg/ra/ra_article_detail_status_results.aspx?ranumber=_trackID_"),
		 new Carrier(94, "Southeast Freight", "sefreight", "sefreightPref", CARRIER_WRITE_FAIL,
				 "https://www.sefl.com/seflWebsite/servlet?GUID=&Submit=Go&Type=PN&ZipCode=00000&action=Tracing_Trace_by_pro&wantsToBeSecure=Y&RefNum=_trackID_"),
		 new Carrier(52, "Star Track Express", "startrack", "startrackPref", CARRIER_WRITE_FAIL,
				 "http://www2.startrackexpress.com.au/scripts/webtracktrace.dll/conget?q=cache:lfeIMR1cK0sJ:www.star-track.com.au/Track_Trace/TTMain.htm+star+track+express+tracking&cd=1&hl=en&ct=clnk&gl=us&ConDup=0&StartLabel=0&Direction=CURRENT&PrevConnote=&Connote=_trackID_"),
		 new Carrier(104, "Streamlite", "streamlite", "streamlitePref", CARRIER_WRITE_FAIL,
				 "https://tracking.mailexpress.biz/tracking.php?TrackingNumber=_trackID_"),
		 new Carrier(61, "Swiss Post", "swiss", "swissPref", CARRIER_WRITE_FAIL,
				 "http://www.post.ch/EasyTrack/submitParcelData.do?p_language=en&formattedParcelCodes=_trackID_&amp;directSearch=false&amp;VTI-GROUP=1"),
		 new Carrier(24, "Team Worldwide", "teamww", "teamwwPref", CARRIER_WRITE_FAIL,
				 "http://www.teamww.com/cgi-bin/track/trac.cgi?hbl=_trackID_&srn=&con=&Track.x=0&Track.y=0&Track=Track"),
		 new Carrier(6, "TNT", "tnt", "tntPref", CARRIER_WRITE_FAIL,
				 "http://www.tnt.com/webtracker/tracking.do?cons=_trackID_"),
		 new Carrier(63, "TNT Express Austraila", "tntau", "tntauPref", CARRIER_WRITE_FAIL,
				 "http://www.tntexpress.com.au/interaction/asps/Trackcon_tntau.asp?id=trackcon.asp&TextArea=_trackID_&trackType=con"),
		 new Carrier(123, "TNT Post NL", "tntpostnl", "tntpostnlPref", CARRIER_WRITE_FAIL,
				 "https://tracktrace.postnlpakketten.nl/search/searchbasic.aspx?lang=en&B=_trackID_&D=US"),
		 new Carrier(70, "TNT UK", "tntuk", "tntukPref", CARRIER_WRITE_FAIL,
				 "http://www.tnt.com/express/en_gb/site/home.html"),
		 new Carrier(101, "Toll IPEC", "toll", "tollPref", CARRIER_WRITE_FAIL,
				 "https://online.toll.com.au/trackandtrace/traceConsignments.do?consignments=_trackID_&financeImageFlag=N"),
		 new Carrier(127, "Tollpost", "tollpost", "tollpostPref", CARRIER_WRITE_FAIL,
				 "http://www.tollpost.no/wwwappl/send_foresp.epl?tab=use&ref_type=AVS%2CISN%2Ckolli_id&lang=en&ref=_trackID_&ServiceType=SOPS&t=service.use&"),
		 new Carrier(78, "Turkish Post", "turkey", "turkeyPref", CARRIER_WRITE_FAIL,
				 "http://www1.ptt.gov.tr/tr/interaktif/sonuc-yd.php"),
		 new Carrier(112, "UCS", "ucs", "ucsPref", CARRIER_WRITE_FAIL,
				 "http://ucsus.com/User/Tracking.asp?Method=Transit&TrackNumber=_trackID_"),
		 new Carrier(99, "UKMail", "ukmail", "ukmailPref", CARRIER_WRITE_FAIL,
				 "http://www.business-post.com/scripts/wsisa.dll/ws_quickpod.html?lc_SearchValue=_trackID_"),
		 new Carrier(25, "Ukrposhta", "ukraine", "ukrainePref", CARRIER_WRITE_FAIL,
				 "http://80.91.187.254:8080/servlet/SMCSearch2?barcode=_trackID_&lang=en"),
		 new Carrier(1, "UPS", "ups", "upsPref", CARRIER_WRITE_FAIL,
				 "http://wwwapps.ups.com/WebTracking/processInputRequest?sort_by=status&tracknums_displayed=1&TypeOfInquiryNumber=T&loc=en_US&InquiryNumber1=_trackID_&track.x=0&track.y=0"),
		 new Carrier(33, "UPS Air Cargo", "upsair", "upscargoPref", CARRIER_WRITE_FAIL,
				 "http://www.ups.com/actrack/track/submit?awbNum=_trackID_"),
		 new Carrier(32, "UPS Mail Innovations", "upsmi", "upsmiPref", CARRIER_WRITE_FAIL,
				 "http://www.ups-mi.net/packageID/packageid.aspx?pid=_trackID_"),
		 new Carrier(48, "UPS Supply Chain Solutions", "upsslns", "upsslnsPref", CARRIER_WRITE_FAIL,
				 "http://wwwapps.ups.com/WebTracking/processInputRequest?sort_by=status&tracknums_displayed=1&TypeOfInquiryNumber=T&loc=en_US&InquiryNumber1=_trackID_&track.x=0&track.y=0"),
		 new Carrier(2, "USPS", "usps", "uspsPref", CARRIER_WRITE_FAIL,
				 "https://tools.usps.com/go/TrackConfirmAction?qtc_tLabels1=_trackID_"),
		 new Carrier(82, "Xend", "xend", "xendPref", CARRIER_WRITE_FAIL,
				 "http://xend.com.ph/Tracker.aspx?waybill=_trackID_"),
		 new Carrier(98, "Yodel", "yodel", "yodelPref", CARRIER_WRITE_FAIL,
				 "http://parceltracking.yodel.co.uk/?upi=_trackID_"),
		 new Carrier(95, "YRC", "yrc", "yrcPref", CARRIER_WRITE_FAIL,
				 "https://my.yrc.com/dynamic/national/servlet?CONTROLLER=com.rdwy.ec.rextracking.http.controller.ProcessPublicTrackingController&type=0&pro0=_trackID_&submit=Go0"),
		 new Carrier(),
		 new Carrier(),
		 new Carrier()};
    
	
    
    /**
     * Retrieve carrier list dynamically on a background thread.
     */
    public static void getCarrierListThread(final Context c, final boolean ignore_time){
    	
    	// The anonymous Thread subclass captures the two final parameters and calls getCarrierList
    	// on the new thread; its int result is discarded, so this path tells the caller nothing
    	// about success or failure.
    	Thread t = new Thread(){
    		public void run(){
    			getCarrierList(c, ignore_time);
    		}
    	};
    	// start returns at once; the requests, the file write and the preference commits happen
    	// later on the new thread, and nothing here signals when they finish or calls
    	// readCarrierList afterwards.
    	t.start();
    }

    /**
     * Retrieve carrier list dynamically.
     */
    public static int getCarrierList(Context c, boolean ignore_time){

    	// The code starts as success and each failure branch overwrites it, so success comes back
    	// only when every check passed and the write and commits ran without an exception.
    	int code = CARRIER_SUCCES;
		
    	// Called before both requests below, so whatever it sets up is already in place when they
    	// are sent.
    	NetworkManager.startCookieManager(c);
    	
		FileOutputStream outputStream;
		// Must match the name readCarrierList opens; openFileOutput with MODE_PRIVATE puts the
		// file in app-private storage and replaces any earlier content.
		String FILENAME = "carrier_list.dat";
		
		Logger.d(TAG, "Attempting to Retrieve Carrier List");
		
		//Carrier detection.
		long last_check = PreferenceManager.getDefaultSharedPreferences(c).getLong(CarrierManager.CARRIER_LAST_CHECK_PREF, -1);
		
		// With no stored time the default is -1, so the difference is now plus one, far above
		// 86,400,000, and the first call always proceeds. Example: a last check at T and a call at
		// T plus 3,600,000 (one hour) gives 3,600,000, not above one day, so only ignore_time set
		// to true lets that call go on.
		if(ignore_time||System.currentTimeMillis()-last_check>CarrierManager.CARRIER_CHECK_TIME){

			//GEt checksum for new carrier config file
			String carrier_checksum = NetworkManager.getResponse(1, "carrier_config.php", "c=1", "GET", false);
			// An empty default stands for no checksum accepted yet.
			String old_checksum = PreferenceManager.getDefaultSharedPreferences(c).getString(CarrierManager.CARRIER_CHECKSUM_PREF, "");
			Logger.d(TAG, "Old Checksum: "+old_checksum+", New Checksum: "+carrier_checksum);
			
			// The download proceeds only when the checksum response exists, carries the
			// ":CHECKSUM" marker and, without it, differs from the stored value. If any of these
			// fails, the full list is not requested and the result is CARRIER_FAIL_TIME.
			if(carrier_checksum!=null&&carrier_checksum.contains(":CHECKSUM")&&!old_checksum.equals(carrier_checksum.replace(":CHECKSUM",""))){
				// Same endpoint without the c=1 parameter; the whole body is taken as the carrier
				// list and written as is.
				String carrier_data = NetworkManager.getResponse(1, "carrier_config.php", "", "GET", false);
				// END_OF_TRANSMISSION is required here because readCarrierList cuts the text at
				// its first occurrence and fails without it.
				if(carrier_data!=null&&!carrier_data.equals("")&&carrier_data.contains("END_OF_TRANSMISSION")){

					// Any exception from opening, writing or closing the file lands in the catch
					// below, before either preference value is touched.
					try{
						//Open Carrier file.
						outputStream = c.openFileOutput(FILENAME, Context.MODE_PRIVATE);
						// getBytes uses the platform default charset, the same one
						// ByteArrayOutputStream.toString uses when readCarrierList decodes the
						// file, so both sides agree on one device.
						outputStream.write(carrier_data.getBytes());
						outputStream.close();
						Logger.d(TAG, "Sucessfully received carrier file.");
						// The checksum is saved only after the file is written, so a failed write
						// keeps the old value and the next due call downloads again. Example: a
						// response of abc:CHECKSUM stores abc, and a later response of
						// abc:CHECKSUM then matches and skips the download.
						PreferenceManager.getDefaultSharedPreferences(c).edit().putString(CarrierManager.CARRIER_CHECKSUM_PREF, carrier_checksum.replace(":CHECKSUM","")).commit();
						// Starts a new interval only after a successful write; every other outcome
						// leaves the stored time as it was.
						PreferenceManager.getDefaultSharedPreferences(c).edit().putLong(CarrierManager.CARRIER_LAST_CHECK_PREF, System.currentTimeMillis()).commit();
					}catch(Exception e){
						Logger.e(TAG, "Error Writing to file", e);
						// Preferences stay unchanged, so the stored checksum still differs next
						// time and the download is retried.
						code = CARRIER_WRITE_FAIL;
					}
	
				}else{
					Logger.d(TAG, "Error retrieving carrier file.");
					// No file is written, so whatever list was saved before, if any, remains for
					// readCarrierList.
					code = CARRIER_RETRIEVE_FAIL;
				}
			}else{
				code = CARRIER_FAIL_TIME;
			}

		}else{
			// Neither request is sent when the interval has not passed and ignore_time is false.
			code = CARRIER_FAIL_TIME;
		}
		
		return code;
    }

    
    /**
     * Read carrier list from file.
     */
    public static void readCarrierList(Context c){
    	
		// Loads the file saved by getCarrierList into carrierData, MAP_CARRIERS and MAP_COLORS. A
		// failure while opening, reading or cutting the file leaves all three as they were; once
		// parsing starts, bad blocks are skipped one at a time and the rest still load. It
		// downloads nothing, so it shows only what the last successful getCarrierList wrote.
		Logger.d(TAG, "Loading carriers");
    	String FILENAME = "carrier_list.dat";
    	
    	// Makes sure both maps are non-null before the clear calls below; when no file exists yet
    	// it also leaves the built-in defaults in the maps.
    	initCarriers();
    	
    	//Read the carrier File.
    	String carrier_data = "";
		FileInputStream	inputStream;

		int bytesRead;
		// Bytes are gathered in chunks of up to 1024 and decoded only after the whole file is in
		// memory.
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream fileContent = new ByteArrayOutputStream();
		
		try {

			// Throws FileNotFoundException when no list has been saved yet; the outer catch logs
			// it and the built-in data stays in use.
			inputStream = c.openFileInput(FILENAME);
			
			// read returns -1 at end of stream; only the bytesRead bytes of each chunk are copied,
			// so a short last chunk adds no leftover bytes from the buffer.
			while ( (bytesRead = inputStream.read(buffer)) != -1){
				
			     fileContent.write(buffer, 0, bytesRead);
			     
			}
			// Decoded once at the end, so a character split between two reads stays whole.
			carrier_data = fileContent.toString();
			
			// Keeps the text before the first END_OF_TRANSMISSION. If the marker is missing,
			// indexOf gives -1 and substring throws, which the outer catch handles before either
			// map is cleared.
			carrier_data = carrier_data.substring(0, carrier_data.indexOf("END_OF_TRANSMISSION"));
			
			//SPlit block
	    	String[] block = carrier_data.split("%_%");
	    	// Counts enabled entries and doubles as the next free slot in temp_carriers.
	    	int carrier_count = 0;
	    	// Sized to the block count as an upper bound, since each block adds at most one entry;
	    	// unused tail slots stay null and are never copied.
	    	Carrier[] temp_carriers = new Carrier[block.length];

	    	// From here the maps hold only entries from the file. Because they are cleared rather
	    	// than set to null, a later initCarriers call does not bring the defaults back.
	    	MAP_CARRIERS.clear();
	    	MAP_COLORS.clear();
	    	
	    	// Blocks are walked in file order, which becomes the order of carrierData.
	    	for(int i = 0; i<block.length; i++){

				// Empty blocks are skipped, such as the one String.split yields before a leading
				// %_% separator; split itself already drops trailing empty strings.
				if(block[i].length()>0){
					// Each block has its own try, so a malformed block costs only that block.
					try {

						// Throws JSONException when the block is not a JSON object.
						JSONObject json = new JSONObject(block[i]);

						// Built before the enabled check so that disabled entries still reach the
						// maps below.
						Carrier c2 = new Carrier(json);
						
						// A missing isEnabled counts as enabled; false keeps the carrier out of
						// carrierData only. A value getBoolean cannot read throws and drops the
						// block from the list and both maps.
						if(!json.has("isEnabled")||json.getBoolean("isEnabled")){
							carrier_count++;
							// Incrementing first and storing at count minus one packs enabled
							// carriers in file order with no gaps. Example: blocks A enabled, B
							// disabled, C enabled give slot 0 = A, slot 1 = C and a count of 2.
							temp_carriers[carrier_count-1] = c2;
							
						}
						
						// Runs after the list insert, so a block without an id string throws here
						// and stays in carrierData while entering neither map. A repeated id
						// replaces the earlier map entry, while both objects stay in the list.
						MAP_CARRIERS.put(json.getString("id"), c2);
						// Color.parseColor throws IllegalArgumentException on a color string it
						// cannot read, and getString throws when color is absent; either way the
						// carrier is already in the list and MAP_CARRIERS, so it ends up with no
						// MAP_COLORS entry.
						MAP_COLORS.put(json.getString("id"), Color.parseColor(json.getString("color")));
						
					} catch (Exception e) {
						Logger.d(TAG, "Error reading JSON Object", e);
					}
				}
				
			}

			// The new array is sized to the enabled count plus three empty Carrier() entries at
			// the end. For example, 5 enabled carriers give a length of 8, with indices 5, 6 and 7
			// empty, like the built-in list, so the loops that skip the trailing blanks stop
			// at the same place.
			carrierData = new Carrier[carrier_count+3];
			
			// Copies only the filled prefix of temp_carriers, in the order the loop stored them.
			for(int i = 0; i<carrier_count; i++){
				carrierData[i] = temp_carriers[i];
			}

			carrierData[carrier_count] = new Carrier();
			carrierData[carrier_count+1] = new Carrier();
			carrierData[carrier_count+2] = new Carrier();

		}catch(Exception e){
			// Exceptions inside the loop are caught per block, so this handler only sees failures
			// from opening, reading or cutting the file, all of which happen before the maps are
			// cleared; carrierData then keeps its previous contents.
			Logger.e(TAG, "Error reading carrier list", e);
		}
		
    }
    
    
    /**
     * Method for initialization of MAP_COLORS and MAP_CARRIERS
     */
    public static void initCarriers(){
    	
        //INIT COLOR VALUES
        if(MAP_COLORS==null){
            // Fills each map with built-in defaults only while it is null, so repeated calls do
            // nothing and cannot undo what readCarrierList loaded. The two maps are checked
            // separately, so either can be built while the other already exists.
            MAP_COLORS = new HashMap<String, Integer>();
            
            // Keys are the same short strings the built-in Carrier entries pass as their third
            // argument, so a lookup by that string finds the color here.
            MAP_COLORS.put("a1",IRON_RED);
            MAP_COLORS.put("adrexo",PURPLE);
            MAP_COLORS.put("aero",BLUE);
            MAP_COLORS.put("air21",PURPLE);
            MAP_COLORS.put("aacargo",BLUE);
            MAP_COLORS.put("amerijet",BLUE);
            
            
            MAP_COLORS.put("anpost",DARK_GREEN);
            MAP_COLORS.put("aramex",DARK_RED);
            MAP_COLORS.put("argix",RED);
            MAP_COLORS.put("ats",BLUE);
            MAP_COLORS.put("auspost",DARK_RED);
            MAP_COLORS.put("ausair",LIGHT_PURPLE);
            MAP_COLORS.put("belginpost",DARK_RED);
            MAP_COLORS.put("belpost",BLUE);
            
            
            MAP_COLORS.put("canadapost",DARK_BLUE);
            MAP_COLORS.put("ceva",IRON_RED);
            MAP_COLORS.put("chronopost",BLUE);
            // The only default that uses LIME_GREEN.
            MAP_COLORS.put("citylink",LIME_GREEN);
            MAP_COLORS.put("ccargo",BLUE);
            
            
            MAP_COLORS.put("chinapost",DARK_GREEN);
            MAP_COLORS.put("colissimo",BLUE);
            MAP_COLORS.put("collectplus",DARK_ORANGE);
            MAP_COLORS.put("correiosbr",BLUE);
            MAP_COLORS.put("correoscl",BLUE);
            MAP_COLORS.put("correosec",BLUE);
            MAP_COLORS.put("correoses",YELLOW);
            MAP_COLORS.put("couriernz",GOLD);
            MAP_COLORS.put("cttportugal",RED);
            MAP_COLORS.put("cypruspost",BLUE);
            
            MAP_COLORS.put("db",BLUE);
            MAP_COLORS.put("dbprivpak",BLUE);
            MAP_COLORS.put("delta",BLUE);
            MAP_COLORS.put("directfreight",BLUE);
            
            
            // Eleven keys sharing one prefix all get YELLOW; a new key with that prefix needs its
            // own line, since nothing derives a color from a prefix.
            MAP_COLORS.put("dhl",YELLOW);
            MAP_COLORS.put("dhlacg",YELLOW);
            MAP_COLORS.put("dhlbr",YELLOW);
            MAP_COLORS.put("dhlca",YELLOW);
            MAP_COLORS.put("dhlde",YELLOW);
            MAP_COLORS.put("dhlgm",YELLOW);
            MAP_COLORS.put("dhlpl",YELLOW);
            MAP_COLORS.put("dhlsame",YELLOW);
            MAP_COLORS.put("dhles",YELLOW);
            MAP_COLORS.put("dhlse",YELLOW);
            MAP_COLORS.put("dhluk",YELLOW);
            
            // Four keys sharing one prefix, all DARK_RED.
            MAP_COLORS.put("dpd",DARK_RED);
            MAP_COLORS.put("dpdie",DARK_RED);
            MAP_COLORS.put("dpdpl",DARK_RED);
            MAP_COLORS.put("dpduk",DARK_RED);
            
            MAP_COLORS.put("dynamex",LIGHT_BLUE);
            MAP_COLORS.put("empost",RED);
            MAP_COLORS.put("ems",ORANGE);
            MAP_COLORS.put("ensenda",DARK_ORANGE);
            MAP_COLORS.put("expeditors",DARK_RED);
            MAP_COLORS.put("fedex",PURPLE);
            MAP_COLORS.put("fedexuk",PURPLE);
            MAP_COLORS.put("flyt",DARK_BLUE);
            MAP_COLORS.put("forward",BLUE);
            MAP_COLORS.put("gls",DARK_BLUE);
            MAP_COLORS.put("gso",DARK_GREEN);
            MAP_COLORS.put("hdnl",DARK_GREEN);
            
            MAP_COLORS.put("hermes",LIGHT_BLUE);
            MAP_COLORS.put("hermesuk",LIGHT_BLUE);
            MAP_COLORS.put("hongkongpost",DARK_BLUE);
            
            MAP_COLORS.put("iparcel",LIGHT_BLUE);
            MAP_COLORS.put("interlink",BLUE);
            MAP_COLORS.put("irishpost",GREEN);
            MAP_COLORS.put("israelpost",DARK_RED);
            MAP_COLORS.put("itella",BLUE);
            MAP_COLORS.put("japanems",RED);
            MAP_COLORS.put("korea",LIGHT_BLUE);
            MAP_COLORS.put("laser",DARK_RED);
            MAP_COLORS.put("lbc",DARK_RED);
            MAP_COLORS.put("luxpost",YELLOW);
            
            MAP_COLORS.put("magyar",DARK_GREEN);
            MAP_COLORS.put("mailexpress",BLUE);
            MAP_COLORS.put("matkahuolto",BLUE);
            MAP_COLORS.put("metrowide",DARK_BLUE);
            MAP_COLORS.put("mrw",BLUE);
            
            MAP_COLORS.put("newgistics",ORANGE);
            MAP_COLORS.put("ocs",DARK_BLUE);
            MAP_COLORS.put("olddom",DARK_GREEN);
            MAP_COLORS.put("ontrac",YELLOW);
            
            MAP_COLORS.put("parcelforce",DARK_RED);
            MAP_COLORS.put("polish",PURPLE);
            MAP_COLORS.put("ponyexpress",DARK_GREEN);
            
            MAP_COLORS.put("indonesianpost",BLUE);
            MAP_COLORS.put("posindonesia",DARK_BLUE);
            MAP_COLORS.put("posdaftar",RED);
            MAP_COLORS.put("posmalaysia",RED);
            MAP_COLORS.put("poslaju",GOLD);
            
            MAP_COLORS.put("postat",YELLOW);
            MAP_COLORS.put("postnl",BLUE);
            MAP_COLORS.put("postde",RED);
            MAP_COLORS.put("postenno",GREEN);
            MAP_COLORS.put("postense",LIGHT_PURPLE);
            
            MAP_COLORS.put("ppl",LIGHT_BLUE);
            MAP_COLORS.put("prestige",LIGHT_BLUE);
            
            MAP_COLORS.put("purolator",DARK_RED);
            MAP_COLORS.put("quick",DARK_RED);
            
            MAP_COLORS.put("randl",DARK_GREEN);
            MAP_COLORS.put("royalmail",DARK_RED);
            MAP_COLORS.put("russia",LIGHT_BLUE);
            
            MAP_COLORS.put("saudipost",DARK_GREEN);
            MAP_COLORS.put("servientrega",DARK_GREEN);
            MAP_COLORS.put("singapore",RED);
            
            MAP_COLORS.put("sefreight",DARK_RED);
            MAP_COLORS.put("startrack",BLUE);
            MAP_COLORS.put("streamlite",LIGHT_BLUE);
            MAP_COLORS.put("swiss",YELLOW);
            
            
            MAP_COLORS.put("teamww",DARK_BLUE);
            // Four keys sharing one prefix, all ORANGE.
            MAP_COLORS.put("tnt",ORANGE);
            MAP_COLORS.put("tntau",ORANGE);
            MAP_COLORS.put("tntpostnl",ORANGE);
            MAP_COLORS.put("tntuk",ORANGE);
            MAP_COLORS.put("toll",DARK_GREEN);
            MAP_COLORS.put("tollpost",BLUE);
            MAP_COLORS.put("turkey",BLUE);
            
            
            MAP_COLORS.put("ucs",DARK_BLUE);
            MAP_COLORS.put("ukmail",DARK_BLUE);
            MAP_COLORS.put("ukraine",RED);
            // Four keys sharing one prefix, all BROWN.
            MAP_COLORS.put("ups",BROWN);
            MAP_COLORS.put("upsair",BROWN);
            MAP_COLORS.put("upsmi",BROWN);
            MAP_COLORS.put("upsslns",BROWN);
            MAP_COLORS.put("usps",BLUE);
            // The only default that uses SEA_BLUE.
            MAP_COLORS.put("xend",SEA_BLUE);
            MAP_COLORS.put("yodel",DARK_GREEN);
            // Last default color; a carrier added to the built-in list without a line here has no
            // MAP_COLORS entry until a file supplies one.
            MAP_COLORS.put("yrc",BLUE);
            
         
        }
        
        // Checked independently of MAP_COLORS, so this map is built even when colors were already
        // present.
        if(MAP_CARRIERS==null){
        	
        	// Builds a second set of Carrier objects, separate from those in carrierData, so
        	// editing one list does not change the other and both must be edited together. Each
        	// put uses the same string as the key and as the third constructor argument.
        	MAP_CARRIERS = new HashMap<String, Carrier>();
        	
        	// Most templates carry the _trackID_ token; two carry _trackAcn_ and _trackRef_
        	// instead, and a few carry no token at all.
        	MAP_CARRIERS.put("a1", 
       			 new Carrier(105, "A-1 International", "a1", "a1Pref", CARRIER_WRITE_FAIL,
	        			 "http://www.aoneonline.com/pages/customers/getAzNumber.php?az_tracking_number=_trackID_"));
       		MAP_CARRIERS.put("adrexo",
       			 new Carrier(92, "Adrexo", "adrexo", "adrexoPref", CARRIER_WRITE_FAIL,
       					 "https://www.moncolis.adrexo.fr/moncolis/pages/detailColis.aspx?numColis=_trackID_"));
       		MAP_CARRIERS.put("aero",
       			 new Carrier(20, "Aeronet", "aero", "aeroPref", CARRIER_WRITE_FAIL,
       					 "http://www.aeronet.com/corporate/scr/tracking/tracking.aspx?HAWB=_trackID_&RefNum="));
       		MAP_CARRIERS.put("air21",
       			 new Carrier(79, "Air21", "air21", "air21Pref", CARRIER_WRITE_FAIL,
       					 "http://www.af2100.com/tracking/nm_rdet.jsp?awb=_trackID_"));
       		// This template has no _trackID_ token; it carries _trackAcn_ and _trackRef_ instead.
       		MAP_CARRIERS.put("aacargo",
       			 new Carrier(46, "American Airlines Cargo", "aacargo", "aacargoPref", CARRIER_WRITE_FAIL,
       					 "https://www.aacargo.com/shipping/track_detail.jhtml;jsessionid=EYFCYPRO3KL1SCSOQMXCFEQ?airlineCode=_trackAcn_&awbNumber=_trackRef_"));
       		MAP_CARRIERS.put("amerijet",
       			 new Carrier(125, "AmeriJet", "amerijet", "amerijetPref", CARRIER_WRITE_FAIL,
       					 "https://www.amerijet.com/AirWayTrack.aspx?BillNos=_trackID_"));
       		MAP_CARRIERS.put("anpost",
       			 new Carrier(106, "An Post", "anpost", "anpostPref", CARRIER_WRITE_FAIL,
       					 "http://track.anpost.ie/track/track.asp?track=EP355547987IE&company=S&lettFrames=&qualifier=dsi&SenderNo=_trackID_"));
       		MAP_CARRIERS.put("aramex",
       			 new Carrier(44, "Aramex", "aramex", "aramexPref", CARRIER_WRITE_FAIL,
       					 "http://www.aramex.com/track_results_multiple.aspx?ShipmentNumber=_trackID_"));
       		MAP_CARRIERS.put("argix",
       			 new Carrier(124, "Argix Direct", "argix", "argixPref", CARRIER_WRITE_FAIL,
       					 "http://ddu.argixdirect.com/Tracker.aspx?ID=_trackID_"));
       		MAP_CARRIERS.put("ats",
       			 new Carrier(102, "ATS Solutions", "ats", "atsPref", CARRIER_WRITE_FAIL,
       					 "http://www.atssolutions.ca/quickTrackResult.aspx?ship=_trackID_"));
       		MAP_CARRIERS.put("auspost",
       			 new Carrier(11, "Australia Post", "auspost", "auspostPref", CARRIER_WRITE_FAIL,
       					 "http://auspost.com.au/track/track.html?id=_trackID_"));
       		MAP_CARRIERS.put("ausair",
       			 new Carrier(43, "Australian Air Express", "ausair", "ausairPref", CARRIER_WRITE_FAIL,
       					 "https://trackandtrace.aae.com.au/_trackID_"));
       		// This template carries no token of any kind.
       		MAP_CARRIERS.put("belginpost",
       			 new Carrier(89, "bPost", "belginpost", "belginpostPref", CARRIER_WRITE_FAIL,
       					 "http://www.bpost.be/etr/light/performSearch.do"));
       		// No token in this template either.
       		MAP_CARRIERS.put("belpost",
       			 new Carrier(68, "Belpost", "belpost", "belpostPref", CARRIER_WRITE_FAIL,
       					 "http://search.belpost.by/"));
       		MAP_CARRIERS.put("canadapost",
       			 new Carrier(5, "Canada Post", "canadapost", "canadapostPref", CARRIER_WRITE_FAIL,
       					 "http://www.canadapost.ca/cpotools/apps/track/personal/findByTrackNumber?trackingNumber=_trackID_"));
       		MAP_CARRIERS.put("ceva",
       			 new Carrier(45, "CEVA", "ceva", "cevaPref", CARRIER_WRITE_FAIL,
       					 "http://etracking.cevalogistics.com/eTrackResultsMulti.aspx?sv=_trackID_&st=All"));
       		// No token in this template.
       		MAP_CARRIERS.put("chronopost",
       			 new Carrier(93, "Chronopost", "chronopost", "chronopostPref", CARRIER_WRITE_FAIL,
       					 "http://www.chronopost.fr/transport-express/livraison-colis/cache/bypass/pid/701"));
       		MAP_CARRIERS.put("citylink",
       			 new Carrier(16, "City Link", "citylink", "citylinkPref", CARRIER_WRITE_FAIL,
       					 "http://www.city-link.co.uk/pod/podfrm.php?JobNo=_trackID_"));
       		MAP_CARRIERS.put("ccargo",
       			 new Carrier(51, "Continental Cargo", "ccargo", "ccargoPref", CARRIER_WRITE_FAIL,
       					 "http://cargo.cocargo.com/cargo/track/default.aspx?awb=_trackID_"));
       		MAP_CARRIERS.put("chinapost",
       			 new Carrier(64, "China Post", "chinapost", "chinapostPref", CARRIER_WRITE_FAIL,
       					 "http://www.emsairmailtracking.com/chinapost.php?itemNo=_trackID_"));
       		MAP_CARRIERS.put("colissimo",
       			 new Carrier(40, "Colissimo", "colissimo", "colissimoPref", CARRIER_WRITE_FAIL,
       					 "http://www.colissimo.fr/portail_colissimo/suivre.do?colispart=_trackID_"));
       		MAP_CARRIERS.put("collectplus",
       			 new Carrier(85, "Collect Plus", "collectplus", "collectplusPref", CARRIER_WRITE_FAIL,
       					 "https://www.collectplus.co.uk/track/_trackID_"));
       		MAP_CARRIERS.put("correiosbr",
       			 new Carrier(38, "Correios Brazil", "correiosbr", "correiosbrPref", CARRIER_WRITE_FAIL,
       					 "http://websro.correios.com.br/sro_bin/txect01$.QueryList?P_LINGUA=001&P_TIPO=001&P_COD_UNI=_trackID_"));
       		MAP_CARRIERS.put("correoscl",
       			 new Carrier(39, "Correos Chile", "correoscl", "correosclPref", CARRIER_WRITE_FAIL,
       					 "http://courier.correos.cl/Seguimiento/aspx/Default.aspx?envio=_trackID_"));
       		MAP_CARRIERS.put("correosec",
       			 new Carrier(74, "Correos del Ecuador", "correosec", "correosecPref", CARRIER_WRITE_FAIL,
       					 "http://ipsweb.correosdelecuador.com.ec/ipswebtracking/IPSWeb_item_events.asp?itemid=_trackID_&Submit=Enviar"));
       		MAP_CARRIERS.put("correoses",
       			 new Carrier(47, "Correos Spain", "correoses", "correosesPref", CARRIER_WRITE_FAIL,
       					 "http://www.correos.es/comun/localizador/track.asp?accion=LocalizaUno&numero=_trackID_&ecorreo=&numeros="));
       		MAP_CARRIERS.put("couriernz",
       			 new Carrier(41, "Courier Post (NZ)", "couriernz", "couriernzPref", CARRIER_WRITE_FAIL,
       					 "http://www.track.courierpost.co.nz/search/_trackID_"));
       		MAP_CARRIERS.put("cttportugal",
       			 new Carrier(62, "CTT Portugal", "cttportugal", "cttportugalPref", CARRIER_WRITE_FAIL,
       					 "http://www2.ctt.pt/feapl_2poa/app/open/objectSearch/cttObjectSearch.jspx?objects=&showResults=true&pesqObjecto.objectoId=_trackID_"));
       		MAP_CARRIERS.put("cypruspost",
       			 new Carrier(111, "Cyprus Post", "cypruspost", "cypruspostPref", CARRIER_WRITE_FAIL,
       					 "http://ips.cypruspost.gov.cy/ipswebtrack/IPSWeb_item_events.asp?itemid=_trackID_"));
       		MAP_CARRIERS.put("db",
       			 new Carrier(29, "DB Schenker", "db", "dbPref", CARRIER_WRITE_FAIL,
       					 "http://www.dbschenkerusa.com/dynamic_frameset.html?data.node.id=21097&data.language.id=28&request.page_template.frame=dynamic_frameset&request.frame.url=/apps/Tracking/TrackResults.aspx&trackby=H&trackbyno=_trackID_"));
       		MAP_CARRIERS.put("dbprivpak",
       			 new Carrier(119, "DB Schenker Privpak", "dbprivpak", "dbprivpakPref", CARRIER_WRITE_FAIL,
       					 "http://privpakportal.schenker.nu/trackandtrace/packagesearch.aspx?packageid=_trackID_&referenceid="));
       		// Second template using the _trackAcn_ and _trackRef_ pair in place of _trackID_.
       		MAP_CARRIERS.put("delta",
       			 new Carrier(31, "Delta Cargo", "delta", "deltaPref", CARRIER_WRITE_FAIL,
       					 "https://www.deltacargo.com/dsse2.asp?opt=0&inacn=_trackAcn_&inref=_trackRef_"));
       		MAP_CARRIERS.put("directfreight",
       			 new Carrier(114, "Direct Freight Express", "directfreight", "directfreightPref", CARRIER_WRITE_FAIL,
       					 "http://www.directfreight.com.au/coads/consignment-status.html?consignment_no=_trackID_&lookupType=0&submit=Submit"));
       		MAP_CARRIERS.put("dhl",
       			 new Carrier(3, "DHL", "dhl", "dhlPref", CARRIER_WRITE_FAIL,
       					 "http://www.dhl.com/publish/g0/en/eshipping/track.high.html?pageToInclude=RESULTS&type=trackindex&brand=DHL&AWB=_trackID_"));
       		MAP_CARRIERS.put("dhlacg",
       			 new Carrier(36, "DHL ACG", "dhlacg", "dhlacgPref", CARRIER_WRITE_FAIL,
       					 "https://aviationcargo.dhl.com/webedit/ACGTracking.asp?WebSite=US&page=Tracking&lang=EN&trace=_trackID_"));
       		// The token is followed by %0D%0A, a percent-encoded carriage return and line feed,
       		// which stays in the string as written.
       		MAP_CARRIERS.put("dhlbr",
       			 new Carrier(108, "DHL Brazil", "dhlbr", "dhlbrPref", CARRIER_WRITE_FAIL,
       					 "http://www.dhl.com.br/content/br/pt/express/rastreamento.shtml?brand=DHL&AWB=_trackID_%0D%0A"));
       		MAP_CARRIERS.put("dhlca",
       			 new Carrier(54, "DHL Canada", "dhlca", "dhlcaPref", CARRIER_WRITE_FAIL,
       					 "http://www.dhl.ca/ca/wfTrackingStatus.aspx?PieceNumber=_trackID_"));
       		MAP_CARRIERS.put("dhlde",
       			 new Carrier(34, "DHL DE", "dhlde", "dhldePref", CARRIER_WRITE_FAIL,
       					 "http://nolp.dhl.de/nextt-online-public/set_identcodes.do?lang=en&idc=_trackID_"));
       		MAP_CARRIERS.put("dhlgm",
       			 new Carrier(35, "DHL GM", "dhlgm", "dhlgmPref", CARRIER_WRITE_FAIL,
       					 "http://webtrack.dhlglobalmail.com/?trackingnumber=_trackID_"));
       		MAP_CARRIERS.put("dhlpl",
       			 new Carrier(73, "DHL Poland", "dhlpl", "dhlplPref", CARRIER_WRITE_FAIL,
       					 "http://www.dhl.com.pl/sledzenieprzesylkikrajowej/szukaj.aspx?m=0&sn=_trackID_"));
       		// The long query value before the token is a fixed literal in the template and is not
       		// built from anything here.
       		MAP_CARRIERS.put("dhlsame",
       			 new Carrier(49, "DHL Same Day", "dhlsame", "dhlsamePref", CARRIER_WRITE_FAIL,
       					 "http://www.skycourier.com/SkyTracking/Default.aspx?__VIEWSTATE=dDwyMDA3MjI0MjE0O3Q8O2w8aTw1Pjs%2BO2w8dDw7bDxpPDU%2BOz47bDx0PDtsPGk8Mz47PjtsPHQ8O2w8aTwwPjs%2BO2w8dDw7bDxpPDE%2BOz47bDx0PDtsPGk8MT47PjtsPHQ8cDw7cDxsPG9uRm9jdXM7PjtsPHRoaXMuc2VsZWN0KClcOzs%2BPj47Oz47Pj47Pj47Pj47Pj47Pj47Pj47bDxJbWFnZUJ1dHRvbjI7Pj55pMy8wwTY%2Bk2iokSofZmyVy7bPA%3D%3D&txtTicket=_trackID_&txtRef=&ddlSearch=Customer+Number&ImageButton2.x=13&ImageButton2.y=3"));
       		// The year parameter is Calendar.YEAR minus 1900, computed when this put runs and then
       		// fixed for as long as the map lives; the same expression in carrierData is evaluated
       		// once when the class initializes.
       		MAP_CARRIERS.put("dhles",
       			 new Carrier(109, "DHL Spain", "dhles", "dhlesPref", CARRIER_WRITE_FAIL,
       					 "http://www.dhl.es/services_es/seg_3dd/DD/ExpedicionDocument.aspx?expedicion=_trackID_&year="+Integer.toString(Calendar.getInstance().get(Calendar.YEAR)-1900)+"&lang=sp"));
       		MAP_CARRIERS.put("dhlse",
       			 new Carrier(86, "DHL Sweden", "dhlse", "dhlsePref", CARRIER_WRITE_FAIL,
       					 "http://www.dhlmultishipping.se/customers/dhl/parcelevents_status.jsp?consignmentNo=_trackID_&lang=en"));
       		MAP_CARRIERS.put("dhluk",
       			 new Carrier(55, "DHL UK", "dhluk", "dhlukPref", CARRIER_WRITE_FAIL,
       					 "http://track.dhl.co.uk/tracking/wrd/run/wt_xhistory_pw.execute?PCL_NO=_trackID_&PCL_INST=1&COLLDATE=&CNTRY=GB"));
       		MAP_CARRIERS.put("dpd",
       			 new Carrier(9, "DPD", "dpd", "dpdPref", CARRIER_WRITE_FAIL,
       					 "https://extranet.dpd.de/cgi-bin/delistrack?typ=1&lang=en&pknr=_trackID_&showMPSID=1&showRefNo=1"));
       		// The token sits inside a path segment.
       		MAP_CARRIERS.put("dpdie",
       			 new Carrier(110, "DPD Ireland", "dpdie", "dpdiePref", CARRIER_WRITE_FAIL,
       					 "http://www2.dpd.ie/Services/QuickTrack/tabid/222/ConsignmentID/_trackID_/Default.aspx"));
       		MAP_CARRIERS.put("dpdpl",
       			 new Carrier(72, "DPD Poland", "dpdpl", "dpdplPref", CARRIER_WRITE_FAIL,
       					 "http://www.dpd.com.pl/tracking.asp?p1=_trackID_&przycisk=Wyszukaj&ID_kat=3&ID=33&Mark=18"));
       		MAP_CARRIERS.put("dpduk",
       			 new Carrier(37, "DPD UK", "dpduk", "dpdukPref", CARRIER_WRITE_FAIL,
       					 "http://www.dpd.co.uk/tracking/quicktrack.do?search.consignmentNumber=_trackID_&search.searchType=16&search.javascriptValidated=0"));
       		MAP_CARRIERS.put("dynamex",
       			 new Carrier(117, "Dynamex", "dynamex", "dynamexPref", CARRIER_WRITE_FAIL,
       					 "http://www.dynamex.com/dynamex/tracking/track.jsp?id=106783&reference=_trackID_"));
       		MAP_CARRIERS.put("empost",
       			 new Carrier(90, "Empost", "empost", "empostPref", CARRIER_WRITE_FAIL,
       					 "https://www.empostuae.com/NewCourierWebsite/UIPages/Tracking/TrackDetails.aspx?No=_trackID_"));
       		MAP_CARRIERS.put("ems",
       			 new Carrier(13, "EMS", "ems", "emsPref", CARRIER_WRITE_FAIL,
       					 "http://www.ems-tracking.net/single-ems-tracking.php?number=_trackID_"));
       		MAP_CARRIERS.put("ensenda",
       			 new Carrier(7, "Ensenda", "ensenda", "ensendaPref", CARRIER_WRITE_FAIL,
       					 "http://sdn.ensenda.com/action/track?trackingNumber=_trackID_"));
       		MAP_CARRIERS.put("expeditors",
       			 new Carrier(126, "Expeditors", "expeditors", "expeditorsPref", CARRIER_WRITE_FAIL,
       					 "http://expo.expeditors.com/expo/SQGuest?SearchType=eventsSearch&reference=_trackID_"));
       		MAP_CARRIERS.put("fedex",
       			 new Carrier(0, "FedEx", "fedex", "fedexPref", CARRIER_WRITE_FAIL,
       					 "http://www.fedex.com/Tracking?language=english&cntry_code=us&tracknumbers=_trackID_"));
       		MAP_CARRIERS.put("fedexuk",
       			 new Carrier(69, "FedEx UK", "fedexuk", "fedexukPref", CARRIER_WRITE_FAIL,
       					 ""));
       		MAP_CARRIERS.put("flyt",
       			 new Carrier(27, "Flyt Express", "flyt", "flytPref", CARRIER_WRITE_FAIL,
       					 "http://www.flytexpress.com/ShowTraceInfo.aspx?orderid=_trackID_"));
       		MAP_CARRIERS.put("forward",
       			 new Carrier(30, "Forward Air", "forward", "forwardPref", CARRIER_WRITE_FAIL,
       					 "http://www.forwardair.com/servlet/fwrd.unix.servlet.QuikTracServlet?ref1=_trackID_&handler=quikTrack&searchType=1&refNumberType=2"));
       		MAP_CARRIERS.put("gls",
       			 new Carrier(50, "GLS", "gls", "glsPref", CARRIER_WRITE_FAIL,
       					 "http://www.gls-group.eu/276-I-PORTAL-WEB/content/GLS/FR01/EN/5004.htm?txtRefNo=_trackID_&txtAction=71000"));
       		MAP_CARRIERS.put("gso",
       			 new Carrier(17, "GSO", "gso", "gsoPref", CARRIER_WRITE_FAIL,
       					 "http://www.gso.com/Tracking/trackshipment.aspx?trackingnumber=_trackID_"));
       		MAP_CARRIERS.put("hdnl",
       			 new Carrier(59, "HDNL", "hdnl", "hdnlPref", CARRIER_WRITE_FAIL,
       					 "http://www.hdnl.co.uk/UPI-Tracking-Details/?upi=_trackID_"));
       		MAP_CARRIERS.put("hermes",
       			 new Carrier(56, "Hermes", "hermes", "hermesPref", CARRIER_WRITE_FAIL,
       					 "https://www.myhermes.de/wps/portal/PRIPS_DEU/SISYR?auftragsNummer=_trackID_"));
       		MAP_CARRIERS.put("hermesuk",
       			 new Carrier(113, "Hermes UK", "hermesuk", "hermesukPref", CARRIER_WRITE_FAIL,
       					 "https://www.hermes-europe.co.uk/tracker.html?trackingNumber=_trackID_&Postcode="));
       		MAP_CARRIERS.put("hongkongpost",
       			 new Carrier(12, "Hong Kong Post", "hongkongpost", "hongkongpostPref", CARRIER_WRITE_FAIL,
       					 "http://app3.hongkongpost.com/CGI/mt/genresult.jsp?tracknbr=_trackID_"));
       		// The token appears twice in this template.
       		MAP_CARRIERS.put("iparcel",
       			 new Carrier(103, "i-parcel", "iparcel", "iparcelPref", CARRIER_WRITE_FAIL,
       					 "http://www.i-parcel.com/secure/track.aspx?RadAJAXControlID=rap&__ASYNCPOST=true&__EVENTARGUMENT=&__EVENTTARGET=cmdTrack&__EVENTVALIDATION=%2FwEWBQLOrfCkCAKN18PNBwLqhPW1BAKE8%2F26DAKrt47KC4AXVv2jr1N%2BX2lWt8EQXE1JiKmhKSJ%2FkpJbZG0ruKWj&__VIEWSTATE=%2FwEPaA8FDzhjZTY2M2Y5OGUxNmEzNxgBBR5fX0NvbnRyb2xzUmVxdWlyZVBvc3RCYWNrS2V5X18WAQUCcmecwLc59LIZ14DjJrbZEK47WxjnSa3SnLOoHFcnotrF3Q%3D%3D&rg_ClientState=&rsm=rapPanel%7CcmdTrack&rsm_TSM=%3B%3BSystem.Web.Extensions%2C%20Version%3D4.0.0.0%2C%20Culture%3Dneutral%2C%20PublicKeyToken%3D31bf3856ad364e35%3Aen-US%3A1f68db6e-ab92-4c56-8744-13e09bf43565%3Aea597d4b%3Ab25378d2%3BTelerik.Web.UI%2C%20Version%3D2011.2.712.40%2C%20Culture%3Dneutral%2C%20PublicKeyToken%3D121fae78165ba3d4%3Aen-US%3Af9722142-3e1c-4803-86df-ecfc0d24f144%3A16e4e7cd%3Aed16cbdc%3Ab7778d6c%3A58366029%3Af7645509&txtEmail=&txtTrack=_trackID_&txtTrack_ClientState=%7B%22enabled%22%3Atrue%2C%22emptyMessage%22%3A%22Please%20enter%20a%20tracking%20number%22%7D&txtTrack_text=_trackID_"));
       		MAP_CARRIERS.put("interlink",
       			 new Carrier(120, "Interlink Express", "interlink", "interlinkPref", CARRIER_WRITE_FAIL,
       					 "http://www.interlinkexpress.com/tracking/quicktrack.do?search.consignmentNumber=_trackID_&search.searchType=16&search.javascriptValidated=0&appmode=guest"));
       		MAP_CARRIERS.put("irishpost",
       			 new Carrier(97, "Irish Post", "irishpost", "irishpostPref", CARRIER_WRITE_FAIL,
       					 "http://track.anpost.ie/track/track.asp?track=_trackID_&company=L&lettFrames=&qualifier=dsi"));
       		MAP_CARRIERS.put("israelpost",
       			 new Carrier(18, "Israel Post", "israelpost", "israelpostPref", CARRIER_WRITE_FAIL,
       					 "http://www.israelpost.co.il/itemtrace.nsf/trackandtrace?OpenAgent&lang=EN&location=http://www.israelpost.co.il/itemtrace.nsf/mainsearch?openform&itemcode=_trackID_"));
       		MAP_CARRIERS.put("itella",
       			 new Carrier(107, "Itella", "itella", "itellaPref", CARRIER_WRITE_FAIL,
       					 "http://www.itella.fi/itemtracking/itella/search_by_shipment_id?lang=en&LOTUS_hae=Hae&LOTUS_side=1&ShipmentId=_trackID_&lang=en"));
       		MAP_CARRIERS.put("japanems",
       			 new Carrier(76, "Japan Post", "japanems", "japanemsPref", CARRIER_WRITE_FAIL,
       					 "http://tracking.post.japanpost.jp/service/singleSearch.do?searchKind=S004&locale=en&reqCodeNo1=_trackID_&x=21&y=10"));
       		MAP_CARRIERS.put("korea",
       			 new Carrier(53, "Korea Post", "korea", "koreaPref", CARRIER_WRITE_FAIL,
       					 "http://service.epost.go.kr/trace.RetrieveEmsTraceEngTibco.postal?ems_gubun=E&POST_CODE=_trackID_"));
       		MAP_CARRIERS.put("laser",
       			 new Carrier(22, "Lasership", "laser", "laserPref", CARRIER_WRITE_FAIL,
       					 "http://lasership.com/track.php?tracking=_trackID_&x=20&y=15"));
       		MAP_CARRIERS.put("lbc",
       			 new Carrier(80, "LBC Express", "lbc", "lbcPref", CARRIER_WRITE_FAIL,
       					 "http://corpsrv.teamlbc.com.ph/lbctrackandtrace/TrackAndTrace.aspx?trackno=_trackID_"));
       		MAP_CARRIERS.put("luxpost",
       			 new Carrier(71, "Luxembourg Post", "luxpost", "luxpostPref", CARRIER_WRITE_FAIL,
       					 "http://www.trackandtrace.lu/homepage.htm?numero=_trackID_"));
       		// The token appears twice here, each time followed by %0D%0A.
       		MAP_CARRIERS.put("magyar",
       			 new Carrier(75, "Magyar Posta", "magyar", "magyarPref", CARRIER_WRITE_FAIL,
       					 "http://www.posta.hu/tracking#result?ids=_trackID_%0D%0A&ids=_trackID_%0D%0A"));
       		// Its template string is identical to that of a later entry, though the two differ in
       		// key, number and name.
       		MAP_CARRIERS.put("mailexpress",
       			 new Carrier(15, "Mail Express", "mailexpress", "mailexpressPref", CARRIER_WRITE_FAIL,
       					 "https://tracking.mailexpress.biz/tracking.php?TrackingNumber=_trackID_"));
       		MAP_CARRIERS.put("matkahuolto",
       			 new Carrier(121, "Matkahuolto", "matkahuolto", "matkahuoltoPref", CARRIER_WRITE_FAIL,
       					 "http://mhhkiweb1.matkahuolto.fi/scripts/loginetyleinen.wsc/002tapahtuma_new?language=3&spacketnum=_trackID_"));
       		MAP_CARRIERS.put("metrowide",
       			 new Carrier(81, "Metrowide Courier Express", "metrowide", "metrowidePref", CARRIER_WRITE_FAIL,
       					 "http://metrowidecourier.com/track/track.php?tracker=_trackID_"));
       		MAP_CARRIERS.put("mrw",
       			 new Carrier(91, "MRW ES", "mrw", "mrwPref", CARRIER_WRITE_FAIL,
       					 "http://www.mrw.es/seguimiento_envios/MRW_historico_nacional.asp?enviament=_trackID_"));
       		MAP_CARRIERS.put("newgistics",
       			 new Carrier(57, "Newgistics", "newgistics", "newgisticsPref", CARRIER_WRITE_FAIL,
       					 "http://tracking.smartlabel.com?TrackingValue=_trackID_"));
       		MAP_CARRIERS.put("ocs",
       			 new Carrier(58, "OCS", "ocs", "ocsPref", CARRIER_WRITE_FAIL,
       					 "https://webcsw.ocs.co.jp/csw/ECSWG0201R00003P.do?cwbno=_trackID_&new=true&submit.x=50&submit.y=14"));
       		MAP_CARRIERS.put("olddom",
       			 new Carrier(77, "Old Dominion", "olddom", "olddomPref", CARRIER_WRITE_FAIL,
       					 "http://www.odfl.com/trace/Trace.jsp?Type=P&action.x=5&action.y=4&pronum=_trackID_"));
       		// %0D%0A follows the token, as in an entry above.
       		MAP_CARRIERS.put("ontrac",
       			 new Carrier(14, "OnTrac", "ontrac", "ontracPref", CARRIER_WRITE_FAIL,
       					 "https://www.ontrac.com/trackingres.asp?tracking_number=_trackID_%0D%0A&x=12&y=13"));
       		MAP_CARRIERS.put("parcelforce",
       			 new Carrier(8, "Parcel Force", "parcelforce", "parcelforcePref", CARRIER_WRITE_FAIL,
       					 "http://www.parcelforce.com/portal/pw/track?trackNumber=_trackID_"));
       		// No token in this template.
       		MAP_CARRIERS.put("polish",
       			 new Carrier(96, "Poczta Polska", "polish", "polishPref", CARRIER_WRITE_FAIL,
       					 "http://sledzenie.poczta-polska.pl/"));
       		MAP_CARRIERS.put("ponyexpress",
       			 new Carrier(67, "PonyExpress Post", "ponyexpress", "ponyexpressPref", CARRIER_WRITE_FAIL,
       					 "http://www.ponyexpress.ru/trace-en.php?trace_mode=1&trace1=_trackID_&trace2=&trace3=&trace4=&trace5=&trace6=&trace7=&trace8=&trace9=&trace10=&trace11=&trace12=&trace13=&trace14=&trace15=&trace16=&trace17=&trace18=&trace19=&trace20=&trace21=&trace22=&trace23=&trace24=&trace25=&trace_area=&trace_submit=Track"));
       		MAP_CARRIERS.put("indonesianpost",
       			 new Carrier(87, "Pos Indonesia", "indonesianpost", "indonesianpostPref", CARRIER_WRITE_FAIL,
       					 "http://ems.posindonesia.co.id/emsview1.php?jk=PPLN&txtBarcode=_trackID_&submit=Search"));
       		MAP_CARRIERS.put("posindonesia",
       			 new Carrier(116, "Pos Indonesia (Registered)", "posindonesia", "posindonesiaPref", CARRIER_WRITE_FAIL,
       					 "http://ems.posindonesia.co.id/emsview1.php?jk=RLN&submit=Search&txtBarcode=_trackID_"));
       		MAP_CARRIERS.put("posdaftar",
       			 new Carrier(118, "Pos Malaysia (Pos Daftar)", "posdaftar", "posdaftarPref", CARRIER_WRITE_FAIL,
       					 "http://www.pos.com.my/pos/appl/service/on.asp?from=malaysia&noitem=_trackID_"));
       		MAP_CARRIERS.put("posmalaysia",
       			 new Carrier(88, "Pos Malaysia", "posmalaysia", "posmalaysiaPref", CARRIER_WRITE_FAIL,
       					 "http://www.pos.com.my/pos/appl/service/sub_viewdetail.asp?parcelno=_trackID_"));
       		MAP_CARRIERS.put("poslaju",
       			 new Carrier(66, "Pos Laju", "poslaju", "poslajuPref", CARRIER_WRITE_FAIL,
       					 "http://www.poslaju.com.my/emstrack/viewdetail.asp?parcelno=_trackID_"));
       		MAP_CARRIERS.put("postat",
       			 new Carrier(42, "Post Austria", "postat", "postatPref", CARRIER_WRITE_FAIL,
       					 "http://www.post.at/tnt_query.php?pnum1=_trackID_"));
       		// No _trackID_ token in this template.
       		MAP_CARRIERS.put("postnl",
       			 new Carrier(115, "Post NL", "postnl", "postnlPref", CARRIER_WRITE_FAIL,
       					 "http://www.postnlpakketten.nl/klantenservice/tracktrace/basicsearch.aspx?lang=nl&B=3SHENM1683279&P="));
       		MAP_CARRIERS.put("postde",
       			 new Carrier(21, "Post Denmark", "postde", "postdePref", CARRIER_WRITE_FAIL,
       					 "http://www.postdanmark.dk/tracktrace/TrackTrace.do?i_lang=INE&i_stregkode=_trackID_"));
       		MAP_CARRIERS.put("postenno",
       			 new Carrier(10, "Posten.no", "postenno", "postennoPref", CARRIER_WRITE_FAIL,
       					 "http://sporing.posten.no/sporing.html?q=_trackID_&lang=en"));
       		MAP_CARRIERS.put("postense",
       			 new Carrier(28, "Posten.se", "postense", "postensePref", CARRIER_WRITE_FAIL,
       					 "http://www.posten.se/tracktrace/TrackConsignments_do.jsp?trackntraceAction=saveSearch&lang=SE&loginHandlerImplClass=se.posten.pse.framework.security.applicationImpl.tracktrace.LoginHandlerImpl&internalPageNumber=0&doNotShowInHistory=false&consignmentId=_trackID_"));
       		MAP_CARRIERS.put("ppl",
       			 new Carrier(122, "PPL", "ppl", "pplPref", CARRIER_WRITE_FAIL,
       					 "http://ppl.cz/main2.aspx?cls=Package&idSearch=_trackID_"));
       		MAP_CARRIERS.put("prestige",
       			 new Carrier(60, "Prestige", "prestige", "prestigePref", CARRIER_WRITE_FAIL,
       					 "http://www.prestigedelivery.com/TrackingHandler.ashx?trackingNumbers=_trackID_"));
       		MAP_CARRIERS.put("purolator",
       			 new Carrier(19, "Purolator", "purolator", "purolatorPref", CARRIER_WRITE_FAIL,
       					 "https://eshiponline.purolator.com/SHIPONLINE/Public/Track/TrackingDetails.aspx?pin=_trackID_"));
       		MAP_CARRIERS.put("quick",
       			 new Carrier(26, "Quick International", "quick", "quickPref", CARRIER_WRITE_FAIL,
       					 "http://www.quickonline.com/cgi-bin/WebObjects/BOLSearch?bol=_trackID_"));
       		MAP_CARRIERS.put("randl",
       			 new Carrier(100, "R & L Carriers", "randl", "randlPref", CARRIER_WRITE_FAIL,
       					 "http://www.rlcarriers.com/shiptrace2.asp?traceseek=PRO&TRACENUM=_trackID_&userid=&submit=Submit"));
       		MAP_CARRIERS.put("royalmail",
       			 new Carrier(4, "Royal Mail", "royalmail", "royalmailPref", CARRIER_WRITE_FAIL,
       					 "http://track.royalmail.com/portal/rm/track?trackNumber=_trackID_&track.x=42&track.y=18"));
       		MAP_CARRIERS.put("russia",
       			 new Carrier(23, "Russian Post", "russia", "russiaPref", CARRIER_WRITE_FAIL,
       					 "http://info.russianpost.ru/servlet/post_item?action=search&show_form=yes&barCode=_trackID_"));
       		MAP_CARRIERS.put("saudipost",
       			 new Carrier(83, "Saudi Post", "saudipost", "saudipostPref", CARRIER_WRITE_FAIL,
       					 "http://www.sp.com.sa/English/Eservices/Pages/TrackandTrace.aspx?ShippingMethod=1&TrackingNumber=_trackID_&DetailedControl=Path_DisplayShipmentRequestData"));
       		MAP_CARRIERS.put("servientrega",
       			 new Carrier(84, "Servientrega", "servientrega", "servientregaPref", CARRIER_WRITE_FAIL,
       					 "http://servientrega.com/RastreoContado/RastreoContado2.faces?idGuia=_trackID_&idPais=1"));
       		MAP_CARRIERS.put("singapore",
       			 new Carrier(65, "Singapore Post", "singapore", "singaporePref", CARRIER_WRITE_FAIL,
       					 "http://www.singpost.com.sg/ra/ra_article_detail_status_results.aspx?ranumber=_trackID_"));
       		MAP_CARRIERS.put("sefreight",
       			 new Carrier(94, "Southeast Freight", "sefreight", "sefreightPref", CARRIER_WRITE_FAIL,
       					 "https://www.sefl.com/seflWebsite/servlet?GUID=&Submit=Go&Type=PN&ZipCode=00000&action=Tracing_Trace_by_pro&wantsToBeSecure=Y&RefNum=_trackID_"));
       		MAP_CARRIERS.put("startrack",
       			 new Carrier(52, "Star Track Express", "startrack", "startrackPref", CARRIER_WRITE_FAIL,
       					 "http://www2.startrackexpress.com.au/scripts/webtracktrace.dll/conget?q=cache:lfeIMR1cK0sJ:www.star-track.com.au/Track_Trace/TTMain.htm+star+track+express+tracking&cd=1&hl=en&ct=clnk&gl=us&ConDup=0&StartLabel=0&Direction=CURRENT&PrevConnote=&Connote=_trackID_"));
       		MAP_CARRIERS.put("streamlite",
       			 new Carrier(104, "Streamlite", "streamlite", "streamlitePref", CARRIER_WRITE_FAIL,
       					 "https://tracking.mailexpress.biz/tracking.php?TrackingNumber=_trackID_"));
       		MAP_CARRIERS.put("swiss",
       			 new Carrier(61, "Swiss Post", "swiss", "swissPref", CARRIER_WRITE_FAIL,
       					 "http://www.post.ch/EasyTrack/submitParcelData.do?p_language=en&formattedParcelCodes=_trackID_&amp;directSearch=false&amp;VTI-GROUP=1"));
       		MAP_CARRIERS.put("teamww",
       			 new Carrier(24, "Team Worldwide", "teamww", "teamwwPref", CARRIER_WRITE_FAIL,
       					 "http://www.teamww.com/cgi-bin/track/trac.cgi?hbl=_trackID_&srn=&con=&Track.x=0&Track.y=0&Track=Track"));
       		MAP_CARRIERS.put("tnt",
       			 new Carrier(6, "TNT", "tnt", "tntPref", CARRIER_WRITE_FAIL,
       					 "http://www.tnt.com/webtracker/tracking.do?cons=_trackID_"));
       		MAP_CARRIERS.put("tntau",
       			 new Carrier(63, "TNT Express Austraila", "tntau", "tntauPref", CARRIER_WRITE_FAIL,
       					 "http://www.tntexpress.com.au/interaction/asps/Trackcon_tntau.asp?id=trackcon.asp&TextArea=_trackID_&trackType=con"));
       		MAP_CARRIERS.put("tntpostnl",
       			 new Carrier(123, "TNT Post NL", "tntpostnl", "tntpostnlPref", CARRIER_WRITE_FAIL,
       					 "https://tracktrace.postnlpakketten.nl/search/searchbasic.aspx?lang=en&B=_trackID_&D=US"));
       		// No token in this template.
       		MAP_CARRIERS.put("tntuk",
       			 new Carrier(70, "TNT UK", "tntuk", "tntukPref", CARRIER_WRITE_FAIL,
       					 "http://www.tnt.com/express/en_gb/site/home.html"));
       		MAP_CARRIERS.put("toll",
       			 new Carrier(101, "Toll IPEC", "toll", "tollPref", CARRIER_WRITE_FAIL,
       					 "https://online.toll.com.au/trackandtrace/traceConsignments.do?consignments=_trackID_&financeImageFlag=N"));
       		MAP_CARRIERS.put("tollpost",
       			 new Carrier(127, "Tollpost", "tollpost", "tollpostPref", CARRIER_WRITE_FAIL,
       					 "http://www.tollpost.no/wwwappl/send_foresp.epl?tab=use&ref_type=AVS%2CISN%2Ckolli_id&lang=en&ref=_trackID_&ServiceType=SOPS&t=service.use&"));
       		// No token in this template.
       		MAP_CARRIERS.put("turkey",
       			 new Carrier(78, "Turkish Post", "turkey", "turkeyPref", CARRIER_WRITE_FAIL,
       					 "http://www1.ptt.gov.tr/tr/interaktif/sonuc-yd.php"));
       		MAP_CARRIERS.put("ucs",
       			 new Carrier(112, "UCS", "ucs", "ucsPref", CARRIER_WRITE_FAIL,
       					 "http://ucsus.com/User/Tracking.asp?Method=Transit&TrackNumber=_trackID_"));
       		MAP_CARRIERS.put("ukmail",
       			 new Carrier(99, "UKMail", "ukmail", "ukmailPref", CARRIER_WRITE_FAIL,
       					 "http://www.business-post.com/scripts/wsisa.dll/ws_quickpod.html?lc_SearchValue=_trackID_"));
       		MAP_CARRIERS.put("ukraine",
       			 new Carrier(25, "Ukrposhta", "ukraine", "ukrainePref", CARRIER_WRITE_FAIL,
       					 "http://80.91.187.254:8080/servlet/SMCSearch2?barcode=_trackID_&lang=en"));
       		// Same template string as the entry three puts below, with a different key, number and
       		// name.
       		MAP_CARRIERS.put("ups",
       			 new Carrier(1, "UPS", "ups", "upsPref", CARRIER_WRITE_FAIL,
       					 "http://wwwapps.ups.com/WebTracking/processInputRequest?sort_by=status&tracknums_displayed=1&TypeOfInquiryNumber=T&loc=en_US&InquiryNumber1=_trackID_&track.x=0&track.y=0"));
       		// The fourth argument is not the key followed by Pref as in the other entries; it
       		// matches the string the built-in array uses for this carrier.
       		MAP_CARRIERS.put("upsair",
       			 new Carrier(33, "UPS Air Cargo", "upsair", "upscargoPref", CARRIER_WRITE_FAIL,
       					 "http://www.ups.com/actrack/track/submit?awbNum=_trackID_"));
       		MAP_CARRIERS.put("upsmi",
       			 new Carrier(32, "UPS Mail Innovations", "upsmi", "upsmiPref", CARRIER_WRITE_FAIL,
       					 "http://www.ups-mi.net/packageID/packageid.aspx?pid=_trackID_"));
       		MAP_CARRIERS.put("upsslns",
       			 new Carrier(48, "UPS Supply Chain Solutions", "upsslns", "upsslnsPref", CARRIER_WRITE_FAIL,
       					 "http://wwwapps.ups.com/WebTracking/processInputRequest?sort_by=status&tracknums_displayed=1&TypeOfInquiryNumber=T&loc=en_US&InquiryNumber1=_trackID_&track.x=0&track.y=0"));
       		MAP_CARRIERS.put("usps",
       			 new Carrier(2, "USPS", "usps", "uspsPref", CARRIER_WRITE_FAIL,
       					 "https://tools.usps.com/go/TrackConfirmAction?qtc_tLabels1=_trackID_"));
       		MAP_CARRIERS.put("xend",
       			 new Carrier(82, "Xend", "xend", "xendPref", CARRIER_WRITE_FAIL,
       					 "http://xend.com.ph/Tracker.aspx?waybill=_trackID_"));
       		MAP_CARRIERS.put("yodel",
       			 new Carrier(98, "Yodel", "yodel", "yodelPref", CARRIER_WRITE_FAIL,
       					 "http://parceltracking.yodel.co.uk/?upi=_trackID_"));
       		// Last default carrier; an id added to the built-in array also needs a put here for
       		// MAP_CARRIERS lookups to find it before a file is read.
       		MAP_CARRIERS.put("yrc",
       			 new Carrier(95, "YRC", "yrc", "yrcPref", CARRIER_WRITE_FAIL,
       					 "https://my.yrc.com/dynamic/national/servlet?CONTROLLER=com.rdwy.ec.rextracking.http.controller.ProcessPublicTrackingController&type=0&pro0=_trackID_&submit=Go0"));

        	
        }
    }
    
}

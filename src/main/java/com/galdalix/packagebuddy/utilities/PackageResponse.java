package com.galdalix.packagebuddy.utilities;

import android.graphics.Bitmap;

import com.galdalix.packagebuddy.parsers.ParsedTrackingData;

/**
 * PackageResponse class to contain the bundled response from a package synchronization request.
 */
public class PackageResponse 
{
	//////////////////////////////////////////////////////////////
	// Member variables
	
	/** Results of the request */
	private PackageData m_packageData = null;
	/**
	 * m_parsedDataSet holds carrier1 data and m_parsedDataSet2 holds carrier2 data; the getters
	 * and setters use the Carrier1/Carrier2 names.
	 */
	private ParsedTrackingData m_parsedDataSet = null;
	private ParsedTrackingData m_parsedDataSet2 = null;
	
	/** Usage of saved data */
	private boolean m_savedData = false;
	
	/** Should the package be updated through the Internet */
	private boolean m_shouldUpdate = false;
	
	/** Must we force the network update through the Internet */
	private boolean m_shouldForceUpdate = false;
	
	/** Carriers used for tracking. 1st is primary carrier, 2nd is secondary carrier. */
	private Carrier m_carrier1 = null;
	private Carrier m_carrier2 = null;
	
	/** URL of the package tracking */
	private String m_carrierURL = "";
	
	/** Captcha data */
	private Bitmap m_captchaImage = null;
	private String m_captchaURL = "";
	
	/** Captcha cookie */
	private String m_captchaCookie = "";
	
	/** Captcha code that the user enters in */
	private String m_captchaInputCode = "";
	
	/** Status code of the response */
	private int m_statusCode = -1;
	
	/** If we are retrying, how many times have we tried */
	private int m_numAttempts = 0;
	
	/** Response data */
	private String m_response1 = "";
	private String m_response2 = "";
	
	/** Error message if there is one */
	private String m_errorMsg = "";
	
	/** Result code**/
	private int m_returnCode = -1;
	
	
	//////////////////////////////////////////////////////////////
	// Public methods
	//////////////////////////////////////////////////////////////
	
	/**
	 * Default constructor
	 */
	public PackageResponse()
	{
		// Defaults are applied through reset, so the constructor and reuse produce the same
		// starting state.
		reset();
	}
	
	/**
	 * Reset member variables to default values.
	 */
	public void reset()
	{
		// Restores every field to its declared default so one object can be reused between
		// requests. A new field needs its default both at the declaration and here.
		m_packageData = null;
		m_parsedDataSet = null;
		m_parsedDataSet2 = null;
		
		m_savedData = false;
		m_shouldUpdate = false;
		m_shouldForceUpdate = false;
		
		m_carrier1 = null;
		m_carrier2 = null;
		
		m_carrierURL = "";
		
		// All captcha fields are cleared together, so an image, cookie and input code from
		// different requests are not combined.
		m_captchaImage = null;
		m_captchaURL = "";
		m_captchaCookie = "";
		m_captchaInputCode = "";
		
		// -1 means no status code has been set, the same convention as m_returnCode.
		m_statusCode = -1;
		
		// The attempt count starts over at 0. Nothing in this class increments it; callers set it
		// through setNumAttempts.
		m_numAttempts = 0;
		
		m_response1 = "";
		m_response2 = "";
		
		m_errorMsg = "";
		
		m_returnCode = -1;
	}
	
	/**
	 * Get the package data returned from the request
	 * @return package data
	 */
	public PackageData getPackageData()
	{
		// Returns the stored reference, so changes made by the caller are visible through this
		// response.
		return m_packageData;
	}
	
	/**
	 * Get the carrier1 tracking data parsed from the response
	 * @return carrier1 tracking data
	 */
	public ParsedTrackingData getCarrier1Data()
	{
		return m_parsedDataSet;
	}
	
	/**
	 * Get the carrier2 tracking data parsed from the response
	 * @return carrier2 tracking data
	 */
	public ParsedTrackingData getCarrier2Data()
	{
		return m_parsedDataSet2;
	}
	
	/**
	 * Return whether the package is using data from the database saved previously.
	 * @return true if using previously saved data
	 */
	public boolean isUsingSavedData()
	{
		return m_savedData;
	}
	
	/**
	 * Return whether we should be updating the package through the network or not.
	 * @return true if we shoud update
	 */
	public boolean shouldUpdate()
	{
		return m_shouldUpdate;
	}
	
	/**
	 * Return whether we must force the update of the package through the network.
	 * @return true if we shoud force update
	 */
	public boolean forceUpdate()
	{
		// Independent of shouldUpdate; nothing in this class makes one imply the other.
		return m_shouldForceUpdate;
	}
	
	/**
     * Get the handling carrier.
     * @return carrier
     */
    public Carrier getCarrier1()
    {
    	return m_carrier1;
    }
    
    /**
     * Get the handling carrier2.
     * @return carrier2
     */
    public Carrier getCarrier2()
    {
    	return m_carrier2;
    }
    
    /**
     * Get the URL of the package carrier.
     * @return Carrier's URL
     */
    public String getCarrierURL()
    {
    	return m_carrierURL;
    }
	
	/**
	 * Get the captcha image from the package response.
	 * @return captcha image
	 */
	public Bitmap getCaptchaImage()
	{
		return m_captchaImage;
	}
	
	/**
	 * Get the captcha's URL from the package response.
	 * @return captcha URL
	 */
	public String getCaptchaURL()
	{
		return m_captchaURL;
	}
	
	/**
	 * Return the captcha cookie from the package response if there is one.
	 * @return captcha cookie
	 */
	public String getCaptchaCookie()
	{
		return m_captchaCookie;
	}
	
	/**
	 * Get the captcha code that the user inputs.
	 * @return captcha input code
	 */
	public String getCaptchaInputCode()
	{
		return m_captchaInputCode;
	}
	
	/**
	 * Return the number of attempts we have tried to sync this package.
	 * @return number of attempts to sync package
	 */
	public int getNumAttempts()
	{
		return m_numAttempts;
	}
	
	/**
	 * Get the status code of the package.
	 * @return status code
	 */
	public int getStatusCode()
	{
		return m_statusCode;
	}
	
	/**
	 * Get the raw response from the carrier site.
	 * @return raw response from the carrier site
	 */
	public String getResponse1()
	{
		return m_response1;
	}
	
	/**
	 * Get the raw response from the carrier2 site.
	 * @return raw response from the carrier2 site
	 */
	public String getResponse2()
	{
		return m_response2;
	}
	
	/**
	 * Return error message if there is one
	 * @return error message
	 */
	public String getErrorMessage()
	{
		return m_errorMsg;
	}
	
	/**
	 * Return result code of the sync
	 * @return result code of the sync (-1 if not set)
	 */
	public int getReturnCode()
	{
		// -1 until setReturnCode is called or after reset.
		return m_returnCode;
	}
	
	/**
	 * Set the package data for the request.
	 * @param packageData package data
	 */
	public void setPackageData(PackageData packageData)
	{
		// Stores the reference, not a copy; null is accepted and matches the reset state.
		this.m_packageData = packageData;
	}
	
	/**
	 * Set the carrier1 tracking data resulting from parsing the response.
	 * @param parsedTrackingData carrier1 tracking data
	 */
	public void setCarrier1Data(ParsedTrackingData parsedTrackingData)
	{
		this.m_parsedDataSet = parsedTrackingData;
	}
	
	/**
	 * Set the carrier2 tracking data resulting from parsing the response.
	 * @param parsedTrackingData carrier2 tracking data
	 */
	public void setCarrier2Data(ParsedTrackingData parsedTrackingData)
	{
		this.m_parsedDataSet2 = parsedTrackingData;
	}
	
	/**
	 * Set whether the data is being grabbed from the local database or not.
	 * @param flag true if using data from the database
	 */
	public void setUsingSavedData(boolean flag)
	{
		this.m_savedData = flag;
	}
	
	/**
	 * Set whether we should be updating through the Internet or not.
	 * @param flag true if should update
	 */
	public void setShouldUpdate(boolean flag)
	{
		this.m_shouldUpdate = flag;
	}
	
	/**
	 * Set whether we should forcefully be updating through the Internet or not.
	 * @param flag true if we should force update
	 */
	public void setForceUpdate(boolean flag)
	{
		this.m_shouldForceUpdate = flag;
	}
	
	/**
     * Set the handling carrier.
     * @param carrier carrier
     */
    public void setCarrier1(Carrier carrier)
    {
    	this.m_carrier1 = carrier;
    }
    
    /**
     * Set the handling carrier2.
     * @param carrier2 carrier2
     */
    public void setCarrier2(Carrier carrier2)
    {
    	this.m_carrier2 = carrier2;
    }
    
	/**
	 * Set the URL of the carrier.
	 * @param str Carrier's URL.
	 */
	public  void setCarrierURL (String str)
	{
		m_carrierURL = str;
	}
	
	/**
	 * Set the captcha image.
	 * @param bmp captcha image
	 */
	public void setCaptchaImage(Bitmap bmp)
	{
		m_captchaImage = bmp;
	}
	
	/**
	 * Set the captcha URL.
	 * @param str URL of the captcha image
	 */
	public void setCaptchaURL(String str)
	{
		m_captchaURL = str;
	}
	
	/**
	 * Set the captcha cookie.
	 * @param str captcha cookie
	 */
	public void setCaptchaCookie(String str)
	{
		m_captchaCookie = str;
	}
	
	/**
	 * Set code the user entered as captcha input.
	 * @param str captcha input code
	 */
	public void setCaptchaInputCode(String str)
	{
		m_captchaInputCode = str;
	}
	
	/**
	 * Set the status code.
	 * @param statusCode status code
	 */
	public void setStatusCode(int statusCode)
	{
		m_statusCode = statusCode;
	}
	
	/**
	 * Set the number of attempts we have tried to sync this package.
	 * @param numAttempts number of attempts at syncing
	 */
	public void setNumAttempts(int numAttempts)
	{
		// Stored as given, with no range check.
		m_numAttempts = numAttempts;
	}
	
	/**
	 * Set the raw response from carrier1.
	 * @param response raw carrier1 response
	 */
	public void setResponse1(String response)
	{
		m_response1 = response;
	}
	
	/**
	 * Set the raw response from carrier2.
	 * @param response raw carrier2 response
	 */
	public void setResponse2(String response)
	{
		m_response2 = response;
	}
	
	/**
	 * Set the error message if there is one.
	 * @param errorMsg error message
	 */
	public void setErrorMsg(String errorMsg)
	{
		m_errorMsg = errorMsg;
	}
	
	/**
	 * Set return code for the results of the request.
	 * @param code result of the sync request
	 */
	public void setReturnCode(int code)
	{
		m_returnCode = code;
	}
}

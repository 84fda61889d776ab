/*
 * Holds one carrier's settings (name, colors, code, tracking URL, optional check URL, regex,
 * fields and a multi-step verification flow) and offers static helpers that search
 * CarrierManager's carrier map and array and guess a carrier from a tracking number. Instances
 * come from the JSON constructor, which reads required keys first and optional ones after, or from
 * the plain constructors, which set only the basic fields. autoDetect normalizes the number, then
 * runs prefix tests and check-digit routines in a fixed order and returns the first matching
 * carrier code, or null. The lookup helpers scan linearly and return "" or -1 when nothing
 * matches.
 */
package com.galdalix.packagebuddy.utilities;

import android.graphics.Color;

import com.galdalix.packagebuddy.managers.CarrierManager;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class Carrier
{
	private String name = "";
	private int bgColor = 0xFF333333;
	private int txtColor = 0x000000;
	private String code = "";
	private String preference = "";
	/**
	 * Display order; getCarrierIndex matches on this value, and the name and code lookups return
	 * it.
	 */
	private int order = 0;
	private String url = "";
	private String urlCheck = "";
	private String regex = "";
	private String fields = "";
	private boolean needsVerify = false;
	private boolean needsCookie = false;
	private boolean findCodeUrl = false;
	private String initUrl  = "";
	private String referUrl = "";
	private String codeRegex = "";
	private String codeUrl = "";
	private String finalUrl = "";

	public Carrier()
	{
		name = "";
		bgColor = 0xFFFFFFFF;
		txtColor = 0xFF000000;
		code = "";
		preference = "";
		url = "";
		order = 0;
		// The no-argument and positional constructors set urlCheck to null, whereas the JSON
		// constructor leaves it "" when its key is absent.
		urlCheck = null;
		regex = "";
	}
	
	public Carrier(int order, int bgColor, int txtColor, String name, String code, String preference, int maxLength, String url)
	{
		this.name = name;
		this.bgColor = bgColor;
		this.txtColor = txtColor;
		this.code = code;
		this.preference = preference;
		this.url = url;
		this.order = order;
		this.urlCheck = null;
		this.regex = "";
	}

	public Carrier(int order, String name, String code, String preference, int maxLength, String url)
	{
		this.name = name;
		this.bgColor = 0xFFFFFFFF;
		this.txtColor = 0xFF000000;
		this.code = code;
		this.preference = preference;
		this.url = url;
		this.order = order;
		this.urlCheck = null;
		this.regex = "";
	}
	
	public Carrier(String name, String code, String preference, int maxLength, String url)
	{
		this.name = name;
		this.bgColor = 0xFFFFFFFF;
		this.txtColor = 0xFF000000;
		this.code = code;
		this.preference = preference;
		this.url = url;
		this.order = 0;
		this.urlCheck = null;
		this.regex = "";
	}
	
	public Carrier(JSONObject carrierInfo) 
	{
		// A missing or malformed required key throws into the empty catch, which leaves that field
		// and every later one at its initializer; a missing "pref", for example, also leaves url
		// and order at their defaults.
		try
		{
			this.name = carrierInfo.getString("name");
			// Color.parseColor takes strings such as "#RRGGBB" or "#AARRGGBB"; one it cannot parse
			// throws and ends the parse here.
			this.bgColor = Color.parseColor(carrierInfo.getString("color"));
			this.txtColor = 0x000000;
			this.code = carrierInfo.getString("id");
			this.preference = carrierInfo.getString("pref");
			this.url = carrierInfo.getString("url");
			this.order = carrierInfo.getInt("index");
			
			if(carrierInfo.has("urlCheck"))
				this.urlCheck = carrierInfo.getString("urlCheck");
			
			if(carrierInfo.has("regex"))
				this.regex = carrierInfo.getString("regex");

			if(carrierInfo.has("fields"))
				this.fields = carrierInfo.getString("fields");
			
			// When "verify" is present, "cookie", "initUrl", "referUrl", "codeUrl" and "finalUrl"
			// are all required; "codeRegex" is required only when "findCodeUrl" is present.
			if(carrierInfo.has("verify"))
			{
				this.needsVerify = carrierInfo.getBoolean("verify");
				this.needsCookie = carrierInfo.getBoolean("cookie");
				this.initUrl = carrierInfo.getString("initUrl");
				this.referUrl = carrierInfo.getString("referUrl");
				this.codeUrl = carrierInfo.getString("codeUrl");
				this.finalUrl = carrierInfo.getString("finalUrl");
				
				if(carrierInfo.has("findCodeUrl"))
				{
					this.findCodeUrl = carrierInfo.getBoolean("findCodeUrl");
					this.codeRegex = carrierInfo.getString("codeRegex");
				}
				
			}
		}
		catch(Exception ex)
		{
		}
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public int getBGColor()
	{
		return this.bgColor;
	}
	
	public int getTextColor()
	{
		return this.txtColor;
	}
	
	public String getCode()
	{
		return this.code;
	}
	
	public String getPeference()
	{
		return this.preference;
	}
	
	public String getURL()
	{
		return this.url;
	}
	
	public int getOrder()
	{
		return this.order;
	}
	
	public String getUrlCheck()
	{
		return this.urlCheck;
	}

	public String getRegex()
	{
		return this.regex;
	}
	
	public String getFields()
	{
		return this.fields;
	}
	
	public boolean needsVerify()
	{
		return this.needsVerify;
	}
	
	public boolean needsCookie()
	{
		return this.needsCookie;
	}
	
	public boolean findCodeUrl()
	{
		return this.findCodeUrl;
	}
	
	public String getInitUrl()
	{
		return this.initUrl;
	}
	
	public String getReferUrl()
	{
		return this.referUrl;
	}
	
	public String getCodeRegex()
	{
		return this.codeRegex;
	}
	
	public String getCodeUrl()
	{
		return this.codeUrl;
	}
	
	public String getFinalUrl()
	{
		return this.finalUrl;
	}
	
	public void setUrlCheck(String url)
	{
		this.urlCheck = url;
	}
	
	public void setRegex(String value)
	{
		this.regex = value;
	}
	
	public void setFields(String value)
	{
		this.fields = value;
	}
	
	public static String autoDetect(String trackingNum)
	{
		String carrier = null;
		
		try
		{
		    if (trackingNum != null)
			{
		        // Case is folded and spaces and hyphens are removed first, so "1z 999-..." still
		        // meets the "1Z" test.
		        trackingNum = trackingNum.toUpperCase().replace(" ", "").replace("-", "");

		        // The tests run in this order and the first match wins; the UPS check sees only
		        // the part after "1Z". Input too short for a prefix substring throws, and the
		        // catch turns that into a null result.
		        if(trackingNum.substring(0, 2).equals("1Z") && checkUPS(trackingNum.substring(2)))
		            carrier = "ups";
		        else if(trackingNum.substring(0, 1).equals("C") && checkAlpha(trackingNum))
		            carrier = "ontrac";
		        else if(trackingNum.substring(0, 3).equals("G2E") && checkAlpha(trackingNum))
		            carrier = "ensenda";
		        else if(checkDHL(trackingNum))
		            carrier = "dhl";
		        else if(checkFedex(trackingNum))
		            carrier = "fedex";
		        else if(checkUSPS(trackingNum))
		            carrier = "usps";
		        else if(checkUSPS("91" + trackingNum))
		            carrier = "usps";
		    }
		}
		catch (Exception ex)
		{
			
		}

	    return carrier;
	}
	
	public static String getCarrierCodeByName(String name)
	{
		String code = "";
	    // Walks MAP_CARRIERS in its iteration order and returns the code of the first carrier
	    // whose name is exactly equal, or "" if none is.
	    Iterator<Map.Entry<String, Carrier>> iterator = CarrierManager.MAP_CARRIERS.entrySet().iterator();
	    
	    while(iterator.hasNext())
	    {
	      Map.Entry<String, Carrier> pairs = iterator.next();
	      Carrier carrier = pairs.getValue();
	      
	      if(carrier.getName().equals(name))
	      {
	    	  code = carrier.getCode();
	    	  break;
	      }
	    }
	    
		return code;
	}
	
	public static int getCarrierIndex(int order)
	{
		// Returns the array position of the carrier whose order equals the argument, or -1.
		int index = -1;
		for(int i = 0 ; i < CarrierManager.carrierData.length; i++)
	    {
	    	if (CarrierManager.carrierData[i].getOrder() == order)
	    	{
	    		index = i;
	    		break;
	    	}
	    }
		
		return index;
	}
	
	public static int getCarrierIndexByName(String name)
	{
		int index = -1;
		
		for(int i = 0; i < CarrierManager.carrierData.length; i++)
		{
			// A null name throws here, because equals is called on the argument.
			if(name.equals(CarrierManager.carrierData[i].getName()))
			{
				// Returns the matched carrier's order, not i; getCarrierAlphaIndexByName returns
				// the position instead.
				index = CarrierManager.carrierData[i].getOrder();
				break;
			}	
		}
		
		return index; 
	}
	
	public static int getCarrierIndexByCode(String code)
	{
		int index = -1;
		
		for(int i = 0; i < CarrierManager.carrierData.length; i++)
		{
			if(code.equals(CarrierManager.carrierData[i].getCode()))
			{
				index = CarrierManager.carrierData[i].getOrder();
				break;
			}
				
		}
		
		return index; 
	}
	
	public static int getCarrierAlphaIndexByName(String name)
	{
		int index = -1;
		
		for(int i = 0; i < CarrierManager.carrierData.length; i++)
		{
			if(name.equals(CarrierManager.carrierData[i].getName()))
			{
				// Position in CarrierManager.carrierData; -1 stays when no name matches.
				index = i;
				break;
			}	
		}
		
		return index; 
	}
	
	public static int getCarrierAlphaIndexByCode(String code)
	{
		int index = -1;
		
		for(int i = 0; i < CarrierManager.carrierData.length; i++)
		{
			if(code.equals(CarrierManager.carrierData[i].getCode()))
			{
				index = i;
				break;
			}
				
		}
		
		return index; 
	}
	
    private static boolean checkFedex(String trackingNum)
    {
        // Long forms are cut to a 12- or 15-digit core first: 32 characters keep indexes 16 to 27,
        // 34 keep everything from index 22, and 22 starting with "96" drop the first 7; any other
        // length is checked as it is.
        if (trackingNum.length() == 32)
        {
            trackingNum = trackingNum.substring(16, 16 + 12);
        }
        else if (trackingNum.length() == 34)
        {
            trackingNum = trackingNum.substring(22);
        }
        else if (trackingNum.length() == 22 && trackingNum.substring(0, 2).equals("96"))
        {
            trackingNum = trackingNum.substring(7);
        }

        try
        {
            int[] multiples = new int[] {1, 3, 7};

            // The first 11 digits are read right to left with weights 1, 3, 7 repeating, and the
            // sum mod 11 must equal the last digit. For "000000000011" only index 10 is non-zero
            // with weight 1, so the sum is 1 and matches the final 1; a remainder of 10 never
            // matches one digit.
            if (trackingNum.length() == 12)
            {
                int sum = 0;
                int i = 0;
                
                for(int x = 10; x >= 0; x--,i++)
                {
                    int num = Integer.parseInt(trackingNum.substring(x, x+1));
                    sum += num * multiples[i % multiples.length];
                }

                if (Integer.parseInt(trackingNum.substring(11)) == (sum % 11))
                    return true;

                else
                    return false;
            }
            else if (trackingNum.length() == 15)
            {
                int sum = 0;
                int checkSum = 0;
                int i = 0;
                
                // Reading the first 14 digits right to left, even steps (starting at index 13) go
                // to sum and odd steps to checkSum; sum is tripled and added afterwards.
                for(int x = 13; x >= 0; x--,i++)
                {
                    if((i % 2) == 0)
                        sum += Integer.parseInt(trackingNum.substring(x, x+1)); 
                    else
                        checkSum += Integer.parseInt(trackingNum.substring(x, x+1));
                }

                checkSum += (sum * 3);
                // This is the distance up to the next multiple of ten: checkSum 47 gives ((46 /
                // 10) + 1) * 10 = 50 and a difference of 3, which must equal the last digit, while
                // 50 gives 0.
                int nextTenMultiple = ((checkSum-1) / 10 + 1) * 10;
                int difference = nextTenMultiple - checkSum;

                if (difference == Integer.parseInt(trackingNum.substring(14)))
                    return true;

                else
                    return false;
            }
        }
        catch (Exception ex)
        {
            return false;
        }

        return false;

    }
	
    private static boolean checkDHL(String trackingNum)
    {
        try
        {
            if (trackingNum.length() == 10)
            {
                // The first nine digits are taken mod 7 and compared with the last digit, the
                // check digit.
                int quotient = (int)(Double.parseDouble(trackingNum.substring(0, 9)) / 7.0);
                // For "1000000002", 100000000 / 7 truncates to 14285714, and 100000000 - 99999998
                // leaves 2, which matches the last digit.
                int remainder = (int)(Double.parseDouble(trackingNum.substring(0, 9)) - (quotient * 7.0));

                if (remainder == Integer.parseInt(trackingNum.substring(trackingNum.length()-1)))
                    return true;
                else
                    return false;
            }
        }
        catch (Exception ex)
        {
            return false;
        }

        return false;
    }
    
    private static boolean checkUSPS(String trackingNum)
    {
        try
        {
            int sum = 0;
            int checkSum = 0;
    	    int i = 0;
            int len = trackingNum.length();

            // Input shorter than 20 characters falls through to false.
            if (len >= 20)
            {
                // Starting at the second-to-last character and moving left, digits alternate into
                // sum and checkSum, and sum is then weighted by 3.
                for(int x = len-2; x >= 0; x--,i++)
                {
                    if((i % 2) == 0)
                        sum += Integer.parseInt(trackingNum.substring(x, x+1)); 
                    else
                        checkSum += Integer.parseInt(trackingNum.substring(x, x+1));
                }

                checkSum += (sum*3);
                int nextTenMultiple = ((checkSum-1) / 10 + 1) * 10;
                int lastInt = Integer.parseInt(trackingNum.substring(len-1));

                // Three conditions pass: the last digit equals 10 minus checkSum mod 10, or equals
                // the distance to the next multiple of ten, or checkSum is itself a multiple of
                // ten, in which case any last digit passes. For checkSum 47 the first two both
                // give 3.
                if (lastInt == (10 - (checkSum % 10)))
                    return true;
                else if (lastInt == nextTenMultiple - checkSum)
                    return true;
                else if ((checkSum % 10) == 0)
                    return true;
                else
                    return false;
            }
        }
        catch (Exception ex)
        {
            return false;
        }

        return false;
    }

    private static boolean checkAlpha(String trackingNum)
    {
        // Letters are replaced by single digits so the string can be summed; any non-digit left
        // over makes parseInt throw, and the method returns false.
        String trackingReplace = trackingNum.replace("A", "2").replace("B", "3").replace("C", "4").replace("D", "5").replace("E", "6").replace("F", "7").
	    replace("G", "8").replace("H", "9").replace("I", "0").replace("J", "1").replace("K", "2").replace("L", "3").replace("M", "4").replace("N", "5").
	    replace("O", "6").replace("P", "7").replace("Q", "8").replace("R", "9").replace("S", "0").replace("T", "1").replace("U", "2").replace("V", "3").
	    replace("W", "4").replace("X", "5").replace("Y", "6").replace("Z", "7");

    	int sum = 0;
    	int check = 0;
    	try
    	{
        	// Every character, the last one included, is added, and the total mod 10 is compared
        	// with that last digit.
        	for(int x = 0; x < trackingReplace.length(); x++)
        		sum += Integer.parseInt(trackingReplace.substring(x, x+1));

        	check = Integer.parseInt(trackingReplace.substring(trackingReplace.length()-1));

            return (sum % 10 == check);
    	}
    	catch (Exception ex)
        {
            return false;
        }
    }
        
    private static boolean checkUPS(String trackingNum)
    {
		// The same letter-to-digit replacement is applied to the number without its "1Z" prefix.
		String trackingReplace = trackingNum.replace("A", "2").replace("B", "3").replace("C", "4").replace("D", "5").replace("E", "6").replace("F", "7").
	    replace("G", "8").replace("H", "9").replace("I", "0").replace("J", "1").replace("K", "2").replace("L", "3").replace("M", "4").replace("N", "5").
	    replace("O", "6").replace("P", "7").replace("Q", "8").replace("R", "9").replace("S", "0").replace("T", "1").replace("U", "2").replace("V", "3").
	    replace("W", "4").replace("X", "5").replace("Y", "6").replace("Z", "7");

        try
    	{
    		// Only 16 characters are checked; any other length returns false.
    		if(trackingReplace.length() == 16)
    		{
    			int sum = 0;
    			for(int x = 0; x < trackingReplace.length(); x++)
    			{
    				// Characters at odd indexes (the second, fourth and so on) count double, so
    				// "12" contributes 1 + 2*2 = 5.
    				if ((x + 1) % 2 == 0)
                        sum += Integer.parseInt(trackingReplace.substring(x, x+1)) * 2;
                    else
                        sum += Integer.parseInt(trackingReplace.substring(x, x+1));
                }
    			
    			if((sum % 10) == Integer.parseInt(trackingReplace.substring(trackingReplace.length()-1)))
    				return true;
    		}
    	}
    	catch (Exception ex)
        {
            return false;
        }

        return false;
    }
}

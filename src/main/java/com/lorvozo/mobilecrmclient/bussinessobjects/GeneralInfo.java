/*
 * Parses a business's general details from a SOAP object: texts, coordinates, links, the logo
 * image bytes and a list of branches. Each branch element is handed to
 * Branch.instantiateFromSoapObject. Logo loading reports failure through the caller's loadErr
 * flag, just as Apearence does.
 */
package com.lorvozo.mobilecrmclient.bussinessobjects;

import com.lorvozo.mobilecrmclient.AppUtils;
import com.lorvozo.mobilecrmclient.soap.SoapResponse;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

public class GeneralInfo implements Serializable
{ 
	private static final long serialVersionUID = 1L;
	
	public String _aboutUs;
	public String _businessName;
	public int _imageId;
	public byte[] _logo;
	public double _latitude;
	public double _longitude;
	public String _phoneNumber;
	public String _url;
	public String _splashBackground;
	public Branch[] _branches;
	public String _helpUrl;
	public String _privacyPolicyUrl;
	public String _facebookLandingPage;
	public String _facebookAppName;
	public int _useCouponCode;
	
	/**
	 * A null soapObject yields null rather than an empty object, so callers must check the result.
	 */
	public static GeneralInfo instantiateFromSoapObject(SoapObject soapObject, boolean[] loadErr) 
	{
		GeneralInfo generalInfo;
		
		if(soapObject == null)
		{
			generalInfo = null;
		}
		else
		{
			generalInfo = new GeneralInfo();
	
			generalInfo._aboutUs = SoapResponse.getValueAsString(soapObject, "AboutUs"); //$NON-NLS-1$
			generalInfo._businessName = SoapResponse.getValueAsString(soapObject, "BussinesName"); //$NON-NLS-1$
			generalInfo._phoneNumber = SoapResponse.getValueAsString(soapObject, "PhoneNumber"); //$NON-NLS-1$
	        generalInfo._imageId = SoapResponse.getValueAsInt(soapObject, "ImageId"); //$NON-NLS-1$
	        generalInfo._latitude = SoapResponse.getValueAsDouble(soapObject, "Latitude"); //$NON-NLS-1$
	        generalInfo._longitude = SoapResponse.getValueAsDouble(soapObject, "Longitude"); //$NON-NLS-1$
	        generalInfo._splashBackground = SoapResponse.getValueAsString(soapObject, "SplashBackground"); //$NON-NLS-1$
	        generalInfo._helpUrl = SoapResponse.getValueAsString(soapObject, "SupportLinkStr");
	        generalInfo._privacyPolicyUrl = SoapResponse.getValueAsString(soapObject, "PrivacyStr");
	        generalInfo._facebookLandingPage = SoapResponse.getValueAsString(soapObject, "FacebookLandingPage");
	        generalInfo._facebookAppName = SoapResponse.getValueAsString(soapObject, "FacebookAppName");
	        // _useCouponCode is not read from the response; every parsed instance gets this fixed
	        // value.
	        generalInfo._useCouponCode = 1111;
	        generalInfo._url = SoapResponse.getValueAsString(soapObject, "WebsiteUrl");
	
			// The logo is fetched after _imageId is parsed; an id of 0 leaves _logo null and does
			// not raise loadErr.
			generalInfo._logo = getImage(generalInfo._imageId, loadErr);
	
			SoapObject branches = SoapResponse.getValueAsSoapObject(soapObject, "Branches"); //$NON-NLS-1$
			// _branches stays null, not an empty array, when the Branches element is missing or
			// has no children.
			if(branches != null && branches.getPropertyCount() > 0)
			{
				generalInfo._branches = new Branch[branches.getPropertyCount()];
				for(int j = 0; j < branches.getPropertyCount(); j++) 
				{
					// Each child property is cast to SoapObject, so a child of another type throws
					// ClassCastException.
					generalInfo._branches[j] = Branch.instantiateFromSoapObject((SoapObject) branches.getProperty(j));
				}
			}
		}

		return generalInfo;
	}
	
	// Get remote image -> byte array.
	private static byte[] getImage(int imageId, boolean[] loadErr)
	{
		byte[] imageData;
		
		if(imageId == 0)
		{
			imageData = null;
		}
		else
		{
			imageData = AppUtils.getRemoteImageData(AppUtils.buildImageUrl(imageId, false));
			if(imageData == null || imageData.length == 0)
				loadErr[0] = true;
		}

		return imageData;
	}
}

/*
 * Holds an app's visual settings parsed from a SOAP response and applies them to Android views and
 * the action bar. instantiateFromSoapObject reads colours, ids and flags, then fetches the image
 * bytes for each non-zero image id, and raises a shared error flag when a fetch returns nothing.
 * setAppearence, setActionBar and setActionBarTitle then colour views from the parsed fields.
 * Because the class is Serializable, the parsed result, including the image bytes, can be stored
 * or passed between components.
 */
package com.lorvozo.mobilecrmclient.bussinessobjects;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvozo.mobilecrmclient.AppUtils;
import com.lorvozo.mobilecrmclient.soap.SoapResponse;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

public class Apearence implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public int _theme;
	public int _backGroundImageId;
	public byte[] _background;
	public int _generalAlterBackgroundColor;
	public int _generalAlterFontColor;
	public int _generalBackgroundColor;
	public int _generalBorderColor;
	public int _generalButtonColor;
	public String _generalButtonFont;
	public int _generalButtonFontColor;
	public String _generalFont;
	public int _generalFontColor;
	public int _generalFontSize;
	public int _generalTitleColor;
	public int _settingsImageId;
	public byte[] _settingsIcon;
	public int _facebookImageId;
	public byte[] _facebookIcon;
	public int _mapImageId;
	public byte[] _mapIcon;
	public int _messageImageId;
	public byte[] _messageIcon;
	public int _phoneImageId;
	public byte[] _phoneIcon;
	public int _interfaceLanguage;
	public boolean _modelsAsList;
	public int _msgBackgroundColor;
	public int _numOfGridIcons;
	public boolean _hideSettingsIcon;
	public boolean _hideFacebookIcon;
	public boolean _hideMapIcon;
	public boolean _hideMessageIcon;
	public boolean _hidePhoneIcon;
	public int _splashBackgroundImageId;

	/**
	 * loadErr is an in/out flag array whose first slot is set to true if any image fetch fails; it
	 * is never cleared here, so one failure stays flagged across all six fetches and any earlier
	 * callers sharing the array.
	 */
	public static Apearence instantiateFromSoapObject(SoapObject soapObject, boolean[] loadErr) 
	{
		Apearence appearence = new Apearence();

		appearence._interfaceLanguage = SoapResponse.getValueAsInt(soapObject, "AppInterfaceLanguage"); //$NON-NLS-1$
        appearence._backGroundImageId = SoapResponse.getValueAsInt(soapObject, "BackgroundImageId"); //$NON-NLS-1$
        appearence._modelsAsList = SoapResponse.getValueAsBoolean(soapObject, "ButtonListDiplayInEntrenceScreen"); //$NON-NLS-1$
        appearence._settingsImageId = SoapResponse.getValueAsInt(soapObject, "DefinitionIconImageId"); //$NON-NLS-1$
        appearence._facebookImageId = SoapResponse.getValueAsInt(soapObject, "FacebookIconImageId"); //$NON-NLS-1$
        // Each colour falls back to white or black through getColor when its element is missing or
        // unparsable, so these fields always hold a usable colour.
        appearence._generalAlterBackgroundColor = getColor(SoapResponse.getValueAsString(soapObject, "GeneraAlterlBackgroundColor"), Color.WHITE); //$NON-NLS-1$
        appearence._generalAlterFontColor = getColor(SoapResponse.getValueAsString(soapObject, "GeneraAlterlFontColor"), Color.BLACK); //$NON-NLS-1$
        appearence._generalBackgroundColor = getColor(SoapResponse.getValueAsString(soapObject, "GeneralBackgroundColor"), Color.WHITE); //$NON-NLS-1$
        appearence._generalBorderColor = getColor(SoapResponse.getValueAsString(soapObject, "GeneralBoderColor"), Color.BLACK); //$NON-NLS-1$
        appearence._generalButtonColor = getColor(SoapResponse.getValueAsString(soapObject, "GeneralButtonColor"), Color.WHITE); //$NON-NLS-1$
        appearence._generalButtonFont = SoapResponse.getValueAsString(soapObject, "GeneralButtonFont"); //$NON-NLS-1$
        appearence._generalButtonFontColor = getColor(SoapResponse.getValueAsString(soapObject, "GeneralButtonFontColor"), Color.BLACK); //$NON-NLS-1$
        appearence._generalFont = SoapResponse.getValueAsString(soapObject, "GeneralFont"); //$NON-NLS-1$
        appearence._generalFontColor = getColor(SoapResponse.getValueAsString(soapObject, "GeneralFontColor"), Color.BLACK); //$NON-NLS-1$
        appearence._generalFontSize = SoapResponse.getValueAsInt(soapObject, "GeneralFontSize"); //$NON-NLS-1$
        appearence._msgBackgroundColor = getColor(SoapResponse.getValueAsString(soapObject, "GeneralMsgBgColor"), Color.WHITE); //$NON-NLS-1$
        appearence._generalTitleColor = getColor(SoapResponse.getValueAsString(soapObject, "GeneralTitleColor"), Color.BLACK); //$NON-NLS-1$
        appearence._mapImageId = SoapResponse.getValueAsInt(soapObject, "MapIconImageId"); //$NON-NLS-1$
        appearence._messageImageId = SoapResponse.getValueAsInt(soapObject, "MessageIconImageId"); //$NON-NLS-1$
        appearence._phoneImageId = SoapResponse.getValueAsInt(soapObject, "PhoneIconImageId"); //$NON-NLS-1$
        appearence._theme = SoapResponse.getValueAsInt(soapObject, "Theme"); //$NON-NLS-1$
        appearence._numOfGridIcons = SoapResponse.getValueAsInt(soapObject, "NumOfIconsToDisplayInGrid"); //$NON-NLS-1$
        
        // The images are fetched only after all ids are parsed, because getImage works from those
        // ids; an id of 0 leaves the matching byte array null without flagging an error.
        appearence._background = getImage(appearence._backGroundImageId, loadErr);
        appearence._settingsIcon = getImage(appearence._settingsImageId, loadErr);
        appearence._facebookIcon = getImage(appearence._facebookImageId, loadErr);
        appearence._mapIcon = getImage(appearence._mapImageId, loadErr);
        appearence._messageIcon = getImage(appearence._messageImageId, loadErr);
        appearence._phoneIcon = getImage(appearence._phoneImageId, loadErr);
        
        appearence._hideSettingsIcon = SoapResponse.getValueAsBoolean(soapObject, "HideDefinitionIcon");
        appearence._hideFacebookIcon = SoapResponse.getValueAsBoolean(soapObject, "HideFacebookIcon");
        appearence._hideMapIcon = SoapResponse.getValueAsBoolean(soapObject, "HideMapIcon");
        appearence._hideMessageIcon = SoapResponse.getValueAsBoolean(soapObject, "HideMessageIcon");
        appearence._hidePhoneIcon = SoapResponse.getValueAsBoolean(soapObject, "HidePhoneIcon");
        appearence._splashBackgroundImageId = SoapResponse.getValueAsInt(soapObject, "SplashBackgroundImageId");
        
        // A value of 0, which is what a missing or empty element yields here, is treated as unset
        // and replaced with a default: font size 18 and 4 grid icons.
        if(appearence._generalFontSize == 0)
        	appearence._generalFontSize = 18;
        
        if(appearence._numOfGridIcons == 0)
        	appearence._numOfGridIcons = 4;
        
		return appearence;
	}

	// Set items appearance to general appearance.
	// alternate - use the alternate color scheme.
	public void setAppearence(View item, boolean alternate) 
	{
    	// The order of the instanceof checks matters: Button is a subclass of TextView and
    	// ListView is a ViewGroup, so the more specific types must be tested first. Views of any
    	// other type are left unchanged.
    	if(item instanceof Button)
    	{
    		// The alternate scheme swaps the two button colours, so the fill becomes the font
    		// colour and the text becomes the button colour.
    		if(alternate)
    		{
    			((Button)item).setBackgroundColor(_generalButtonFontColor);
    			((Button)item).setTextColor(_generalButtonColor);
    		}
    		else
    		{
    			((Button)item).setBackgroundColor(_generalButtonColor);
    			((Button)item).setTextColor(_generalButtonFontColor);
    		}
    	}
    	else if(item instanceof TextView)
    	{
    		if(alternate)
    			((TextView)item).setTextColor(_generalTitleColor);
    		else
    			((TextView)item).setTextColor(_generalFontColor);
    	}
    	else if(item instanceof ListView)
    	{
			ColorDrawable divColor = new ColorDrawable(_generalBorderColor);
	        ((ListView)item).setDivider(divColor);
	        ((ListView)item).setDividerHeight(2);
    	}
    	else if(item instanceof ViewGroup)
    	{
    		// Alternate containers get a gradient built from the background colour with factor 0.4
    		// instead of a flat fill.
    		if(alternate)
    			((ViewGroup)item).setBackgroundDrawable(AppUtils.setGradient(_generalBackgroundColor, 0.4f));
    		else
    			((ViewGroup)item).setBackgroundColor(_generalBackgroundColor);
    	}
	}
	
	/**
	 * Sets the logo as icon, a gradient from the alternate background colour with factor 0.6 as
	 * background, and then the coloured subtitle.
	 */
	public void setActionBar(ActionBar actionBar, Resources res, String subTitle) 
	{
        // Set action bar.
		BitmapDrawable logo = AppUtils.getLogoAsDrawable(res);
        actionBar.setIcon(logo);
        actionBar.setBackgroundDrawable(AppUtils.setGradient(_generalAlterBackgroundColor, 0.6f));
        setActionBarTitle(actionBar, subTitle);
	}

	public void setActionBarTitle(ActionBar actionBar, String subTitle) 
	{	
        if(subTitle != null)
        {
	        // The alpha byte is masked off so the HTML colour has exactly six hex digits. For
	        // example, 0xFF336699 becomes 0x336699 and formats as "#336699".
	        int fontColor = _generalAlterFontColor & 0x00FFFFFF;
	        // subTitle is placed inside the font tag as-is, so any HTML it contains is parsed by
	        // Html.fromHtml too.
	        actionBar.setTitle(Html.fromHtml("<font color='" + String.format("#%06X", fontColor) + "'>" + subTitle + "</font>"));
        }
        else
        {
        	actionBar.setTitle(null);
        }
	}
	
	/**
	 * Colour strings come without a leading '#'. For example, "FF0000" parses as opaque red, and
	 * "80FF0000" as half-transparent red. A null or unparsable string returns defaultColor.
	 */
	public static int getColor(String colorString, int defaultColor)
	{
		if(colorString != null)
		{
			try
			{
		        return Color.parseColor("#" + colorString); //$NON-NLS-1$	
			}
			catch (IllegalArgumentException e)
			{
			}
		}
		
		return defaultColor;
	}
    
	// Get remote image -> byte array.
	public static byte[] getImage(int imageId, boolean[] loadErr)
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

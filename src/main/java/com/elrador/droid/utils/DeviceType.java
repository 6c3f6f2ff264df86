/*
 * Identifies the running handset as one of a fixed set of models. Each constant's identifier is
 * matched against Build.PRODUCT, or against Build.DEVICE for constants flagged as device fields.
 * getCurrent caches the first match in a public static field. Each constant also says whether
 * video may play over a mobile network, a flag DeviceUtils reads. OTHER has a null identifier, so
 * getProduct returns Build.PRODUCT itself for it.
 */
package com.elrador.droid.utils;

import android.os.Build;

public enum DeviceType
{
	// OTHER device is default device.
	EDISON_ATT("edison_att_us", false),
	ELECTRIFY("uscc_us"),
	SOLANA("solana_vzw"),
	SUNFIRE("moto_sunfire"),
	TARGA("targa_vzw"),
	SHADOW("shadow_vzw"),
	OLYMPUS("olyatt"),
	DINARA("dinara_att_us", false),
	SPYDER_VZW("spyder_vzw"),
	
	ARGONSPIN("ArgonSpin", true, true),
	TINQ("XT560"),
	IRONMAXTV("XT682"),
	IRONMAX("XT615"),
	TINBOOST_PLUS("XT556"),
	TINBOOST_PLUS_TRACFONE("XT555C"),
	ARGONMINI_1("XT389"),
	ARGONMINI_2("XT390"),
	ARGONQ_SINGLE_SIM("XT395"),
	ARGONQ_DOUBLE_SIM("XT397"),
	
	ELWAY_PLUS("umts_elway", true, true),
	DOMINO_PLUS("XT531"),
	JORDAN_UMTS("umts_jordan", true, true),
	
	EDISON_LATAM("edison", true, true),
	
	OTHER(null);

	// Marketing-name aliases for the device types above
	public static final DeviceType ATRIX = OLYMPUS;
	public static final DeviceType ATRIX_2 = EDISON_ATT;
	public static final DeviceType DROID_X = SHADOW;
	public static final DeviceType DROID_3 = SOLANA;
	public static final DeviceType DROID_BIONIC = TARGA;
	public static final DeviceType PHOTON = SUNFIRE;
	
	public static final DeviceType DEFY_PLUS = JORDAN_UMTS;

	private String product;
	private boolean supportsVideoOverMobile;
	private boolean isDeviceField;

	/**
	 * One-argument constants allow mobile video and are matched against Build.PRODUCT.
	 */
	DeviceType(String product)
	{
		this(product, true, false);
	}
	
	DeviceType(String product, boolean supportsVideoOverMobile)
	{
		this(product, supportsVideoOverMobile, false);
	}
	
	DeviceType(String product, boolean supportsVideoOverMobile, boolean isDeviceField)
	{
		this.product = product;
		this.supportsVideoOverMobile = supportsVideoOverMobile;
		this.isDeviceField = isDeviceField;
	}

	public String getProduct()
	{
		return product == null ? Build.PRODUCT : product;
	}

	public boolean supportsVideoOverMobile()
	{
		return supportsVideoOverMobile;
	}
	
	public boolean isDeviceField()
	{
		return isDeviceField;
	}
	
	

	/**
	 * Cache read by getCurrent; because it is public, assigning it overrides detection until it is
	 * set back to null.
	 */
	public static DeviceType currentDeviceType = null;

	public static DeviceType getCurrent()
	{
		if (currentDeviceType == null)
		{
			// Declaration order decides ties, so the first matching constant wins. OTHER comes
			// last, and since its getProduct returns Build.PRODUCT it matches whenever it is
			// reached (given a non-null Build.PRODUCT), so the null fallback below is only a
			// guard.
			for (DeviceType type : values())
			{
				if( !type.isDeviceField() && Build.PRODUCT.equals(type.getProduct()))
				{
					currentDeviceType = type;
					break;
				}
				
				if(type.isDeviceField() && Build.DEVICE.equals(type.getProduct()))
				{
					currentDeviceType = type;
					break;
				}
			}
			
			if (currentDeviceType == null)
			{
				currentDeviceType = OTHER;
			}
		}

		return currentDeviceType;
	}
	
}

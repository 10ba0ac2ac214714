package com.example.multistageshotdetector;

public enum ShotDetectorStatus {
	
	SearchingForCrack("Searching For Crack"),
	SearchingForThump("Searching For Thump"),
	SearchingForBiggerThump("Searching For Bigger Thump"),
	Waiting("Waiting");
	
	private String strDomain;
	private ShotDetectorStatus(String aDomain)
	{
		strDomain = aDomain;
	}

	@Override
	public String toString()
	{
		return strDomain;
	}
	
	/**
	 * Matches the display text ignoring case, not the constant name. Returns null if nothing
	 * matches.
	 */
	public static ShotDetectorStatus fromString(String text)
	{
		for (ShotDetectorStatus b : ShotDetectorStatus.values()) {
			if (b.strDomain.equalsIgnoreCase(text)) {
				return b;
			}
		}
		return null;
	}

}

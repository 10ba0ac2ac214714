/*
 * Lists the detector's states, each with display text for toString and a lookup back from that
 * text.
 */
package com.example.multistageshotdetector;

public enum ShotDetectorStatus {
	
	SearchingForCrack("Searching For Crack"),
	SearchingForThump("Searching For Thump"),
	SearchingForBiggerThump("Searching For Bigger Thump"),
	Waiting("Waiting");
	
	private String displayText;
	private ShotDetectorStatus(String text)
	{
		displayText = text;
	}

	@Override
	public String toString()
	{
		return displayText;
	}
	
	/**
	 * Matches the display text ignoring case, so "waiting" gives Waiting; unknown text gives null.
	 */
	public static ShotDetectorStatus fromString(String text)
	{
		for (ShotDetectorStatus b : ShotDetectorStatus.values()) {
			if (b.displayText.equalsIgnoreCase(text)) {
				return b;
			}
		}
		return null;
	}

}

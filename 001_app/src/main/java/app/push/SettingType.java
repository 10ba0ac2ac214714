package app.push;

public enum SettingType {
	BOOLEAN, STRING, FLOAT, INT, LONG, UNDEF;
	
	/**
	 * Names match case-insensitively. A null or unknown name gives UNDEF.
	 */
	public static SettingType fromString(String s) {
		for (SettingType e : SettingType.values()) {
			if (e.toString().equalsIgnoreCase(s)) {
				return e;
			}
		}
		
		return UNDEF;
	}
}

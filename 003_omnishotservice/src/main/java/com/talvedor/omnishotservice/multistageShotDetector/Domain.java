/*
 * Names the two signal domains a sample can be read in, with display text; fromString matches that
 * text ignoring case, so "power" gives Power, and returns null when nothing matches.
 */
package com.talvedor.omnishotservice.multistageShotDetector;

    public enum Domain {
        Power("Power"),
        Time("Time") ;

        private String strDomain;

        private Domain(String aDomain) {
            strDomain = aDomain;
        }


        @Override
        public String toString(){
            return strDomain;
        }

        public static Domain fromString(String text) {
            for (Domain b : Domain.values()) {
                if (b.strDomain.equalsIgnoreCase(text)) {
                    return b;
                }
            }
            return null;
        }

}

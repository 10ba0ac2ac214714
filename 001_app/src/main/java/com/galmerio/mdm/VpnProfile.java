package com.galmerio.mdm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds VPN settings and can be sent across processes. Setters store values as given, with no
 * range or null checks.
 */
public class VpnProfile implements Parcelable {
    public String mVpnName;                     // Name of the VPN
    public String mVpnServer;                   // Address of VPN server
    public String mUserName;                    // Username of the VPN account
    public String mPassword;                    // Password of the VPN account
    public String mPreSharedKey;                // A secret key to encrypt the Vpn
                                                // connection
    public int mType = TYPE_PPTP;               // Type of VPN.
    public String mDnsServers;                  // DNS server addresses to
                                                // use with this VPN connection.
    public String mSearchDomains;               // DNS search domains for this
                                                // VPN connection
    public String mRoutes;                      // Destination network routes
    public boolean mMppe = true;                // Enable/Disable MPPE
    public String mL2tpSecret;                  // L2TP shared secret
    public String mIpsecIdentifier;             // IPsec identifier
    public String mIpsecUserCert;               // IPsec user certificate name
    public String mIpsecCaCert;                 // IPsec ca certificate name
    public String mIpsecServerCert;             // IPsec server certificate name
    public String mBackupServer;                // Backup VPN server
    public int mIkeKeyType = IKE_KEY_TYPE_NONE; // IKE key type
    public byte[] mUserCertificate;             // User certificate field
    public String mUserCertificatePassword;     // password for user certificate
    public byte[] mCaCertificate;               // CA certificate field
    public String mCaCertificatePassword;       // password for ca certificate
    /**
     * These defaults come from the constants below: automatic identity, IKE version 1, split
     * tunnel off, Suite B off, aggressive phase 1 mode and the default DH group.
     */
    public int mIPsecIdentifierType = IKE_IDENTITY_AUTOMATIC;
    /**
     * The literal 1 equals IKE_VERSION_1.
     */
    public int mIkeVersion = 1;
    public int mSplitTunnelType = SPLIT_TUNNEL_TYPE_DISABLED;
    public boolean mDeadPeerDetection = true; // Dead Peer Detection
    public boolean mPfs = false;              // PFS
    public int mSuiteBType = SUITE_B_TYPE_DISABLED;
    public int mP1mode = P1_MODE_AGGRESSIVE;
    public int mDhGroup = DH_GROUP_DEFAULT;

    // IKE versions
    public static final int IKE_VERSION_1 = 1;
    public static final int IKE_VERSION_2 = 2;

    // VPN types
    public static final int TYPE_PPTP = 0;            // PPTP VPN connection
    public static final int TYPE_L2TP_IPSEC_PSK = 1;  // L2TP VPN connection
    public static final int TYPE_L2TP_IPSEC_RSA = 2;  // L2TP VPN connection
    public static final int TYPE_IPSEC_XAUTH_PSK = 3; // IPSec VPN connection
    public static final int TYPE_IPSEC_XAUTH_RSA = 4; // IPSec VPN connection
    public static final int TYPE_IPSEC_HYBRID_RSA = 5; // IPSec VPN connection

    // IKE key types
    public static final int IKE_KEY_TYPE_NONE = 0;            // No authentication use
    public static final int IKE_KEY_TYPE_DIGITAL_CERTIFICATE = 1; // Digital certificate use
    public static final int IKE_KEY_TYPE_PRE_SHARED_KEY = 2;  // Pre-shared key use
    public static final int IKE_KEY_TYPE_HYBRID_RSA = 3;      // RSA authentication use
    public static final int IKE_KEY_TYPE_EAP_MD5 = 4;         // EAP-MD5 authentication use
    public static final int IKE_KEY_TYPE_EAP_MSCHAPV2 = 5;    // EAP-MSCHAPV2 authentication use

    public static final int IKE_IDENTITY_AUTOMATIC = 0;
    public static final int IKE_IDENTITY_IP_ADDRESS = 1;
    public static final int IKE_IDENTITY_DOMAIN_NAME = 2;
    public static final int IKE_IDENTITY_EMAIL_ADDRESS = 3;
    /**
     * Identity codes are not contiguous: 4 to 10 are skipped before IKE_KEY.
     */
    public static final int IKE_IDENTITY_IKE_KEY = 11;

    public static final int SPLIT_TUNNEL_TYPE_DISABLED = 0;
    public static final int SPLIT_TUNNEL_TYPE_MANUAL = 1;
    public static final int SPLIT_TUNNEL_TYPE_AUTOMATIC = 2;

    public static final int SUITE_B_TYPE_DISABLED = 0;
    public static final int SUITE_B_TYPE_GCM_128 = 1;
    public static final int SUITE_B_TYPE_GCM_256 = 2;
    public static final int SUITE_B_TYPE_GMAC_128 = 3;
    public static final int SUITE_B_TYPE_GMAC_256 = 4;

    /**
     * Phase 1 mode codes are 4 and 2, not 0 and 1, so store these constants rather than an index.
     */
    public static final int P1_MODE_AGGRESSIVE = 4;
    public static final int P1_MODE_MAIN = 2;

    /**
     * Except for DH_GROUP_DEFAULT (0), each value is the group number itself; for example
     * DH_GROUP_14 is 14.
     */
    public static final int DH_GROUP_DEFAULT = 0;
    public static final int DH_GROUP_1 = 1;
    public static final int DH_GROUP_2 = 2;
    public static final int DH_GROUP_5 = 5;
    public static final int DH_GROUP_14 = 14;
    public static final int DH_GROUP_15 = 15;
    public static final int DH_GROUP_16 = 16;
    public static final int DH_GROUP_17 = 17;
    public static final int DH_GROUP_18 = 18;
    public static final int DH_GROUP_24 = 24;

    /**
     * Only the name is set. Every other field keeps its declared default, so the type is PPTP and
     * MPPE and dead peer detection are on.
     */
    public VpnProfile(String vpnName) {
        mVpnName = vpnName;
    }

    /**
     * Get the name of the VPN
     * @return Name of the VPN.
     */
    public String getVpnName() {
        return mVpnName;
    }

    /**
     * Set the name of the VPN
     * @param vpnName name of the VPN.
     * @return void
     */
    public void setVpnName(String vpnName) {
        mVpnName = vpnName;
    }

    /**
     * Get the VPN server address
     * @return address of VPN server.
     */
    public String getVpnServer() {
        return mVpnServer;
    }

    /**
     * Set the VPN server address
     * @param vpnServer address of VPN server.
     */
    public void setVpnServer(String vpnServer) {
        mVpnServer = vpnServer;
    }

    /**
     * Get the username of VPN
     * @return username of VPN.
     */
    public String getUserName() {
        return mUserName;
    }

    /**
     * Set the username of VPN
     * @param userName username of VPN.
     */
    public void setUserName(String userName) {
        mUserName = userName;
    }

    /**
     * Get user password of VPN
     * @return user password of VPN.
     */
    public String getUserPassword() {
        return mPassword;
    }

    /**
     * Set user password of VPN
     * @param userPassword password of VPN
     */
    public void setUserPassword(String userPassword) {
        mPassword = userPassword;
    }

    /**
     * Set the major VPN type
     * @param type - VPN type.  It can
     *                be one of:
     *                {@link #TYPE_PPTP} (0: PPTP, default)
     *                {@link #TYPE_L2TP_IPSEC_PSK} (1: L2TP with pre shared key)
     *                {@link #TYPE_L2TP_IPSEC_RSA} (2: L2TP with certs)
     *                {@link #TYPE_IPSEC_XAUTH_PSK} (3: IPSec with pre shared key)
     *                {@link #TYPE_IPSEC_XAUTH_RSA} (4:IPSec with certs)
     *                {@link #TYPE_IPSEC_HYBRID_RSA} (5: IPSec hybrid authentication)
     * @return void
     */
    public void setType(int type) {
        mType = type;
    }

    /**
     * Get the major VPN type
     * @return the major VPN type, one of:
     *                {@link #TYPE_PPTP} (0: PPTP, default)
     *                {@link #TYPE_L2TP_IPSEC_PSK} (1: L2TP with pre shared key)
     *                {@link #TYPE_L2TP_IPSEC_RSA} (2: L2TP with certs)
     *                {@link #TYPE_IPSEC_XAUTH_PSK} (3: IPSec with pre shared key)
     *                {@link #TYPE_IPSEC_XAUTH_RSA} (4:IPSec with certs)
     *                {@link #TYPE_IPSEC_HYBRID_RSA} (5: IPSec hybrid authentication)
     */
    public int getType() {
        return mType;
    }

    /**
     * Set the DNS servers to be used with this connection.
     *
     * @param  dnsServers - DNS server addresses to
     *                use with this VPN connection.
     *
     */
    public void setDnsServers(String dnsServers) {
        mDnsServers = dnsServers;
    }

    /**
     * Get the DNS servers to be used with this connection
     *
     * @return DNS server addresses to
     *                use with this VPN connection.
     */
    public String getDnsServers() {
        return mDnsServers;
    }

    /**
     * Set the search domains to be used with this connection
     *
     * @param  searchDomains - DNS search domains for this
     *                VPN connection.
     */
     public void setSearchDomains(String searchDomains) {
        mSearchDomains = searchDomains;
     }

     /**
     * Get the search domains to be used with this connection
     *
     * @return DNS search domains for this
     *                VPN connection.
     */
    public String getSearchDomains() {
         return mSearchDomains;
    }

    /**
     * Set the routes of the network that will use the VPN
     * connection.
     * @param  routes - Destination network routes.
     */
    public void setRoutes(String routes) {
        mRoutes = routes;
    }

    /**
     * Get the routes of the network that will use the VPN connection.
     * @return Destination network routes.
     */
    public String getRoutes() {
        return mRoutes;
    }


    /**
     * Enable/disable MPPE encryption.
     * @param bMppe - set to "true" to enable encryption, "false" to disable.
     */
    public void setMppe(boolean bMppe) {
        mMppe = bMppe;
    }

    /**
     * Return MPPE encryption bit.
     * @return Return whether MPPE encryption is enabled or not.
     */
    public boolean getMppe() {
        return mMppe;
    }

    /**
     * Set the pre-shared key
     * @param preSharedKey - A secret key to encrypt the Vpn connection.
     */
    public void setPreSharedKey(String preSharedKey) {
        mPreSharedKey = preSharedKey;
    }

    /**
     * Return pre-shared key.
     * @return Return the pre-shared key.
     */
    public String getPreSharedKey() {
        return mPreSharedKey;
    }

    /**
     * Set the shared secret field of L2TP VPN connections
     * @param sharedSecret -  A shared secret to encrypt the L2TP VPN connection.
     */
    public void setL2tpSecret(String sharedSecret) {
        mL2tpSecret = sharedSecret;
    }

    /**
     * Return the L2TP Shared Secret.
     * @return Return Shared Secret for L2Tp.
     */
    public String getL2tpSecret() {
        return mL2tpSecret;
    }

    /**
     * Set the IPsec identifier value.
     * @param identifier - IPsec identifier
     */
    public void setIpsecIdentifier(String identifier) {
        mIpsecIdentifier = identifier;
    }

    /**
     * Return the IPsec Identifier.
     * @return Return the IPsec Identifier
     */
    public String getIpsecIdentifier() {
        return mIpsecIdentifier;
    }

    /**
     * Set the IPsec user certificate name.
     * @param userCert - IPsec user certificate name
     */
    public void setIpsecUserCert(String userCert) {
        mIpsecUserCert = userCert;
    }

    /**
     * Return the IPsec user certificate name.
     * @return Return the IPsec user certificate name
     */
    public String getIpsecUserCert() {
        return mIpsecUserCert;
    }

    /**
     * Set the IPsec CA certificate name.
     * @param caCert - IPsec caCert certificate name
     */
    public void setIpsecCaCert(String caCert) {
        mIpsecCaCert = caCert;
    }

    /**
     * Return the IPsec CA certificate name.
     * @return Return the IPsec CA certificate name
     */
    public String getIpsecCaCert() {
        return mIpsecCaCert;
    }

    /**
     * Set the IPsec server certificate name.
     * @param serverCert IPsec server certificate
     */
    public void setIpsecServerCert(String serverCert) {
        mIpsecServerCert = serverCert;
    }

    /**
     * Return the IPsec ServerCert value
     * @return Return the IPsec certificate name
     */
    public String getIpsecServerCert() {
        return mIpsecServerCert;
    }


    public void setBackupServer(String vpnBackupServer) {
        mBackupServer = vpnBackupServer;
    }

    public String getBackupServer() {
        return mBackupServer;
    }


    /**
     * Set the IKE key type.
     * @param ikeKeyType value can be one of  IKE_KEY_TYPE_NONE,
     *      IKE_KEY_TYPE_DIGITAL_CERTIFICATE, IKE_KEY_TYPE_PRE_SHARED_KEY,
     *      IKE_KEY_TYPE_HYBRID_RSA, IKE_KEY_TYPE_EAP_MD5,
     *      IKE_KEY_TYPE_EAP_MSCHAPV2
     */
    public void setIkeKeyType(int ikeKeyType) {
        mIkeKeyType = ikeKeyType;
    }

    /**
     * IKE key type.
     * @return ikeKeyType one of  IKE_KEY_TYPE_NONE, IKE_KEY_TYPE_DIGITAL_CERTIFICATE,
     *      IKE_KEY_TYPE_PRE_SHARED_KEY, IKE_KEY_TYPE_HYBRID_RSA,
     *      IKE_KEY_TYPE_EAP_MD5, IKE_KEY_TYPE_EAP_MSCHAPV2
     */
    public int getIkeKeyType() {
        return mIkeKeyType;
    }

    /**
     * Set the user certificate.
     * @param data User certificate.
     */
    public void setUserCertificate(byte[] data) {
        // Stores the caller's array itself, not a copy, so later changes to it show in this
        // profile.
        mUserCertificate = data;
    }

    /**
     * Return the existing user certificate.
     * @return return certificate as byte array.
     */
    public byte[] getUserCertificate() {
        // Returns the stored array itself; a caller that modifies it changes this profile.
        return mUserCertificate;
    }

    /**
     * Set the user certificate password.
     * @param userCertificatePassword User certificate password.
     */
    public void setUserCertificatePassword (String userCertificatePassword) {
        mUserCertificatePassword= userCertificatePassword;
    }

    /**
     * Get the user certificate password.
     */
    public String getUserCertificatePassword () {
        return mUserCertificatePassword;
    }


    /**
     * Set the Ca certificate.
     * @param data Ca certificate.
     */
    public void setCaCertificate(byte[] data) {
        // Stores the caller's array itself, not a copy, so later changes to it show in this
        // profile.
        mCaCertificate = data;
    }

    /**
     * Return the existing CA certificate.
     * @return return certificate as byte array.
     */
    public byte[] getCaCertificate() {
        // Returns the stored array itself; a caller that modifies it changes this profile.
        return mCaCertificate;
    }

    /**
     * Set the Ca certificate password.
     * @param caCertificatePassword Ca certificate password.
     */
    public void setCaCertificatePassword (String caCertificatePassword) {
        mCaCertificatePassword = caCertificatePassword;
    }

    /**
     * Get the Ca certificate password.
     */
    public String getCaCertificatePassword () {
        return mCaCertificatePassword;
    }

    /**
     * Expects one of the IKE_IDENTITY_ constants; any int is accepted.
     */
    public void setIPsecIdentifierType(int identityType) {
        mIPsecIdentifierType = identityType;
    }

    public int getIPsecIdentifierType() {
        return mIPsecIdentifierType;
    }

    /**
     * Expects IKE_VERSION_1 or IKE_VERSION_2; the value is not checked.
     */
    public void setIkeVersion(int ikeVersion) {
         mIkeVersion = ikeVersion;
    }

    public int getIkeVersion() {
         return mIkeVersion;
    }

    /**
     * Expects one of the SPLIT_TUNNEL_TYPE_ constants; the value is not checked.
     */
    public void setSplitTunnelType(int splitTunnelType) {
         mSplitTunnelType = splitTunnelType;
    }

    public int getSplitTunnelType() {
         return mSplitTunnelType;
    }

    public void setDeadPeerDetection(boolean deadPeerDetection) {
         mDeadPeerDetection = deadPeerDetection;
    }

    public boolean getDeadPeerDetection() {
         return mDeadPeerDetection;
    }

    public void setPfs(boolean pfs) {
         mPfs = pfs;
    }

    public boolean getPfs() {
         return mPfs;
    }

    /**
     * Expects one of the SUITE_B_TYPE_ constants; the value is not checked.
     */
    public void setSuiteBType(int suiteBType) {
         mSuiteBType = suiteBType;
    }

    public int getSuiteBType() {
         return mSuiteBType;
    }

    /**
     * Expects P1_MODE_AGGRESSIVE (4) or P1_MODE_MAIN (2); the value is not checked.
     */
    public void setP1mode(int p1mode) {
         mP1mode = p1mode;
    }

    public int getP1mode() {
         return mP1mode;
    }

    /**
     * Expects one of the DH_GROUP_ constants; the value is not checked.
     */
    public void setDhGroup(int dhgroup) {
         mDhGroup = dhgroup;
    }

    public int getDhGroup() {
         return mDhGroup;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel argDest, int argFlags) {
       // The field order here must match the Parcel constructor exactly. Adding, removing or
       // moving a field on one side only shifts every later read onto the wrong field.
       argDest.writeString(mVpnName);
       argDest.writeString(mVpnServer);
       argDest.writeString(mUserName);
       argDest.writeString(mPassword);
       argDest.writeString(mPreSharedKey);
       argDest.writeInt(mType);
       argDest.writeString(mDnsServers);
       argDest.writeString(mSearchDomains);
       argDest.writeString(mRoutes);
       // Booleans are written as one byte, 1 or 0, and read back as true only when that byte is 1.
       argDest.writeByte((byte) (mMppe ? 1 : 0));
       argDest.writeString(mL2tpSecret);
       argDest.writeString(mIpsecIdentifier);
       argDest.writeString(mIpsecUserCert);
       argDest.writeString(mIpsecCaCert);
       argDest.writeString(mIpsecServerCert);
       argDest.writeString(mBackupServer);
       argDest.writeInt(mIkeKeyType);
       // A null array is written as a null marker, and createByteArray reads it back as null, so
       // missing certificates survive the round trip.
       argDest.writeByteArray(mUserCertificate);
       argDest.writeString(mUserCertificatePassword);
       argDest.writeByteArray(mCaCertificate);
       argDest.writeString(mCaCertificatePassword);
       argDest.writeInt(mIPsecIdentifierType);
       argDest.writeInt(mIkeVersion);
       argDest.writeInt(mSplitTunnelType);
       argDest.writeByte((byte) (mDeadPeerDetection ? 1 : 0));
       argDest.writeByte((byte) (mPfs ? 1 : 0));
       argDest.writeInt(mSuiteBType);
       argDest.writeInt(mP1mode);
       argDest.writeInt(mDhGroup);
    }

    /**
     * Parcelable needs this public static final field named CREATOR to rebuild profiles from a
     * parcel.
     */
    public static final Parcelable.Creator<VpnProfile> CREATOR =
                        new Parcelable.Creator<VpnProfile>() {
        @Override
        public VpnProfile createFromParcel(Parcel argSrc) {
              return new VpnProfile(argSrc);
            }

        @Override
        public VpnProfile[] newArray(int argSize) {
              // Every slot of the new array starts as null.
              return new VpnProfile[argSize];
            }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them. Being private, it can only be
     * called from inside this class, here through CREATOR.
     */
    private VpnProfile(Parcel argSrc) {
       mVpnName = argSrc.readString();
       mVpnServer = argSrc.readString();
       mUserName = argSrc.readString();
       mPassword = argSrc.readString();
       mPreSharedKey = argSrc.readString();
       // Ints are read back unchecked, so an out-of-range type or mode survives a round trip
       // unchanged.
       mType = argSrc.readInt();
       mDnsServers = argSrc.readString();
       mSearchDomains = argSrc.readString();
       mRoutes = argSrc.readString();
       mMppe = (argSrc.readByte() == 1);
       mL2tpSecret = argSrc.readString();
       mIpsecIdentifier = argSrc.readString();
       mIpsecUserCert = argSrc.readString();
       mIpsecCaCert = argSrc.readString();
       mIpsecServerCert = argSrc.readString();
       mBackupServer = argSrc.readString();
       mIkeKeyType = argSrc.readInt();
       mUserCertificate = argSrc.createByteArray();
       mUserCertificatePassword = argSrc.readString();
       mCaCertificate = argSrc.createByteArray();
       mCaCertificatePassword = argSrc.readString();
       mIPsecIdentifierType = argSrc.readInt();
       mIkeVersion = argSrc.readInt();
       mSplitTunnelType = argSrc.readInt();
       mDeadPeerDetection = (argSrc.readByte() == 1);
       mPfs = (argSrc.readByte() == 1);
       mSuiteBType = argSrc.readInt();
       mP1mode = argSrc.readInt();
       mDhGroup = argSrc.readInt();
    }

}

/*
 * Process-wide singleton holding session state in memory: login name and secret, the previous
 * account kept while switching, sync options, local-password settings, city and coordinates, and
 * timestamps. The one instance is made when the class is first loaded, and the private constructor
 * leaves getInstance as the only way to reach it. Each setter overwrites one field and no setter
 * changes another field, so related values such as city and currentCity are kept in step by the
 * caller.
 */
package com.telvevel.accountbook.session;

public class SessionManager {

	/**
	 * Class initialisation happens once per class loader, and the JVM guards it against concurrent
	 * threads, so exactly one instance exists.
	 */
	private static SessionManager instance = new SessionManager();

	private boolean firstTime;

	private String appVersion = null;

	private String city;

	private String lastDateTime = null;

	// 用于登录
	private String username;

	/**
	 * Read together with username by isLogined.
	 */
	private String secret;

	private boolean autoSync;

	private boolean wifiSync;

	// 用于切换账户
	private String oldUsername;

	/**
	 * Paired with oldUsername; neither is filled from username or secret here, so a caller sets
	 * them before switching accounts.
	 */
	private String oldSecret;

	private boolean forceSync = false;

	private boolean switching = false;

	// 是否需要密码
	private String localPassword = null;
	// 找回密码方式
	private int findLocalPasswordWay = -1;

	// 找回密码email;
	private String findLocalPasswordEmail;

	// 是否已验证本地密码
	private boolean checkedLocalPassword = false;

	/**
	 * Starts at -1 rather than 0 until setLockedTime is called.
	 */
	private long lockedTime = -1;

	private String codeValue;

	private boolean forceCity = false;

	/**
	 * Separate from city and forceCity; setting one leaves the others as they were.
	 */
	private String currentCity;

	private double lng = -1D;

	/**
	 * lat and lng both start at -1, and neither setter checks the range of the value it stores.
	 */
	private double lat = -1D;

	// 上一次同步时间
	private String lastSyncTime = null;

	private boolean prizeState = false;

	private SessionManager() {

	}

	public static SessionManager getInstance() {
		return instance;
	}

	public void setFirstTime(boolean firstTime) {
		this.firstTime = firstTime;
	}

	public boolean isFirstTime() {
		return firstTime;
	}

	public String getLastDateTime() {
		return lastDateTime;
	}

	public void setLastDateTime(String lastDateTime) {
		this.lastDateTime = lastDateTime;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	/**
	 * True only when both values are non-null; empty strings still count as logged in, and setting
	 * either one to null logs out.
	 */
	public boolean isLogined() {
		return username != null && secret != null;
	}

	public boolean isAutoSync() {
		return autoSync;
	}

	public void setAutoSync(boolean autoSync) {
		this.autoSync = autoSync;
	}

	public boolean isWifiSync() {
		return wifiSync;
	}

	public void setWifiSync(boolean wifiSync) {
		this.wifiSync = wifiSync;
	}

	public String getOldUsername() {
		return oldUsername;
	}

	public void setOldUsername(String oldUsername) {
		this.oldUsername = oldUsername;
	}

	public String getOldSecret() {
		return oldSecret;
	}

	public void setOldSecret(String oldSecret) {
		this.oldSecret = oldSecret;
	}

	public boolean isForceSync() {
		return forceSync;
	}

	public void setForceSync(boolean forceSync) {
		this.forceSync = forceSync;
	}

	public boolean isSwitching() {
		return switching;
	}

	public void setSwitching(boolean switching) {
		this.switching = switching;
	}

	public String getLocalPassword() {
		return localPassword;
	}

	public void setLocalPassword(String localPassword) {
		this.localPassword = localPassword;
	}

	/**
	 * Returns -1 until setFindLocalPasswordWay is called.
	 */
	public int getFindLocalPasswordWay() {
		return findLocalPasswordWay;
	}

	public void setFindLocalPasswordWay(int findLocalPasswordWay) {
		this.findLocalPasswordWay = findLocalPasswordWay;
	}

	public String getFindLocalPasswordEmail() {
		return findLocalPasswordEmail;
	}

	public void setFindLocalPasswordEmail(String findLocalPasswordEmail) {
		this.findLocalPasswordEmail = findLocalPasswordEmail;
	}

	/**
	 * A null check only, so an empty localPassword still reports that a password is needed.
	 */
	public boolean needLocalPassword() {
		return localPassword != null;
	}

	/**
	 * Stored apart from localPassword; changing the password does not reset this flag.
	 */
	public boolean isCheckedLocalPassword() {
		return checkedLocalPassword;
	}

	public void setCheckedLocalPassword(boolean checkedLocalPassword) {
		this.checkedLocalPassword = checkedLocalPassword;
	}

	public long getLockedTime() {
		return lockedTime;
	}

	public void setLockedTime(long lockedTime) {
		this.lockedTime = lockedTime;
	}

	public String getCodeValue() {
		return codeValue;
	}

	public void setCodeValue(String codeValue) {
		this.codeValue = codeValue;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCurrentCity() {
		return currentCity;
	}

	public void setCurrentCity(String currentCity) {
		this.currentCity = currentCity;
	}
	
	public boolean isForceCity() {
		return forceCity;
	}

	public void setForceCity(boolean forceCity) {
		this.forceCity = forceCity;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public String getLastSyncTime() {
		return lastSyncTime;
	}

	public void setLastSyncTime(String lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}

	public boolean isPrizeState() {
		return prizeState;
	}

	public void setPrizeState(boolean prizeState) {
		this.prizeState = prizeState;
	}

}

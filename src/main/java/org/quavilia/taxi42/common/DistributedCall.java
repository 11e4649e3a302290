/*
 * Mutable record of one order: pickup and destination address parts, coordinates, pricing, flags,
 * credit mode and cargo details, each with a getter and setter. The copy constructor copies all 31
 * fields one to one and shares the immutable String references. equals compares only the id, the
 * pickup address parts, remark, tax, rush, credit mode, dt, placeId and auto-accept. Calls that
 * differ only in price, coordinates, destination, state, bonuses or cargo are therefore equal.
 * hashCode returns the id, which agrees with that. Several boolean helpers read meaning from zero
 * or empty fields.
 */
package org.quavilia.taxi42.common;

import org.quavilia.taxi42.util.StringUtils;

public class DistributedCall {

	private int id = 0;

	/**
	 * Any non-empty text here makes isForeign return true.
	 */
	private String town = null;

	private String street = null;

	private String house = null;

	private String flat = null;

	private String entry = null;

	private String destTown = null;

	private String destStreet = null;

	private String destHouse = null;

	private String destFlat = null;

	private String destEntry = null;

	private String remark = null;

	private boolean isTax = false;

	private boolean isRush = false;

	private boolean isInformation = false;

	/**
	 * Starts at NONE, not null, so a fresh call always has a mode.
	 */
	private CreditMode creditMode = CreditMode.NONE;

	/**
	 * Zero means no set time; isOnDateTime treats only positive values as a timed order.
	 */
	private long dt = 0;

	private int placeId = 0;

	private double distance = 0;

	private int price = 0;

	/**
	 * Only values above zero count in hasOverPrice.
	 */
	private int overprice = 0;
	
	/**
	 * The default zero fails hasValidCoordinates, as does any negative value.
	 */
	private double lat = 0;

	private double lon = 0;

	private double destLat = 0;

	private double destLon = 0;

	private int state = 0;

	private int bonuses = 0;

	private String cargo = null;
	
	private int cargoTypeId = 0;
	
	private int cargoCarTypeId = 0;
	
	private boolean isAutoAccept = false;

	public DistributedCall() {

	}

	/**
	 * Gives a separate object whose fields can change without touching the source; other must not
	 * be null.
	 */
	public DistributedCall(DistributedCall other) {
		id = other.id;
		town = other.town;
		street = other.street;
		house = other.house;
		flat = other.flat;
		entry = other.entry;
		destTown = other.destTown;
		destStreet = other.destStreet;
		destHouse = other.destHouse;
		destFlat = other.destFlat;
		destEntry = other.destEntry;
		remark = other.remark;
		isTax = other.isTax;
		isRush = other.isRush;
		isInformation = other.isInformation;
		creditMode = other.creditMode;
		dt = other.dt;
		placeId = other.placeId;
		distance = other.distance;
		price = other.price;
		overprice = other.overprice;
		lat = other.lat;
		lon = other.lon;
		destLat = other.destLat;
		destLon = other.destLon;
		state = other.state;
		bonuses = other.bonuses;
		cargo = other.cargo;
		cargoTypeId = other.cargoTypeId;
		cargoCarTypeId = other.cargoCarTypeId;
		isAutoAccept = other.isAutoAccept;
	}

	public long getDt() {
		return dt;
	}

	public void setDt(long dt) {
		this.dt = dt;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Reads the same flag as isTax(), and setIsTax writes the same field as setTax; the same
	 * pairing holds for the rush accessors.
	 */
	public boolean isIsTax() {
		return isTax;
	}

	public void setIsTax(boolean isTax) {
		this.isTax = isTax;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getEntry() {
		return entry;
	}

	public void setEntry(String entry) {
		this.entry = entry;
	}

	public String getFlat() {
		return flat;
	}

	public void setFlat(String flat) {
		this.flat = flat;
	}

	public String getHouse() {
		return house;
	}

	public void setHouse(String house) {
		this.house = house;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getTown() {
		return town;
	}

	public void setTown(String town) {
		this.town = town;
	}

	/**
	 * True for any non-empty town, even whitespace only; null and "" give false.
	 */
	public boolean isForeign() {
		return town != null && !town.isEmpty();
	}

	public boolean isIsRush() {
		return isRush;
	}

	public void setIsRush(boolean isRush) {
		this.isRush = isRush;
	}

	public CreditMode getCreditMode() {
		return creditMode;
	}

	public void setCreditMode(CreditMode creditMode) {
		this.creditMode = creditMode;
	}

	public boolean isTax() {
		return isTax;
	}

	public void setTax(boolean isTax) {
		this.isTax = isTax;
	}

	public boolean isRush() {
		return isRush;
	}

	public void setRush(boolean isRush) {
		this.isRush = isRush;
	}

	public int getPlaceId() {
		return placeId;
	}

	public void setPlaceId(int placeId) {
		this.placeId = placeId;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof DistributedCall) {
			DistributedCall dc = (DistributedCall) obj;
			// String fields go through StringUtils.stringsIdent, while creditMode uses == because
			// each enum constant is a single instance.
			return id == dc.id && StringUtils.stringsIdent(town, dc.town) && StringUtils.stringsIdent(street, dc.street)
					&& StringUtils.stringsIdent(house, dc.house) && StringUtils.stringsIdent(flat, dc.flat)
					&& StringUtils.stringsIdent(entry, dc.entry) && StringUtils.stringsIdent(remark, dc.remark) && isTax == dc.isTax
					&& creditMode == dc.creditMode && isRush == dc.isRush && dt == dc.dt && placeId == dc.placeId
					&& isAutoAccept == dc.isAutoAccept;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashing on id alone agrees with equals, since equal calls always share an id; calls with
		// the same id but other differences only collide.
		return id;
	}

	public boolean isInformation() {
		return isInformation;
	}

	public void setInformation(boolean information) {
		this.isInformation = information;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public String getDestTown() {
		return destTown;
	}

	public void setDestTown(String destTown) {
		this.destTown = destTown;
	}

	public String getDestStreet() {
		return destStreet;
	}

	public void setDestStreet(String destStreet) {
		this.destStreet = destStreet;
	}

	public String getDestHouse() {
		return destHouse;
	}

	public void setDestHouse(String destHouse) {
		this.destHouse = destHouse;
	}

	public String getDestFlat() {
		return destFlat;
	}

	public void setDestFlat(String destFlat) {
		this.destFlat = destFlat;
	}

	public String getDestEntry() {
		return destEntry;
	}

	public void setDestEntry(String destEntry) {
		this.destEntry = destEntry;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public double getDestLat() {
		return destLat;
	}

	public void setDestLat(double destLat) {
		this.destLat = destLat;
	}

	public double getDestLon() {
		return destLon;
	}

	public void setDestLon(double destLon) {
		this.destLon = destLon;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getBonuses() {
		return bonuses;
	}

	public void setBonuses(int bonuses) {
		this.bonuses = bonuses;
	}

	public String getCargo() {
		return cargo;
	}

	public void setCargo(String cargo) {
		this.cargo = cargo;
	}

	public int getCargoTypeId() {
		return cargoTypeId;
	}

	public void setCargoTypeId(int cargoTypeId) {
		this.cargoTypeId = cargoTypeId;
	}

	public int getCargoCarTypeId() {
		return cargoCarTypeId;
	}

	public void setCargoCarTypeId(int cargoCarTypeId) {
		this.cargoCarTypeId = cargoCarTypeId;
	}

	/**
	 * Appends with no separator: remark "A" plus "B" becomes "AB". Null or empty text is ignored,
	 * and a null remark starts from empty.
	 */
	public void addRemark(String remark) {
		if ( remark != null && !"".equals(remark)) {
			this.remark = (this.remark != null ? this.remark : "") + remark;
		}
	}

	public int getOverprice() {
		return overprice;
	}

	public void setOverprice(int overprice) {
		this.overprice = overprice;
	}

	/**
	 * Both coordinates must be strictly positive, so the default (0, 0) and any negative latitude
	 * or longitude are invalid; the destination point is not checked.
	 */
	public boolean hasValidCoordinates() {
		return lat > 0 && lon > 0;
	}

	public boolean isAutoAccept() {
		return isAutoAccept;
	}

	public void setAutoAccept(boolean autoAccept) {
		this.isAutoAccept = autoAccept;
	}

	/**
	 * Example: dt 0 gives false, any dt above zero gives true, and negative values give false.
	 */
	public boolean isOnDateTime() {
		return dt > 0;
	}

	public boolean hasOverPrice() {
		return overprice > 0;
	}
	
}

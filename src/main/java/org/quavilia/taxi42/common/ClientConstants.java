/*
 * Names the request kinds and field keys of the client text protocol: each COMMAND_ value is the
 * word for one kind of request, and each PARAM_ value is the short key under which one field
 * travels. Most keys are one to five characters long. Changing any value changes what goes over
 * the wire, so the other side must match it.
 */
package org.quavilia.taxi42.common;

public interface ClientConstants {


	/**
	 * COMMAND_COST has the same text as PARAM_COST below, so the word alone does not tell a
	 * command from a field.
	 */
	public static final String COMMAND_REGISTER = "register";
	public static final String COMMAND_STATE = "state";
	public static final String COMMAND_POINTS = "points";
	public static final String COMMAND_STATUS = "status";
	public static final String COMMAND_REJECT_ORDER = "reject";
	public static final String COMMAND_NEW_ORDER = "new";
	public static final String COMMAND_CALLBACK = "callback";
	public static final String COMMAND_COST = "cost";
	public static final String COMMAND_HISTORY = "history";
	public static final String COMMAND_TEMPLATES = "templates";
	public static final String COMMAND_RATE = "rate";
	public static final String COMMAND_ADDONS = "addons";
	public static final String COMMAND_PARAMS = "params";
	public static final String COMMAND_SERVICES = "services";
	public static final String COMMAND_CARGOTYPES = "cargotypes";
	public static final String COMMAND_CARTYPES = "cartypes";
	
	/**
	 * All PARAM_ values here are distinct, and none repeats PARAM_LOGIN, PARAM_PASSWORD or
	 * PARAM_VERSION from Constants. A new key should avoid every one of them, or two fields would
	 * share one name.
	 */
	public static final String PARAM_GENERATION = "g";
	public static final String PARAM_STATE = "st";
	public static final String PARAM_COMMAND = "c";
	public static final String PARAM_ID = "id";
	public static final String PARAM_ORDER_ID = "oid";
	public static final String PARAM_LAT = "lat";
	public static final String PARAM_LON = "lon";
	public static final String PARAM_REGION = "rgn";
	public static final String PARAM_TOWN = "twn";
	public static final String PARAM_STREET = "str";
	public static final String PARAM_HOUSE = "h";
	public static final String PARAM_FLAT = "f";
	public static final String PARAM_ENTRY = "e";
	public static final String PARAM_REMARK = "r";
	public static final String PARAM_ARRIVETIME = "dcd";
	public static final String PARAM_CALLBACK = "clbk";
	/**
	 * Destination keys reuse the pickup keys with a _to suffix; there is no destination key for
	 * flat or entry.
	 */
	public static final String PARAM_REGION_TO = "rgn_to";
	public static final String PARAM_TOWN_TO = "twn_to";
	public static final String PARAM_STREET_TO = "str_to";
	public static final String PARAM_HOUSE_TO = "h_to";
	public static final String PARAM_OKATO = "okato";
	public static final String PARAM_OKTMO = "oktmo";
	public static final String PARAM_DRIVER = "dr";
	public static final String PARAM_CAR_NUM = "cn";
	public static final String PARAM_CAR_TYPE = "ct";
	public static final String PARAM_CAR_COLOR = "cc";
	public static final String PARAM_CAR_MODEL = "cm";
	public static final String PARAM_DRIVER_NAME = "dname";
	public static final String PARAM_DRIVER_RATING = "rd";
	public static final String PARAM_OPERATOR_RATING = "ro";
	/**
	 * dlat and dlon differ from lat and lon, so a driver position and another point can sit in one
	 * message without clashing.
	 */
	public static final String PARAM_DRIVER_LAT = "dlat";
	public static final String PARAM_DRIVER_LON = "dlon";
	public static final String PARAM_ADDONS = "adds";
	public static final String PARAM_TIME = "t";
	public static final String PARAM_CAR_DELIVERY_TIME = "st_d";
	public static final String PARAM_EDITABLE = "editable";
	public static final String PARAM_RUSH = "rush";
	public static final String PARAM_START_PRICE = "pcd";
	public static final String PARAM_PER_KM_PRICES = "pkp";
	public static final String PARAM_FREE_KM = "fkc";
	public static final String PARAM_STAND_MINUTE_PRICE = "smp";
	public static final String PARAM_TIMEZONE = "z";
	/**
	 * The key ends in the digit zero, not the letter O.
	 */
	public static final String PARAM_HISTORY = "hh0";
	public static final String PARAM_DISTANCE = "distance";
	/**
	 * Same text as COMMAND_COST.
	 */
	public static final String PARAM_COST = "cost";
	public static final String PARAM_SERVICE_ID = "sid";
	public static final String PARAM_NAME = "name";
	public static final String PARAM_TITLE = "title";
	public static final String PARAM_TEMPLATE = "tmpl";
	public static final String PARAM_VALUE = "value";
	public static final String PARAM_KM_PRICE = "ppk";
	public static final String PARAM_WORKTIME = "wt";
	public static final String PARAM_CARGO_TYPE = "crgt";
	public static final String PARAM_STAND = "stand";
	public static final String PARAM_ORDER_TYPE = "type";
	public static final String PARAM_MESSAGE = "m";	
}

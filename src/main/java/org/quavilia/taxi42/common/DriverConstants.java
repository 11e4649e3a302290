/*
 * Holds the short string keys of a command protocol between driver-side clients and the server.
 * Names prefixed COMMAND_ pick the operation to run, and names prefixed PARAM_ name the fields
 * carried with it. Every member is a public static final String, so callers build and compare
 * messages against these values, and changing a value changes what both sides must send. Some
 * values repeat across names, so those names are interchangeable on the wire.
 */
package org.quavilia.taxi42.common;

/**
 * Only static constants are declared; nothing here keeps state or needs an instance.
 */
public class DriverConstants {
    /**
     * Command keys. Each COMMAND_ value differs from every other COMMAND_ value, so a received key
     * maps back to at most one command name.
     */
    public static final String COMMAND_LOGIN="login";
    public static final String COMMAND_STATE="state";
    public static final String COMMAND_REQUESTS="reqs";
    public static final String COMMAND_REQUEST="req";
    public static final String COMMAND_ACCEPT_ORDER="ao";
    public static final String COMMAND_REJECT_ORDER="ro";
    public static final String COMMAND_SET_STATE="stt";
    public static final String COMMAND_SET_ORDER_STATE="ostt";
    public static final String COMMAND_SET_PLACE="plc";
    public static final String COMMAND_LOCATION="loc";
    public static final String COMMAND_MANUAL_STAND="ms";
    public static final String COMMAND_CLEAR_DIRECTION="dirclear";
    public static final String COMMAND_SET_DIRECTION="dirset";
    public static final String COMMAND_END_ORDER="eo";
    public static final String COMMAND_TAKE_ORDER="to";
    public static final String COMMAND_CARGO_TYPES="cargotypes";
    public static final String COMMAND_CALL_CLIENT="ccl";
    public static final String COMMAND_PLACES="places";
    public static final String COMMAND_REJECTS="rejects";
    public static final String COMMAND_COUNTS="counts";
    public static final String COMMAND_CAR_CLASSES="carclasses";
    /**
     * COMMAND_STATE_NEW begins with the COMMAND_STATE value, so the two can only be told apart by
     * comparing whole strings.
     */
    public static final String COMMAND_STATE_NEW="state-new";
    public static final String COMMAND_CAR_TYPES="cartypes";
    public static final String COMMAND_CALL_ME="cm";
    public static final String COMMAND_PROBLEMS="problems";
    public static final String COMMAND_RESET_FIXED_PRICE="rfp";
    public static final String COMMAND_DRIVER_ON="on";
    public static final String COMMAND_DRIVER_OFF="off";
    public static final String COMMAND_ACQUIRING_BINDINGS="acqb";
    public static final String COMMAND_START_ACQUIRING_PAYMENT = "stacqp";
    /**
     * All the distributed-call keys begin with the COMMAND_DISTRIBUTED_CALLS value, so matching
     * them by prefix instead of equality would confuse them.
     */
    public static final String COMMAND_DISTRIBUTED_CALLS="dc";
    public static final String COMMAND_DISTRIBUTED_CALLS_NEAR="dcnear";
    public static final String COMMAND_DISTRIBUTED_CALLS_ADV="dcadv";
    public static final String COMMAND_DISTRIBUTED_CALLS_OFF="dcoff";
    public static final String COMMAND_DISTRIBUTED_CALLS_FOR="dcfor";
    public static final String COMMAND_DISTRIBUTED_CALL_RESET="dcr";
    public static final String COMMAND_LIST_99="l99";
    public static final String COMMAND_CANCEL_99="c99";
    public static final String COMMAND_99="99";
    /**
     * The bonus transfer key is the money transfer key plus one letter, and
     * COMMAND_PRIORITY_BUY_PARAMS extends COMMAND_PRIORITY_BUY the same way, so exact comparison
     * is needed here too.
     */
    public static final String COMMAND_TRANSFER_MONEY="trnsfr";
    public static final String COMMAND_TRANSFER_BONUS="trnsfrb";
    public static final String COMMAND_PRIORITY_PRICE="prp";
    public static final String COMMAND_PRIORITY_BUY="pb";
    public static final String COMMAND_PRIORITY_BUY_PARAMS="pbp";
    public static final String COMMAND_SOUND_NOTIFICATIONS="sntfs";
    public static final String COMMAND_ANNOUNCEMENT_NOTIFICATIONS="antfs";
    public static final String COMMAND_BONUSES_TO_BILL="btb";
    public static final String COMMAND_TAXIMETER_PARAMS="tax-params";
    public static final String COMMAND_STATISTICS = "st";
    public static final String COMMAND_STREET_ORDER = "so";
    /**
     * COMMAND_ORDER_ADDONS holds the same string as PARAM_PRICE_ADDONS, so that one value appears
     * both as a command and as a parameter name.
     */
    public static final String COMMAND_ORDER_ADDONS = "price-addons";
    public static final String COMMAND_SET_ORDER_ADDONS = "set-price-addons";

    /**
     * Parameter keys. PARAM_DIR_STREET and PARAM_DIR_HOUSE hold the same strings as
     * PARAM_DEST_STREET and PARAM_DEST_HOUSE. Either name reads or writes the same field, and
     * changing one without the other would split them.
     */
    public static final String PARAM_DIR_STREET="dstr";
    public static final String PARAM_DIR_HOUSE="dh";
    public static final String PARAM_DIR_TOWN="dtwn";
    public static final String PARAM_STREET="str";
    public static final String PARAM_TOWN="twn";
    public static final String PARAM_UID="uid";
    public static final String PARAM_SPEED="spd";
    public static final String PARAM_COURSE="crs";
    public static final String PARAM_ACCURACY="acc";
    public static final String PARAM_ARRIVE_TIME="atime";
    public static final String PARAM_WORK_TIME="wt";
    public static final String PARAM_TIME="t";
    public static final String PARAM_LAST_TIME="lt";
    public static final String PARAM_ALL_TIME="at";
    public static final String PARAM_PLACE_ID="plid";
    public static final String PARAM_PLACE_NUM="pln";
    public static final String PARAM_PLACE_NUM2="pln2";
    public static final String PARAM_STAND="stand";  //in case this is second number
    public static final String PARAM_PLACE="pl"; // in case this is single number
    /**
     * Latitude and longitude travel as two separate keys here, unlike the Location string
     * constructor, which takes both in one space-separated string with longitude first.
     */
    public static final String PARAM_LAT="lat";
    public static final String PARAM_LON="lon";
    public static final String PARAM_LOC_DT="ldt";
    public static final String PARAM_AUTO_ACCEPT_DISTANCE="aad";
    public static final String PARAM_AUTO_PLACE="ap";
    public static final String PARAM_CALL_ID="cid";
    public static final String PARAM_NAME="name";
    public static final String PARAM_PUSH_ID="pushid";
    public static final String PARAM_CARGO_CAR_TYPE_ID="ctpid";
    public static final String PARAM_CARGO_CAR_CLASS_ID="cclid";
    public static final String PARAM_CARGO_TYPE_ID="ctid";
    public static final String PARAM_DISTANCE="distance";
    public static final String PARAM_RECEIVER_CALL_NAME="rcn";
    public static final String PARAM_FROM="from";
    public static final String PARAM_MODE="mode";
    /**
     * PARAM_COMMAND is a one-letter key, as are PARAM_TIME, PARAM_REMARK, PARAM_MESSAGE and
     * several below, so any new short key must be checked against every existing value to avoid a
     * clash.
     */
    public static final String PARAM_COMMAND="c";
    public static final String PARAM_COMMAND_MASK="cmsk";
    /**
     * PARAM_STATE holds the same string as COMMAND_STATISTICS. The bare value cannot tell the two
     * apart without knowing whether a command or a parameter name is being read.
     */
    public static final String PARAM_STATE="st";
    public static final String PARAM_STATE_ID="stid";
    public static final String PARAM_READ="rd";
    public static final String PARAM_REMARK="r";
    public static final String PARAM_MESSAGE="m";
    public static final String PARAM_ID="id";
    public static final String PARAM_SAME_STATE="s";
    public static final String PARAM_CARGO="crg";
    public static final String PARAM_REASON="rsn";
    public static final String PARAM_REASON_ID="rid";
    public static final String PARAM_ENTRY="e";
    public static final String PARAM_FLAT="f";
    public static final String PARAM_HOUSE="h";
    /**
     * The destination latitude, longitude, flat and entry keys are single keys above with a d
     * prefix, while street and house reuse the direction strings.
     */
    public static final String PARAM_DEST_STREET="dstr";
    public static final String PARAM_DEST_HOUSE="dh";
    public static final String PARAM_DEST_LAT="dlat";
    public static final String PARAM_DEST_LON="dlon";
    public static final String PARAM_DEST_FLAT ="df";
    public static final String PARAM_DEST_ENTRY="de";
    public static final String PARAM_VALUE="value";
    public static final String PARAM_BALANCE="balance";
    public static final String PARAM_BONUS_BALANCE="b-balance";
    public static final String PARAM_HAS_99="has99";
    /**
     * PARAM_DISTRIBUTED_CALLS_COUNT holds the same string as COMMAND_DISTRIBUTED_CALLS.
     */
    public static final String PARAM_DISTRIBUTED_CALLS_COUNT="dc";
    public static final String PARAM_EXPIRY_DATE="ed";
    public static final String PARAM_RECOMMENDED_PRICE="rp";

    /**
     * Keys named as flags; this class fixes only the key strings, not the type or encoding of
     * their values.
     */
    public static final String PARAM_IS_CREDIT="cr";
    public static final String PARAM_IS_PRS="prs";
    public static final String PARAM_IS_LIGHT="il";
    public static final String PARAM_IS_TAX="tax";
    public static final String PARAM_IS_RUSH="rush";
    public static final String PARAM_PRIORITY_STARTS="priority_starts";
    public static final String PARAM_PRIORITY="priority";
    public static final String PARAM_EDITABLE= "editable";

    public static final String PARAM_PRICE = "pr";
    public static final String PARAM_DISTRIBUTED_CALL_STATE = "call-state";
    public static final String PARAM_DISTRIBUTED_CALL_MODE = "dcm";
    public static final String PARAM_MY_99 = "m99";
    public static final String PARAM_DT = "dt";
    public static final String PARAM_MASKED_PAN = "mp";
    public static final String PARAM_REDIRECT_URL = "rurl";
    public static final String PARAM_TERM_URL = "termurl";
    public static final String PARAM_PA_REQ = "pareq";
    public static final String PARAM_PRIORITY_BUY_DAYS = "priority_buy_days";
    public static final String PARAM_PRIORITY_BUY_PRICE = "priority_buy_price";
    public static final String PARAM_SUM = "sum";
    public static final String PARAM_ANNOUNCEMENT_NOTIFY_ID = "annid";
    public static final String PARAM_SOUND_NOTIFY_ID = "snid";
    public static final String PARAM_ANNOUNCEMENT_NOTIFICATIONS_COUNT="anncnt";
    public static final String PARAM_SOUND_NOTIFICATIONS_COUNT="sncnt";
    public static final String PARAM_BONUSES = "bns";
    /**
     * The suffixes in these names (per km, per min, sec, km) are the only statement of units,
     * since only the keys are fixed here.
     */
    public static final String PARAM_TAXIMETER_TIME = "server-time";
    public static final String PARAM_TAXIMETER_MOVE_PER_KM_PRICES = "per-km-prices";
    public static final String PARAM_TAXIMETER_MOVE_PRICE_PER_KM = "tax-move-price-per-km";
    public static final String PARAM_TAXIMETER_STAND_PRICE_PER_MIN = "tax-stand-price-per-min";
    public static final String PARAM_TAXIMETER_STAND_MAX_SPEED = "tax-stand-max-speed";
    public static final String PARAM_TAXIMETER_STAND_BUFFER_TIME_SEC = "tax-stand-buffer-time";
    public static final String PARAM_TAXIMETER_JAM_MAX_SPEED = "tax-jam-max-speed";
    public static final String PARAM_TAXIMETER_JAM_BUFFER_TIME_SEC = "tax-jam-buffer-time";
    public static final String PARAM_TAXIMETER_FREE_TIME = "tax-free-time";
    public static final String PARAM_TAXIMETER_FREE_DISTANCE_KM = "tax-free-distance";
    public static final String PARAM_TAXIMETER_JAM_PRICE_PER_MIN = "tax-jam-price-per-min";
    public static final String PARAM_TAXIMETER_START_VALUE = "tax-start-value";
    public static final String PARAM_OVERPRICE = "op";
    public static final String PARAM_PLACE_TO = "plto";
    public static final String PARAM_PRICE_ADDONS = "price-addons";

}

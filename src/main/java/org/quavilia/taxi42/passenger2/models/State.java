/*
 * Holds one mutable status snapshot for a call name, centred on an integer state code taken from
 * the constants below. The static formatState turns a code into a Russian display label, and
 * toString puts an HH:MM time in front of that label. The is and can predicates group codes into
 * categories such as free, offline, on an order or allowed to exit. equals compares every field,
 * while hashCode uses only the code and the call name.
 */
package org.quavilia.taxi42.passenger2.models;

import java.util.Arrays;

import org.quavilia.taxi42.common.DriverCallName;
import org.quavilia.taxi42.passenger2.ui.Utils;
import org.quavilia.taxi42.util.StringUtils;

public class State {

  /**
   * Codes held in the state field. INIT and EXECUTING_COMMAND are negative, the codes from
   * NO_SUCH_DRIVER onward start at 100, and EMPTY is 999. INTERRUPTED and EMPTY have no case in
   * formatState, so they get its fallback label.
   */
  public static final int INIT = -1;
  public static final int NOT_CONNECTED = 0;
  public static final int OFFLINE = 1;
  public static final int FREE = 2;
  public static final int ACCEPTING_ORDER = 3;
  public static final int ON_ORDER = 4;
  public static final int ON_ORDER_READY = 5;
  public static final int ON_ORDER_STARTED = 6;
  public static final int PAUSED = 7;
  public static final int BLOCKED = 8;
  public static final int BLOCKED_TEMPORARILY = 9;
  public static final int PROBLEM = 10;
  public static final int CLIENT_NEED_HURRY = 11;
  public static final int CLIENT_HURRIED = 12;
  public static final int CLIENT_NOT_AVAILABLE = 13;
  public static final int RESERVED = 14;
  public static final int ON_ORDER_SIT = 15;
  public static final int EXECUTING_COMMAND = -2;
  public static final int NO_SUCH_DRIVER = 100;
  public static final int FORBIDDEN = 101;
  public static final int NO_DRIVER_DEFINED = 102;
  public static final int INTERRUPTED = 103;
  /**
   * 10 * 1000 * 60 evaluates to 600000; nothing in this class reads it.
   */
  public static final int DEFAULT_PROBLEM_TIMEOUT = 10 * 1000 * 60;
  public static final int EMPTY = 999;

  private String place;
  /**
   * No constructor sets this, so it starts at 0 and changes only through its setter, yet equals
   * still compares it.
   */
  private int newAnnouncementsCount;
  private int placeNum;
  /**
   * The code read by isFree, canWork, isOffline, canExit and the other code-based predicates.
   */
  private int state;
  private int noConnCount;
  private String remark;
  private boolean canEndOrder;
  private long time;
  private boolean newVersionAvailable;
  private int recommendedPrice;
  private int distributedCallsCount;
  private boolean isCredit;
  private long workTime;
  private long commandMask;
  private boolean has99;
  private boolean my99;
  /**
   * Stored as a float, while the full constructor takes an int that widens on assignment.
   */
  private float balance;
  private String placeTo;
  private double lat;
  private double lon;
  private double destLat;
  private double destLon;
  /**
   * The constructor and the setter store the caller's array itself, so later changes made through
   * that array show here; equals compares it element by element.
   */
  private int[] priceAddons;
  private int bonuses;
  private int bonusBalance;
  private String message;
  /**
   * isLight is computed from this on each call, equals compares it through
   * StringUtils.stringsIdent, and hashCode mixes it in.
   */
  private String callName;
  private int placeNum2;

  private String cargo;
  private int cargoId;
  private int cargoCarTypeId;
  private int cargoCarClassId;

  /**
   * Stores each argument as given. The parameter order differs from the field order (callName
   * comes first and placeNum2 fifth), so callers must follow this signature and not the field
   * list.
   */
  public State(String callName, int state, String place, int placeNum,
               int placeNum2, int noConnCount, String remark, boolean canEndOrder,
               long time, boolean newVersionAvailable, int recommendedPrice,
               int distributedCallsCount, boolean isCredit, long workTime, long commandMask,
               boolean has99, boolean my99, int balance, String placeTo, double lat, double lon, double destLat, double destLon,
               int[] priceAddons, int bonuses, int bonusBalance, String message, String cargo, int cargoId, int cargoCarTypeId,
               int cargoCarClassId) {
    super();
    this.callName = callName;
    this.state = state;
    this.place = place;
    this.placeNum = placeNum;
    this.noConnCount = noConnCount;
    this.remark = remark;
    this.canEndOrder = canEndOrder;
    this.time = time;
    this.newVersionAvailable = newVersionAvailable;
    this.recommendedPrice = recommendedPrice;
    this.distributedCallsCount = distributedCallsCount;
    this.isCredit = isCredit;
    this.workTime = workTime;
    this.commandMask = commandMask;
    this.has99 = has99;
    this.my99 = my99;
    // The int parameter widens to the float field.
    this.balance = balance;
    this.placeTo = placeTo;
    this.lat = lat;
    this.lon = lon;
    this.destLat = destLat;
    this.destLon = destLon;
    this.priceAddons = priceAddons;
    this.bonuses = bonuses;
    this.bonusBalance = bonusBalance;
    this.message = message;
    this.placeNum2 = placeNum2;
    this.cargo = cargo;
    this.cargoId = cargoId;
    this.cargoCarTypeId = cargoCarTypeId;
    this.cargoCarClassId = cargoCarClassId;
  }

  /**
   * Every other field is zeroed or null, except canEndOrder, which is true.
   */
  public State(int state) {
    this(null, state, null, 0, 0, 0, null, true, 0, false,
        0, 0, false, 0, 0, false, false, 0, null, 0D, 0D, 0D, 0D,
        null, 0, 0, null, null, 0, 0, 0
    );
  }

  /**
   * Same defaults as State(int), with the code NOT_CONNECTED. A fresh instance therefore gives
   * canWork false, isOffline true and canExit true.
   */
  public State() {
    this(null, NOT_CONNECTED, null, 0, 0, 0, null, true, 0, false,
        0, 0, false, 0, 0, false, false, 0, null, 0D, 0D, 0D, 0D,
        null, 0, 0, null, null, 0, 0, 0
    );
  }

  /**
   * Starts from the fallback label, so any code without a case keeps it. For example, 103
   * (INTERRUPTED) and 999 (EMPTY) both return the fallback.
   */
  public static String formatState(int state) {
    String result = "Неопознанное состояние";
    switch (state) {
      case FREE:
        result = "Готов к заказам";
        break;
      case NOT_CONNECTED:
      // INIT and NOT_CONNECTED show the same text.
      case INIT:
        result = "Нет соединения";
        break;
      case OFFLINE:
        result = "Не на линии";
        break;
      case ACCEPTING_ORDER:
        result = "Подтвердить заказ";
        break;
      case ON_ORDER:
        result = "Выехал";
        break;
      case ON_ORDER_READY:
        result = "Прибыл на место";
        break;
      case ON_ORDER_STARTED:
        result = "Ждите клиента";
        break;
      case PAUSED:
        result = "Ушел с канала";
        break;
      case BLOCKED:
        result = "Заблокирован";
        break;
      case BLOCKED_TEMPORARILY:
        result = "Временно заблокирован";
        break;
      case PROBLEM:
        result = "Проблемы";
        break;
      case CLIENT_NEED_HURRY:
        result = "Перезваниваем клиенту";
        break;
      case CLIENT_HURRIED:
        result = "Клиент выходит";
        break;
      case CLIENT_NOT_AVAILABLE:
        result = "Не дозвонились до клиента";
        break;
      case RESERVED:
        result = "Готов к заказам (резерв)";
        break;
      case ON_ORDER_SIT:
        result = "В пути";
        break;
      case EXECUTING_COMMAND:
        result = "Подождите...";
        break;
      case NO_SUCH_DRIVER:
        result = "Я не работаю в Такси42";
        break;
      case FORBIDDEN:
        result = "Обновите программу";
        break;
      case NO_DRIVER_DEFINED:
        result = "Ваш позывной не задан";
        break;
      default:
        break;
    }
    return result;
  }

  public String getPlace() {
    return place;
  }

  public void setPlace(String place) {
    this.place = place;
  }

  public int getPlaceNum() {
    return placeNum;
  }

  public void setPlaceNum(int placeNum) {
    this.placeNum = placeNum;
  }

  public int getState() {
    return state;
  }

  public void setState(int state) {
    this.state = state;
  }

  public int getNoConnCount() {
    return noConnCount;
  }

  public void setNoConnCount(int noConnCount) {
    this.noConnCount = noConnCount;
  }

  public String getRemark() {
    return remark;
  }

  public void setRemark(String remark) {
    this.remark = remark;
  }

  public boolean isCanEndOrder() {
    return canEndOrder;
  }

  public void setCanEndOrder(boolean canEndOrder) {
    this.canEndOrder = canEndOrder;
  }

  /**
   * PAUSED and RESERVED count as free alongside FREE.
   */
  public boolean isFree() {
    return state == FREE || state == PAUSED || state == RESERVED;
  }

  public boolean isExecutingAction() {
    return state == EXECUTING_COMMAND;
  }

  /**
   * False only for the five listed codes. BLOCKED_TEMPORARILY, PROBLEM, INIT, OFFLINE and EMPTY
   * still return true; for example, FORBIDDEN (101) gives false and BLOCKED_TEMPORARILY (9) gives
   * true.
   */
  public boolean canWork() {
    return !(state == BLOCKED || state == NO_SUCH_DRIVER || state == FORBIDDEN || state == NOT_CONNECTED || state == NO_DRIVER_DEFINED);
  }

  /**
   * INIT counts as offline too, matching formatState, which gives it the same label as
   * NOT_CONNECTED.
   */
  public boolean isOffline() {
    return state == INIT || state == NOT_CONNECTED || state == OFFLINE;
  }

  /**
   * These seven codes are exactly the five from isOnOrderWithTaximeter plus the two from
   * isOnOrderWithoutTaximeter. Changing one of those lists needs the matching change here.
   */
  public boolean isOnOrder() {
    return state == CLIENT_HURRIED ||
        state == CLIENT_NEED_HURRY ||
        state == CLIENT_NOT_AVAILABLE ||
        state == ON_ORDER ||
        state == ON_ORDER_READY ||
        state == ON_ORDER_STARTED ||
        state == ON_ORDER_SIT;
  }

  /**
   * ON_ORDER_SIT belongs here but not to isStarted.
   */
  public boolean isOnOrderWithTaximeter() {
    return state == CLIENT_HURRIED || state == CLIENT_NEED_HURRY
        || state == CLIENT_NOT_AVAILABLE || state == ON_ORDER_STARTED
        || state == ON_ORDER_SIT;
  }

  public boolean isOnOrderWithoutTaximeter() {
    return state == ON_ORDER || state == ON_ORDER_READY;
  }

  public boolean isSit() {
    return state == ON_ORDER_SIT;
  }

  /**
   * A subset of isOnOrderWithTaximeter that leaves out CLIENT_NOT_AVAILABLE and ON_ORDER_SIT.
   */
  public boolean isStarted() {
    return state == CLIENT_HURRIED || state == CLIENT_NEED_HURRY || state == ON_ORDER_STARTED;
  }

  public boolean isAcceptingOrder() {
    return state == ACCEPTING_ORDER;
  }

  /**
   * True for ten codes: the blocked and rejection codes, INIT, NOT_CONNECTED, OFFLINE, PROBLEM and
   * EXECUTING_COMMAND. The free codes, the on-order codes, ACCEPTING_ORDER, INTERRUPTED and EMPTY
   * all return false.
   */
  public boolean canExit() {
    return state == BLOCKED ||
        state == BLOCKED_TEMPORARILY ||
        state == FORBIDDEN ||
        state == INIT ||
        state == NO_DRIVER_DEFINED ||
        state == NO_SUCH_DRIVER ||
        state == NOT_CONNECTED ||
        state == OFFLINE ||
        state == PROBLEM ||
        state == EXECUTING_COMMAND;
  }

  public long getTime() {
    return time;
  }

  public void setTime(long time) {
    this.time = time;
  }

  public boolean isNewVersionAvailable() {
    return newVersionAvailable;
  }

  public void setNewVersionAvailable(boolean newVersionAvailable) {
    this.newVersionAvailable = newVersionAvailable;
  }

  public int getRecommendedPrice() {
    return recommendedPrice;
  }

  public void setRecommendedPrice(int recommendedPrice) {
    this.recommendedPrice = recommendedPrice;
  }

  public int getDistributedCallsCount() {
    return distributedCallsCount;
  }

  public void setDistributedCallsCount(int distributedCallsCount) {
    this.distributedCallsCount = distributedCallsCount;
  }

  public boolean isCredit() {
    return isCredit;
  }

  public void setCredit(boolean isCredit) {
    this.isCredit = isCredit;
  }

  public long getWorkTime() {
    return workTime;
  }

  public void setWorkTime(long workTime) {
    this.workTime = workTime;
  }

  public long getCommandMask() {
    return commandMask;
  }

  public void setCommandMask(long commandMask) {
    this.commandMask = commandMask;
  }

  /**
   * No other predicate covers EMPTY. It is not free, offline or on an order, yet canWork returns
   * true for it.
   */
  public boolean isEmpty() {
    return state == EMPTY;
  }

  public boolean isHas99() {
    return has99;
  }

  public void setHas99(boolean has99) {
    this.has99 = has99;
  }

  public boolean isMy99() {
    return my99;
  }

  public void setMy99(boolean my99) {
    this.my99 = my99;
  }

  /**
   * A positive time is formatted through Utils.timeToStringHHMM; otherwise the prefix is empty and
   * the result starts with a space. For example, time 0 and FREE give a space followed by the FREE
   * label.
   */
  @Override
  public String toString() {

    return (getTime() > 0 ? Utils.timeToStringHHMM(getTime()) : "") + " " + formatState(getState());
  }

  public float getBalance() {
    return balance;
  }

  public boolean isPaused() {
    return state == PAUSED;
  }

  /**
   * FORBIDDEN counts as blocked here, but BLOCKED_TEMPORARILY does not.
   */
  public boolean isBlocked() {
    return state == BLOCKED || state == FORBIDDEN;
  }

  public void setBalance(float balance) {
    this.balance = balance;
  }

  public String getPlaceTo() {
    return placeTo;
  }

  public void setPlaceTo(String placeTo) {
    this.placeTo = placeTo;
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

  public int[] getPriceAddons() {
    return priceAddons;
  }

  public void setPriceAddons(int[] priceAddons) {
    this.priceAddons = priceAddons;
  }

  public int getBonuses() {
    return bonuses;
  }

  public void setBonuses(int bonuses) {
    this.bonuses = bonuses;
  }

  public int getBonusBalance() {
    return bonusBalance;
  }

  public void setBonusBalance(int bonusBalance) {
    this.bonusBalance = bonusBalance;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  /**
   * Computed from callName by DriverCallName.isLight on every call; no field stores the result.
   */
  public boolean isLight() {
    return DriverCallName.isLight(callName);
  }

  public int getPlaceNum2() {
    return placeNum2;
  }

  public void setPlaceNum2(int placeNum2) {
    this.placeNum2 = placeNum2;
  }

  public String getCargo() {
    return cargo;
  }

  public void setCargo(String cargo) {
    this.cargo = cargo;
  }

  public int getCargoId() {
    return cargoId;
  }

  public void setCargoId(int cargoId) {
    this.cargoId = cargoId;
  }

  public int getCargoCarTypeId() {
    return cargoCarTypeId;
  }

  public void setCargoCarTypeId(int cargoCarTypeId) {
    this.cargoCarTypeId = cargoCarTypeId;
  }

  public int getCargoCarClassId() {
    return cargoCarClassId;
  }

  public void setCargoCarClassId(int cargoCarClassId) {
    this.cargoCarClassId = cargoCarClassId;
  }

  /**
   * Compares every field, including newAnnouncementsCount. Float.compare and Double.compare make
   * NaN equal to NaN and 0.0 differ from -0.0.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    State state1 = (State) o;

    // callName is matched with StringUtils.stringsIdent and not with equals. The isLight check
    // below compares the value each side derives from its own callName.
    if (!StringUtils.stringsIdent(callName, state1.callName)) return false;
    if (Float.compare(state1.balance, balance) != 0) return false;
    if (bonusBalance != state1.bonusBalance) return false;
    if (bonuses != state1.bonuses) return false;
    if (canEndOrder != state1.canEndOrder) return false;
    if (cargoCarClassId != state1.cargoCarClassId) return false;
    if (cargoCarTypeId != state1.cargoCarTypeId) return false;
    if (cargoId != state1.cargoId) return false;
    if (commandMask != state1.commandMask) return false;
    if (Double.compare(state1.destLat, destLat) != 0) return false;
    if (Double.compare(state1.destLon, destLon) != 0) return false;
    if (distributedCallsCount != state1.distributedCallsCount) return false;
    if (has99 != state1.has99) return false;
    if (isCredit != state1.isCredit) return false;
    if (Double.compare(state1.lat, lat) != 0) return false;
    if (isLight() != state1.isLight()) return false;
    if (Double.compare(state1.lon, lon) != 0) return false;
    if (my99 != state1.my99) return false;
    if (newVersionAvailable != state1.newVersionAvailable) return false;
    if (noConnCount != state1.noConnCount) return false;
    if (placeNum != state1.placeNum) return false;
    if (placeNum2 != state1.placeNum2) return false;
    if (recommendedPrice != state1.recommendedPrice) return false;
    if (state != state1.state) return false;
    if (time != state1.time) return false;
    if (workTime != state1.workTime) return false;
    // Null-safe string comparisons: two nulls match, while null against a value does not.
    if (cargo != null ? !cargo.equals(state1.cargo) : state1.cargo != null) return false;
    if (message != null ? !message.equals(state1.message) : state1.message != null) return false;
    if (place != null ? !place.equals(state1.place) : state1.place != null) return false;
    if (placeTo != null ? !placeTo.equals(state1.placeTo) : state1.placeTo != null) return false;
    if (!Arrays.equals(priceAddons, state1.priceAddons)) return false;
    if (remark != null ? !remark.equals(state1.remark) : state1.remark != null) return false;
    if (newAnnouncementsCount != state1.newAnnouncementsCount) return false;

    return true;
  }

  /**
   * Uses only state and callName, so instances that differ in any other field can share a hash.
   * For example, code FREE with a null callName hashes to 31 * 2 + 0 = 62.
   */
  @Override
  public int hashCode() {
    return 31 * state + (callName != null ? callName.hashCode() : 0);
  }

  public String getCallName() {
    return callName;
  }

  public void setCallName(String callName) {
    this.callName = callName;
  }

  public int getNewAnnouncementsCount() {
    return newAnnouncementsCount;
  }

  public void setNewAnnouncementsCount(int newAnnouncementsCount) {
    this.newAnnouncementsCount = newAnnouncementsCount;
  }
}

/*
 * Decodes server text made of "name=value" pairs joined by "|" into maps, a State object and lists
 * of distributed calls, price addons, announcements and card bindings. The list formats nest a
 * second level: each outer pair's value is itself a "#"-separated list of "$"-joined pairs.
 * parseList splits both levels. Each list parser calls it once for the outer list and once per
 * record, reusing one inner map that it clears before each record. The string predicates test a
 * raw text's prefix or content so a caller can choose a parser before decoding.
 */
package org.quavilia.taxi42.passenger2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.quavilia.taxi42.common.AcquiringBinding;
import org.quavilia.taxi42.common.CreditMode;
import org.quavilia.taxi42.common.DistributedCall;
import org.quavilia.taxi42.common.Notification;
import org.quavilia.taxi42.common.OrderPriceAddon;
import org.quavilia.taxi42.passenger2.models.State;

public class Parser {
	
	/**
	 * True only when the text starts with "-1=", meaning its first pair is named "-1"; null and
	 * empty give false.
	 */
	public static boolean isDistributedCounts(String source) {
		return source != null && !"".equals(source) && source.startsWith("-1=");
	}
	
	/**
	 * Matches "dcm" anywhere in the text, not only at the start, so a value containing those
	 * letters also counts.
	 */
	public static boolean isDcList(String source) {
		return source != null && !"".equals(source) && (source.indexOf("dcm") >= 0);
	}
	
	/**
	 * Checks only the prefix "st", so a text whose first name merely begins with those letters,
	 * such as "str=x", also passes.
	 */
	public static boolean isState(String source) {
		return source != null && !"".equals(source) && source.startsWith("st");
	}
	
	/**
	 * Map form needs an exact "st" key; a null map throws NullPointerException.
	 */
	public static boolean isState(Map<String, String> params) {
		return params.containsKey("st");
	}

	/**
	 * Plain substring test, so the phrase may appear in a name or in a value.
	 */
	public static boolean hasTaximeterParams(String source) {
		return source != null && !"".equals(source) && source.contains("tax-free-distance");
	}
	
	public static void parseList(String src, Map<String, String> dest) {
		parseList(src, dest, "=", "|");
	}
	
	/**
	 * Adds each pair to dest, and a repeated name overwrites the earlier value; null or empty src
	 * leaves dest unchanged. Only the first nameValueSeparator splits a pair, so "a=b=c" gives
	 * name "a" and value "b=c". A piece without the separator, including the empty piece after a
	 * trailing paramSeparator, throws StringIndexOutOfBoundsException. Skipping index + 1 assumes
	 * paramSeparator is one character long.
	 */
	public static void parseList(String src, Map<String, String> dest, String nameValueSeparator, String paramSeparator) {
		if (src != null && !"".equals(src)) {
			int index = 0;
			do {
				String subStr = "";
				// Consumes src from the front until no separator is left, then takes the remainder
				// as the last pair; "a=1|b=2" yields a→1, then b→2.
				index = src.indexOf(paramSeparator);
				if (index == -1) {
					subStr = src;
				} else {
					subStr = src.substring(0, index);
					src = src.substring(index + 1);
				}
				String name = subStr.substring(0, subStr.indexOf(nameValueSeparator));
				String value = subStr.substring(subStr.indexOf(nameValueSeparator) + 1);
				dest.put(name, value);
			} while (index > -1);
		}
	}

	/**
	 * Splits like parseList with "=" and "|" but has no guard: null throws NullPointerException
	 * and "" fails when the name is cut. Pair order is lost in the HashMap.
	 */
	public static Map<String, String> parseParams(String source) {
		int index = 0;
		String src;
		Map<String, String> params = new HashMap<String, String>();
		src = source;
		do {
			String param = "";
			index = src.indexOf("|");
			if (index == -1) {
				param = src;
			} else {
				param = src.substring(0, index);
				src = src.substring(index + 1);
			}
			String name = param.substring(0, param.indexOf("="));
			String value = param.substring(param.indexOf("=") + 1);
			params.put(name, value);
		} while (index > -1);
		return params;
	}
	
	/**
	 * Returns null unless isState accepts the text, otherwise a new State filled from known names;
	 * unknown names are ignored. Every name is compared with every key rather than in an else
	 * chain, so pair order doesn't matter and a repeated name lets its later value win. A
	 * malformed number throws NumberFormatException out of this method, and no partial State is
	 * returned.
	 */
	public static State parseState(String source) {
		int index = 0;
		String src;
		State result = null;
		if (isState(source)) {
			result = new State();
			src = source;
			
			do {
				String param = "";
				index = src.indexOf("|");
				if (index == -1) {
					param = src;
				} else {
					param = src.substring(0, index);
					src = src.substring(index + 1);
				}
				String name = param.substring(0, param.indexOf("="));
				String value = param.substring(param.indexOf("=") + 1);
				// The substring is never null; this check only skips pairs with an empty name such
				// as "=5".
				if (name != null && !"".equals(name)) {
					if ("st".equals(name)) {
						result.setState(Integer.parseInt(value));
					}
					if ("pln".equals(name)) {
						result.setPlaceNum(Integer.parseInt(value));
					}
					if ("pln2".equals(name)) {
						result.setPlaceNum2(Integer.parseInt(value));
					}
					if ("pl".equals(name)) {
						result.setPlace(value);
					}
					if ("r".equals(name)) {
						result.setRemark(value);
					}
					// Presence alone sets the flag; the value is not read.
					if ("cr".equals(name)) {
						result.setCredit(true);
					}
					if ("t".equals(name)) {
						result.setTime(Long.parseLong(value));
					}
					if ("wt".equals(name)) {
						result.setWorkTime(Long.parseLong(value));
					}
					if ("rp".equals(name)) {
						result.setRecommendedPrice(Integer.parseInt(value));
					}
					if ("dc".equals(name)) {
						result.setDistributedCallsCount(Integer.parseInt(value));
					}
					if ("cmsk".equals(name)) {
						result.setCommandMask(Long.parseLong(value));
					}
					// Only the exact value "1" gives true.
					if ("has99".equals(name)) {
						result.setHas99("1".equals(value));
					}
					if ("m99".equals(name)) {
						result.setMy99("1".equals(value));
					}
					if ("balance".equals(name)) {
						result.setBalance(Float.parseFloat(value));
					}
					if ("plto".equals(name)) {
						result.setPlaceTo(value);
					}
					if ("lat".equals(name)) {
						result.setLat(Double.parseDouble(value));
					}
					if ("lon".equals(name)) {
						result.setLon(Double.parseDouble(value));
					}
					if ("dlat".equals(name)) {
						result.setDestLat(Double.parseDouble(value));
					}
					if ("dlon".equals(name)) {
						result.setDestLon(Double.parseDouble(value));
					}
					// Comma-separated ids: "3,7" becomes {3, 7}, and "3,7," too because split
					// drops trailing empty strings; an empty item between commas throws.
					if ("price-addons".equals(name) && value != null && !"".equals(value)) {
						String[] idTexts = value.split(",");
						if (idTexts != null && idTexts.length > 0) {
							int[] ids = new int[idTexts.length];
							int i = 0;
							for (String id : idTexts) {
								ids[i++] = Integer.parseInt(id);
							}
							result.setPriceAddons(ids);
						}
					}
					if ("b-balance".equals(name)) {
						result.setBonusBalance(Integer.parseInt(value));
					}
					if ("bns".equals(name)) {
						result.setBonuses(Integer.parseInt(value));
					}
					if ("m".equals(name)) {
						result.setMessage(value);
					}
					if ("crg".equals(name)) {
						result.setCargo(value);
					}
					if ("ctid".equals(name)) {
						result.setCargoId(Integer.parseInt(value));
					}
					if ("cclid".equals(name)) {
						result.setCargoCarClassId(Integer.parseInt(value));
					}
					if ("ctpid".equals(name)) {
						result.setCargoCarTypeId(Integer.parseInt(value));
					}					
					if ("anncnt".equals(name)) {
						result.setNewAnnouncementsCount(Integer.parseInt(value));
					}		
				}
			} while (index > -1);
		}

		return result;
	}
	
	/**
	 * Accepts only texts that pass isDcList. The outer map keeps insertion order, so calls are
	 * appended in the order their ids first appear. The list passed in is not cleared.
	 */
	public static void parseDistributedCalls(String source, List<DistributedCall> calls) {
		if (source != null && !"".equals(source) && isDcList(source)) {
			Map<String, String> clls = new LinkedHashMap<String, String>();
			Parser.parseList(source, clls, "=", "|");
			// Cleared on each pass so that fields of one call can't leak into the next call that
			// lacks them.
			Map<String, String> call = new HashMap<String, String>();
			if (clls.size() > 0) {
				for (String key : clls.keySet()) {
					call.clear();
					// The outer name must be an integer id; otherwise NumberFormatException ends
					// parsing, and calls already appended stay in the list.
					int id = Integer.parseInt(key);
					Parser.parseList(clls.get(key), call, "$", "#");
					DistributedCall c = new DistributedCall();
					c.setId(id);
					c.setTown(call.get("twn"));
					c.setStreet(call.get("str"));
					c.setHouse(call.get("h"));
					c.setFlat(call.get("f"));
					c.setEntry(call.get("e"));
					c.setRemark(call.get("r"));
					// Flags are true only for the exact value "1"; absent fields give false.
					c.setIsTax(call.get("tax") != null && "1".equals(call.get("tax")));
					c.setIsRush(call.get("rush") != null && "1".equals(call.get("rush")));
					// A missing numeric field defaults to 0 or 0.0.
					c.setDt(call.get("t") != null ? Long.parseLong(call.get("t")) : 0);
					c.setCreditMode(creditModeFromCode(call.get("cr")));
					c.setPlaceId(call.get("plid") == null ? 0 : Integer.parseInt(call.get("plid")));
					// Distance has no default: when it is absent, Float.parseFloat(null) throws
					// NullPointerException.
					c.setDistance(Float.parseFloat(call.get("distance")));
					c.setDestStreet(call.get("dstr"));
					c.setDestHouse(call.get("dh"));
					c.setPrice(call.get("pr") != null ? Integer.parseInt(call.get("pr")) : 0);
					c.setLat(call.get("lat") != null ? Double.parseDouble(call.get("lat")) : 0.0);
					c.setLon(call.get("lon") != null ? Double.parseDouble(call.get("lon")) : 0.0);
					c.setDestLat(call.get("dlat") != null ? Double.parseDouble(call.get("dlat")) : 0.0);
					c.setDestLon(call.get("dlon") != null ? Double.parseDouble(call.get("dlon")) : 0.0);
					c.setState(call.get("call-state") != null ? Integer.parseInt(call.get("call-state")) : 0);
					c.setBonuses(call.get("bns") != null ? Integer.parseInt(call.get("bns")) : 0);
					c.setCargo(call.get("crg"));
					c.setCargoTypeId(call.get("ctid") != null ? Integer.parseInt(call.get("ctid")) : 0);
					c.setCargoCarTypeId(call.get("ctpid") != null ? Integer.parseInt(call.get("ctpid")) : 0);
					c.setOverprice(call.get("op") != null ? Integer.parseInt(call.get("op")) : 0);
					calls.add(c);
				}
			}
		}
	}
	
	/**
	 * Same two-level format. Each addon needs "value" as an int, and an absent "value" makes
	 * parseInt(null) throw NumberFormatException. "editable" is true only for "1", and the
	 * constructor's last argument is false here.
	 */
	public static void parseOrderPriceAddons(String source, List<OrderPriceAddon> addons) {
		if (source != null && !"".equals(source)) {
			Map<String, String> adns = new LinkedHashMap<String, String>();
			Parser.parseList(source, adns, "=", "|");
			Map<String, String> addon = new HashMap<String, String>();
			if (adns.size() > 0) {
				for (String key : adns.keySet()) {
					addon.clear();
					int id = Integer.parseInt(key);
					Parser.parseList(adns.get(key), addon, "$", "#");
					addons.add(new OrderPriceAddon(id, addon.get("name"), Integer.parseInt(addon.get("value")), "1".equals(addon.get("editable")), false));
				}
			}		
		}				
	}
	
	/**
	 * Same two-level format. A record whose constructor call throws, for example on a bad "dt", is
	 * skipped by the empty catch and the loop continues. Key and inner-list failures happen
	 * outside the try, so they still propagate.
	 */
	public static void parseAnnouncements(String source, List<Notification> announcements) {
		if (source != null && !"".equals(source)) {		
			// Created per call, so the SimpleDateFormat instance, which is not thread-safe, is
			// never shared between calls; it uses the default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
			Map<String, String> ntfs = new LinkedHashMap<String, String>();
			Parser.parseList(source, ntfs, "=", "|");
			Map<String, String> ntf = new HashMap<String, String>();
			if (ntfs.size() > 0) {
				for (String key : ntfs.keySet()) {
					ntf.clear();
					int id = Integer.parseInt(key);
					Parser.parseList(ntfs.get(key), ntf, "$", "#");
					try {
						announcements.add(new Notification(
								id,
								ntf.get("from"),
								null,
								ntf.get("m"),
								ntf.get("dt")!=null?sdf.parse(ntf.get("dt")):null,
								ntf.get("rd")!=null && "1".equals(ntf.get("rd")) ? new Date() : null,
										null,
										null,
										0));
					} catch (Exception e) {}
				}
			}		
		}				
	}

	/**
	 * Outer names are not parsed as numbers, so any name works; uid, mp and ed pass through as
	 * strings, and absent fields give null.
	 */
	public static void parseAcquiringBindings(String source, List<AcquiringBinding> bindings) {
		if (source != null && !"".equals(source)) {
			Map<String, String> bnds = new LinkedHashMap<String, String>();
			Parser.parseList(source, bnds, "=", "|");
			Map<String, String> bnd = new HashMap<String, String>();
			if (bnds.size() > 0) {
				for (String key : bnds.keySet()) {
					bnd.clear();
					Parser.parseList(bnds.get(key), bnd, "$", "#");
					bindings.add(new AcquiringBinding(bnd.get("uid"), bnd.get("mp"), bnd.get("ed")));
				}
			}		
		}				
	}	
	
	/**
	 * Null maps to NONE, "1" to TICKET, "2" to NO_TICKET, and any other code to NONE.
	 */
	private static CreditMode creditModeFromCode(String code) {
		return code == null ? CreditMode.NONE : "1".equals(code) ? CreditMode.TICKET : "2".equals(code) ? CreditMode.NO_TICKET : CreditMode.NONE;
	}
}
